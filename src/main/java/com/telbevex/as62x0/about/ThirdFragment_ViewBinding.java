/*
 * Butter Knife binding for ThirdFragment: the constructor finds the required skip TextView in the
 * given view and stores it on the fragment, and unbind clears that field.
 */
package com.telbevex.as62x0.about;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class ThirdFragment_ViewBinding implements Unbinder {
  private ThirdFragment target;

  public ThirdFragment_ViewBinding(ThirdFragment target, View source) {
    this.target = target;

    target.skip = Utils.findRequiredViewAsType(source, R.id.skip, "field 'skip'", TextView.class);
  }

  @Override
  public void unbind() {
    ThirdFragment target = this.target;
    // A second unbind throws, because the target was already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.skip = null;
  }
}
