// Stand-in for the Icepick library, which no registry here serves: only the members that
// MainActivity and MainActivity$$Icepick use.
package icepick;

import android.os.Bundle;

/**
 * Saves and restores a target's @State fields through its generated {@code <class>$$Icepick}
 * injector, found by reflection.
 */
public final class Icepick {
  private Icepick() {
  }

  public static <T> void saveInstanceState(T target, Bundle state) {
    Injector.Object<T> injector = injector(target);
    if (injector != null) {
      injector.save(target, state);
    }
  }

  public static <T> void restoreInstanceState(T target, Bundle state) {
    Injector.Object<T> injector = injector(target);
    if (injector != null) {
      injector.restore(target, state);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Injector.Object<T> injector(T target) {
    try {
      Class<?> type = Class.forName(target.getClass().getName() + "$$Icepick", true,
          target.getClass().getClassLoader());
      return (Injector.Object<T>) type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }
}
