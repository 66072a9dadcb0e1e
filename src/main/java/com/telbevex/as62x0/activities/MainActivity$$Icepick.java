/*
 * Saves and restores the activity's replay flag through Icepick. Saving writes the flag into the
 * state bundle after the superclass entries. Restoring skips a null bundle, reads the flag back
 * first, then restores the superclass entries.
 */
package com.telbevex.as62x0.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MainActivity$$Icepick<T extends MainActivity> extends Injector.Object<T> {
  
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.telbevex.as62x0.activities.MainActivity$$Icepick.", BUNDLERS);
  
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isReplaying = H.getBoolean(state, "isReplaying");
    super.restore(target, state);
  }
  
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isReplaying", target.isReplaying);
  }
}
