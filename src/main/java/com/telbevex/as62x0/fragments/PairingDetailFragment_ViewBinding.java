/*
 * Connects PairingDetailFragment's annotated view fields and click methods to the inflated layout,
 * and undoes that in unbind. The constructor looks up each view by id and, through Utils, fails
 * when a view is missing or has the wrong class. Each of the five clickable views gets a
 * DebouncingOnClickListener that calls the matching fragment method, and those views are kept so
 * unbind can detach their listeners. unbind clears the fragment's fields and listeners once; a
 * second call throws.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class PairingDetailFragment_ViewBinding implements Unbinder {
  private PairingDetailFragment target;

  /**
   * Kept only so unbind can remove the click listener; the same holds for the other four view
   * fields.
   */
  private View btnPairView;

  private View btnRenameView;

  private View btnCancelView;

  private View btnPingDemoView;

  private View detailsView;

  public PairingDetailFragment_ViewBinding(final PairingDetailFragment target, View source) {
    this.target = target;

    View view;
    // The description string appears in the error raised when R.id.rename is absent or is not an
    // EditText.
    target.editName = Utils.findRequiredViewAsType(source, R.id.rename, "field 'editName'", EditText.class);
    target.imagePing = Utils.findRequiredViewAsType(source, R.id.imagePing, "field 'imagePing'", ImageView.class);
    target.batteryImg = Utils.findRequiredViewAsType(source, R.id.battery, "field 'batteryImg'", ImageView.class);
    target.rssiImg = Utils.findRequiredViewAsType(source, R.id.rssi, "field 'rssiImg'", ImageView.class);
    // btnPair is both a bound field and a click target, so the view is found once, cast for the
    // field and given a listener; btnRename below follows the same pattern.
    view = Utils.findRequiredView(source, R.id.btnPair, "field 'btnPair' and method 'onPairPressed'");
    target.btnPair = Utils.castView(view, R.id.btnPair, "field 'btnPair'", TextView.class);
    btnPairView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPairPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRename, "field 'btnRename' and method 'onRenamePressed'");
    target.btnRename = Utils.castView(view, R.id.btnRename, "field 'btnRename'", TextView.class);
    btnRenameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRenamePressed();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    // Cancel, ping and details are click targets only, so no fragment field is set for them.
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'onCancelPressed'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPingDemo, "method 'pingAddress'");
    btnPingDemoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pingAddress();
      }
    });
    view = Utils.findRequiredView(source, R.id.details, "method 'showDetails'");
    detailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDetails();
      }
    });
  }

  @Override
  public void unbind() {
    PairingDetailFragment target = this.target;
    // target is cleared before anything else, so a repeated unbind hits this check instead of
    // running on null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editName = null;
    target.imagePing = null;
    target.batteryImg = null;
    target.rssiImg = null;
    target.btnPair = null;
    target.btnRename = null;
    target.title = null;
    target.subtitle = null;

    // Removing the listeners stops the views from calling into a fragment whose fields are now
    // null.
    btnPairView.setOnClickListener(null);
    btnPairView = null;
    btnRenameView.setOnClickListener(null);
    btnRenameView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnPingDemoView.setOnClickListener(null);
    btnPingDemoView = null;
    detailsView.setOnClickListener(null);
    detailsView = null;
  }
}
