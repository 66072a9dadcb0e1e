package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

/**
 * Binds PairingSearchFragment's list and its item click handler to the inflated layout.
 * unbind() undoes the binding.
 */
public class PairingSearchFragment_ViewBinding implements Unbinder {
  private PairingSearchFragment target;

  /**
   * The list is kept so unbind() can remove its item click listener.
   */
  private View listView;

  public PairingSearchFragment_ViewBinding(final PairingSearchFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout, castView when the view is
    // not a ListView.
    view = Utils.findRequiredView(source, R.id.list, "field 'listView' and method 'click'");
    target.listView = Utils.castView(view, R.id.list, "field 'listView'", ListView.class);
    listView = view;
    // Only the position is passed on; the handler looks the row up in its adapter.
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.click(p2);
      }
    });
  }

  @Override
  public void unbind() {
    PairingSearchFragment target = this.target;
    // A second unbind call throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;

    ((AdapterView<?>) listView).setOnItemClickListener(null);
    listView = null;
  }
}
