/*
 * Connects PairingFragment's annotated fields and click methods to views in its inflated layout.
 * The constructor looks up each view by id and assigns it to the fragment. It also attaches
 * DebouncingOnClickListener wrappers that call the row, and measure handlers. The view7f fields
 * keep the four clickable views so unbind can remove their listeners later. unbind undoes
 * everything and may run only once per binding.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class PairingFragment_ViewBinding implements Unbinder {
  private PairingFragment target;

  private View view7f0901ac;

  private View view7f0901ad;

  private View view7f0901ae;

  private View view7f090169;

  /**
   * findRequiredView throws when the id is not in the layout; the description string names the
   * field and method in that error.
   */
  public PairingFragment_ViewBinding(final PairingFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.pairingListItem1, "field 'sensorListItem1' and method 'sensorListItem1Pressed'");
    target.sensorListItem1 = view;
    view7f0901ac = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sensorListItem1Pressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pairingListItem2, "field 'sensorListItem2' and method 'sensorListItem2Pressed'");
    target.sensorListItem2 = view;
    view7f0901ad = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sensorListItem2Pressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pairingListItem3, "field 'sensorListItem3' and method 'sensorListItem3Pressed'");
    target.sensorListItem3 = view;
    view7f0901ae = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sensorListItem3Pressed(p0);
      }
    });
    target.sensor1 = Utils.findRequiredView(source, R.id.pairingSensor1, "field 'sensor1'");
    target.sensor2 = Utils.findRequiredView(source, R.id.pairingSensor2, "field 'sensor2'");
    target.sensor3 = Utils.findRequiredView(source, R.id.pairingSensor3, "field 'sensor3'");
    view = Utils.findRequiredView(source, R.id.measure, "field 'startMeasurement' and method 'startMeasurement'");
    // The measure view is also checked to be a Button before it is stored in startMeasurement.
    target.startMeasurement = Utils.castView(view, R.id.measure, "field 'startMeasurement'", Button.class);
    view7f090169 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startMeasurement(p0);
      }
    });
    // Looks up the view and casts it to CardView in one step.
    target.startMeasurementBox = Utils.findRequiredViewAsType(source, R.id.measure_box, "field 'startMeasurementBox'", CardView.class);
  }

  /**
   * Clears target first, so a second call fails with the IllegalStateException. It then nulls the
   * fragment's bound fields, detaches the four click listeners and drops the view references.
   */
  @Override
  public void unbind() {
    PairingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sensorListItem1 = null;
    target.sensorListItem2 = null;
    target.sensorListItem3 = null;
    target.sensor1 = null;
    target.sensor2 = null;
    target.sensor3 = null;
    target.startMeasurement = null;
    target.startMeasurementBox = null;

    view7f0901ac.setOnClickListener(null);
    view7f0901ac = null;
    view7f0901ad.setOnClickListener(null);
    view7f0901ad = null;
    view7f0901ae.setOnClickListener(null);
    view7f0901ae = null;
    view7f090169.setOnClickListener(null);
    view7f090169 = null;
  }
}
