// Stand-in for the Icepick library, which no registry here serves: only the members that
// MainActivity$$Icepick uses.
package icepick;

import android.os.Bundle;

import java.util.Map;

/** Base types of the generated {@code $$Icepick} injectors. */
public class Injector {

  /** Saves and restores the @State fields of one class; the base saves nothing. */
  public static class Object<T> extends Injector {
    public void restore(T target, Bundle state) {
    }

    public void save(T target, Bundle state) {
    }
  }

  /** Reads and writes values under the injector's key prefix. */
  public static class Helper {
    private final String baseKey;

    /** Only boolean fields are saved here, so the bundlers of custom types go unused. */
    public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
      this.baseKey = baseKey;
    }

    public boolean getBoolean(Bundle state, String key) {
      return state.getBoolean(baseKey + key);
    }

    public void putBoolean(Bundle state, String key, boolean value) {
      state.putBoolean(baseKey + key, value);
    }
  }
}
