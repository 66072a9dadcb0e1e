/*
 * Connects a DetailFragment to its inflated layout. The constructor looks up each required view by
 * id, stores it in the matching fragment field, and attaches debouncing click listeners that call
 * toDatasheet and toExternalDemo. unbind reverses this by clearing the fragment's fields and both
 * listeners, and it can succeed only once per instance.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class DetailFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a null value marks the bindings as already cleared.
   */
  private DetailFragment target;

  /**
   * The clickable views are kept so that unbind can detach their listeners after the fragment's
   * fields are cleared.
   */
  private View detailsView;

  private View orderView;

  public DetailFragment_ViewBinding(final DetailFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong class makes the lookup throw, and the quoted field
    // description goes into the message.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.accuracy = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy, "field 'accuracy'", TextView.class);
    target.accuracy2 = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy2, "field 'accuracy2'", TextView.class);
    target.accuracy3 = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy3, "field 'accuracy3'", TextView.class);
    target.accuracy4 = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy4, "field 'accuracy4'", TextView.class);
    target.accuracy5 = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy5, "field 'accuracy5'", TextView.class);
    target.accuracy6 = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy6, "field 'accuracy6'", TextView.class);
    target.accuracy7 = Utils.findRequiredViewAsType(source, R.id.subItemAccuracy7, "field 'accuracy7'", TextView.class);
    target.power = Utils.findRequiredViewAsType(source, R.id.subItemPower, "field 'power'", TextView.class);
    target.power2 = Utils.findRequiredViewAsType(source, R.id.subItemPower2, "field 'power2'", TextView.class);
    target.voltageNormal = Utils.findRequiredViewAsType(source, R.id.subItemVoltageNormal, "field 'voltageNormal'", TextView.class);
    target.voltage = Utils.findRequiredViewAsType(source, R.id.subItemVoltage, "field 'voltage'", TextView.class);
    target.size = Utils.findRequiredViewAsType(source, R.id.subItemSize, "field 'size'", TextView.class);
    target.pin = Utils.findRequiredViewAsType(source, R.id.subItemSize2, "field 'pin'", TextView.class);
    target.addresses = Utils.findRequiredViewAsType(source, R.id.subItemAddress, "field 'addresses'", TextView.class);
    target.resolution = Utils.findRequiredViewAsType(source, R.id.subItemResolution, "field 'resolution'", TextView.class);
    target.markets = Utils.findRequiredViewAsType(source, R.id.subItemMarkets, "field 'markets'", TextView.class);
    target.diagram = Utils.findRequiredViewAsType(source, R.id.diagram, "field 'diagram'", ImageView.class);
    target.diagram2 = Utils.findRequiredViewAsType(source, R.id.diagram2, "field 'diagram2'", ImageView.class);
    // The details view has no fragment field; it is looked up only to receive the click listener.
    view = Utils.findRequiredView(source, R.id.details, "method 'toDatasheet'");
    detailsView = view;
    // The debouncing listener suppresses rapid repeat clicks, so a quick double tap opens the page
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The anonymous listener holds the final target, which is why unbind must remove it.
        target.toDatasheet();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_order, "method 'toExternalDemo'");
    orderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toExternalDemo();
      }
    });
  }

  @Override
  public void unbind() {
    DetailFragment target = this.target;
    // A second call to unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment drop its references to the destroyed view hierarchy.
    target.title = null;
    target.subtitle = null;
    target.accuracy = null;
    target.accuracy2 = null;
    target.accuracy3 = null;
    target.accuracy4 = null;
    target.accuracy5 = null;
    target.accuracy6 = null;
    target.accuracy7 = null;
    target.power = null;
    target.power2 = null;
    target.voltageNormal = null;
    target.voltage = null;
    target.size = null;
    target.pin = null;
    target.addresses = null;
    target.resolution = null;
    target.markets = null;
    target.diagram = null;
    target.diagram2 = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // captured target.
    detailsView.setOnClickListener(null);
    detailsView = null;
    orderView.setOnClickListener(null);
    orderView = null;
  }
}
