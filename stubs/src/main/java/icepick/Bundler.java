// Stand-in for the Icepick library, which no registry here serves.
package icepick;

import android.os.Bundle;

/** Writes a value of a custom type to a bundle and reads it back. */
public interface Bundler<T> {
  void put(String key, T value, Bundle bundle);

  T get(String key, Bundle bundle);
}
