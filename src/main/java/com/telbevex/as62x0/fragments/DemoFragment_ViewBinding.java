/*
 * Connects a DemoFragment's view fields and click handlers to views found under a root view, and
 * later undoes that wiring. The constructor looks up each view by resource id in source, casts it
 * to its field's type and assigns it on target. Required lookups fail at once when the id is
 * absent; optional lookups may leave a field null. Each clickable view is also kept in a private
 * Ref field and given a DebouncingOnClickListener that forwards to a target method. unbind,
 * allowed once, nulls every target field and uses the Ref fields to detach each listener.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.views.AlertThresholdButton;
import com.telbevex.as62x0.views.CurrentConsumptionButton;
import com.telbevex.as62x0.views.SampleModeButton;
import com.telbevex.as62x0.views.SelectableSampleModeButton;
import com.telbevex.as62x0.views.SingleSampleButton;
import com.telbevex.as62x0.views.chart.ChartView;

public class DemoFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind sets it to null, so a second unbind call
   * throws instead of clearing twice.
   */
  private DemoFragment target;

  /**
   * Each Ref field holds a clicked view so unbind can remove its listener later. Refs for required
   * views are always set by the constructor. Refs for optional views stay null when the layout
   * lacks that id.
   */
  private View recordViewRef;

  private View stopRecordViewRef;

  private View singleSampleButtonRef;

  private View btnComparisonRef;

  private View btnDemo1Ref;

  private View btnDemo2Ref;

  private View btnDemo3Ref;

  private View btnTemperatureUnitRef;

  private View alertSwitchRef;

  private View btnSchematicRef;

  private View btnSchematic2Ref;

  private View alertThresholdButtonRef;

  private View fabRef;

  public DemoFragment_ViewBinding(final DemoFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException when the id is missing or the view has
    // another type, and puts the quoted description in the message, so a broken layout fails while
    // binding rather than at first use.
    target.batteryView = Utils.findRequiredViewAsType(source, R.id.batteryView, "field 'batteryView'", ImageView.class);
    target.rssiView = Utils.findRequiredViewAsType(source, R.id.rssiView, "field 'rssiView'", ImageView.class);
    target.alertView = Utils.findRequiredViewAsType(source, R.id.alertView, "field 'alertView'", ImageView.class);
    target.alertActiveView = Utils.findRequiredViewAsType(source, R.id.alertActiveView, "field 'alertActiveView'", ImageView.class);
    // The view is looked up once and used for three things: cast for the field, stored in the Ref,
    // and given the listener. The description names both the field and the method because a
    // missing view breaks both.
    view = Utils.findRequiredView(source, R.id.recordView, "field 'recordView' and method 'activateRecording'");
    target.recordView = Utils.castView(view, R.id.recordView, "field 'recordView'", ImageView.class);
    recordViewRef = view;
    // ButterKnife's DebouncingOnClickListener drops clicks that arrive in quick succession after
    // one it has just handled, so a fast double tap triggers activateRecording once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.activateRecording();
      }
    });
    view = Utils.findRequiredView(source, R.id.stopRecordView, "field 'stopRecordView' and method 'stopRecording'");
    target.stopRecordView = Utils.castView(view, R.id.stopRecordView, "field 'stopRecordView'", ImageView.class);
    stopRecordViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopRecording();
      }
    });
    // Optional lookup: recordTimer is null when the inflated layout has no such id, so fragment
    // code must check it before use.
    target.recordTimer = Utils.findOptionalViewAsType(source, R.id.recordTimer, "field 'recordTimer'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnSingleSample, "field 'singleSampleButton' and method 'sampleButtonClicked'");
    target.singleSampleButton = Utils.castView(view, R.id.btnSingleSample, "field 'singleSampleButton'", SingleSampleButton.class);
    singleSampleButtonRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sampleButtonClicked();
      }
    });
    // The sample mode buttons are all optional, so a layout may hold any subset of them. Each one
    // that is absent leaves its field null.
    target.sampleModeButton = Utils.findOptionalViewAsType(source, R.id.btnSampleMode, "field 'sampleModeButton'", SampleModeButton.class);
    target.sampleModeButton2 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode2demo, "field 'sampleModeButton2'", SampleModeButton.class);
    target.sampleModeButton14 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode14, "field 'sampleModeButton14'", SelectableSampleModeButton.class);
    target.sampleModeButton1 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode1demo, "field 'sampleModeButton1'", SelectableSampleModeButton.class);
    target.sampleModeButton4 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode4, "field 'sampleModeButton4'", SelectableSampleModeButton.class);
    target.sampleModeButton8 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode8, "field 'sampleModeButton8'", SelectableSampleModeButton.class);
    target.sampleModeButtonSleep = Utils.findOptionalViewAsType(source, R.id.btnSampleModeSleep, "field 'sampleModeButtonSleep'", SelectableSampleModeButton.class);
    target.temperatureLabelUnit = Utils.findOptionalViewAsType(source, R.id.labelTemperatureUnit, "field 'temperatureLabelUnit'", TextView.class);
    target.temperatureLabelValue = Utils.findOptionalViewAsType(source, R.id.labelTemperatureValue, "field 'temperatureLabelValue'", TextView.class);
    target.temperatureLabel = Utils.findOptionalViewAsType(source, R.id.labelTemperature, "field 'temperatureLabel'", TextView.class);
    // controlHolder is required, but the two rows and the scroll view come straight from
    // findViewById. They are null when absent, and no type check is made here.
    target.controlHolder = Utils.findRequiredView(source, R.id.controlHolder, "field 'controlHolder'");
    target.controlHolderRow1 = source.findViewById(R.id.controlHolderRow1);
    target.controlHolderRow2 = source.findViewById(R.id.controlHolderRow2);
    target.controlHolderScrollView = source.findViewById(R.id.controlHolderScrollView);
    // Optional clickable view: the field is still assigned, possibly null, and only the Ref and
    // the listener sit behind the null check.
    view = source.findViewById(R.id.btnComparison);
    target.btnComparison = Utils.castView(view, R.id.btnComparison, "field 'btnComparison'", TextView.class);
    if (view != null) {
      btnComparisonRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnComparisonClicked();
        }
      });
    }
    view = source.findViewById(R.id.btnDemo1);
    target.btnDemo1 = Utils.castView(view, R.id.btnDemo1, "field 'btnDemo1'", TextView.class);
    if (view != null) {
      btnDemo1Ref = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnDemo1Clicked();
        }
      });
    }
    view = source.findViewById(R.id.btnDemo2);
    target.btnDemo2 = Utils.castView(view, R.id.btnDemo2, "field 'btnDemo2'", TextView.class);
    if (view != null) {
      btnDemo2Ref = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnDemo2Clicked();
        }
      });
    }
    view = source.findViewById(R.id.btnDemo3);
    target.btnDemo3 = Utils.castView(view, R.id.btnDemo3, "field 'btnDemo3'", TextView.class);
    if (view != null) {
      btnDemo3Ref = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnDemo3Clicked();
        }
      });
    }
    target.chartView = Utils.findRequiredViewAsType(source, R.id.chartView, "field 'chartView'", ChartView.class);
    view = Utils.findRequiredView(source, R.id.btnTemperatureUnit, "field 'btnTemperatureUnit' and method 'btnTemperatureUnitClicked'");
    target.btnTemperatureUnit = Utils.castView(view, R.id.btnTemperatureUnit, "field 'btnTemperatureUnit'", TextView.class);
    btnTemperatureUnitRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTemperatureUnitClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAlert, "field 'alertSwitch' and method 'btnAlertClicked'");
    target.alertSwitch = Utils.castView(view, R.id.btnAlert, "field 'alertSwitch'", Switch.class);
    alertSwitchRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to Switch before it is passed on. Since the listener
        // sits on btnAlert, p0 is the same view stored in alertSwitch.
        target.btnAlertClicked(Utils.castParam(p0, "doClick", 0, "btnAlertClicked", 0, Switch.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSchematic, "field 'btnSchematic' and method 'schematicClicked'");
    target.btnSchematic = Utils.castView(view, R.id.btnSchematic, "field 'btnSchematic'", CurrentConsumptionButton.class);
    btnSchematicRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.schematicClicked();
      }
    });
    view = source.findViewById(R.id.btnSchematic2);
    target.btnSchematic2 = Utils.castView(view, R.id.btnSchematic2, "field 'btnSchematic2'", CurrentConsumptionButton.class);
    if (view != null) {
      btnSchematic2Ref = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.schematicClicked2();
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.btnAlertThresholds, "field 'alertThresholdButton' and method 'btnAlertThresholdsClicked'");
    target.alertThresholdButton = Utils.castView(view, R.id.btnAlertThresholds, "field 'alertThresholdButton'", AlertThresholdButton.class);
    alertThresholdButtonRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAlertThresholdsClicked();
      }
    });
    target.singleSampleBorder = source.findViewById(R.id.borderSingleSample);
    target.btnConnectionLost = Utils.findRequiredView(source, R.id.btnSampleLost, "field 'btnConnectionLost'");
    target.tabs = source.findViewById(R.id.tabs);
    // The fab gets no field on target, only a Ref and a listener, which is why the description
    // names only the method.
    view = Utils.findRequiredView(source, R.id.fab, "method 'trackPressed'");
    fabRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.trackPressed();
      }
    });
    // Collects the same five ids already bound to sampleModeButton14, 1, 4, 8 and Sleep.
    // listFilteringNull drops the absent ones and keeps this order, so the list holds 0 to 5
    // buttons. For example, a layout with only btnSampleMode4 and btnSampleMode8 yields [button4,
    // button8].
    target.sampleModeButtons = Utils.listFilteringNull(Utils.<SelectableSampleModeButton>findOptionalViewAsType(source, R.id.btnSampleMode14, "field 'sampleModeButtons'", SelectableSampleModeButton.class), Utils.<SelectableSampleModeButton>findOptionalViewAsType(source, R.id.btnSampleMode1demo, "field 'sampleModeButtons'", SelectableSampleModeButton.class), Utils.<SelectableSampleModeButton>findOptionalViewAsType(source, R.id.btnSampleMode4, "field 'sampleModeButtons'", SelectableSampleModeButton.class), Utils.<SelectableSampleModeButton>findOptionalViewAsType(source, R.id.btnSampleMode8, "field 'sampleModeButtons'", SelectableSampleModeButton.class), Utils.<SelectableSampleModeButton>findOptionalViewAsType(source, R.id.btnSampleModeSleep, "field 'sampleModeButtons'", SelectableSampleModeButton.class));
    // Seven border ids in fixed order, with absent ones removed. borderSingleSample is also bound
    // alone to singleSampleBorder, so that view can appear in both places.
    target.borderViews = Utils.listFilteringNull(new View[]{source.findViewById(R.id.borderSample14), source.findViewById(R.id.borderSleep), source.findViewById(R.id.borderSample1), source.findViewById(R.id.borderSample4), source.findViewById(R.id.borderSample8), source.findViewById(R.id.borderSchematic), source.findViewById(R.id.borderSingleSample)});
  }

  @Override
  public void unbind() {
    // The target is read into a local and the field cleared before any other work. A repeated call
    // then hits the IllegalStateException instead of nulling fields on a fragment already
    // released.
    DemoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field stops the fragment from keeping its old views reachable after
    // unbinding, including the lists built from them.
    target.batteryView = null;
    target.rssiView = null;
    target.alertView = null;
    target.alertActiveView = null;
    target.recordView = null;
    target.stopRecordView = null;
    target.recordTimer = null;
    target.singleSampleButton = null;
    target.sampleModeButton = null;
    target.sampleModeButton2 = null;
    target.sampleModeButton14 = null;
    target.sampleModeButton1 = null;
    target.sampleModeButton4 = null;
    target.sampleModeButton8 = null;
    target.sampleModeButtonSleep = null;
    target.temperatureLabelUnit = null;
    target.temperatureLabelValue = null;
    target.temperatureLabel = null;
    target.controlHolder = null;
    target.controlHolderRow1 = null;
    target.controlHolderRow2 = null;
    target.controlHolderScrollView = null;
    target.btnComparison = null;
    target.btnDemo1 = null;
    target.btnDemo2 = null;
    target.btnDemo3 = null;
    target.chartView = null;
    target.btnTemperatureUnit = null;
    target.alertSwitch = null;
    target.btnSchematic = null;
    target.btnSchematic2 = null;
    target.alertThresholdButton = null;
    target.singleSampleBorder = null;
    target.btnConnectionLost = null;
    target.tabs = null;
    target.sampleModeButtons = null;
    target.borderViews = null;

    // Required Refs were assigned without condition, so they are used unchecked here. Optional
    // Refs below are guarded because their views may never have existed. Removing each listener
    // drops the view's reference to the target.
    recordViewRef.setOnClickListener(null);
    recordViewRef = null;
    stopRecordViewRef.setOnClickListener(null);
    stopRecordViewRef = null;
    singleSampleButtonRef.setOnClickListener(null);
    singleSampleButtonRef = null;
    if (btnComparisonRef != null) {
      btnComparisonRef.setOnClickListener(null);
      btnComparisonRef = null;
    }
    if (btnDemo1Ref != null) {
      btnDemo1Ref.setOnClickListener(null);
      btnDemo1Ref = null;
    }
    if (btnDemo2Ref != null) {
      btnDemo2Ref.setOnClickListener(null);
      btnDemo2Ref = null;
    }
    if (btnDemo3Ref != null) {
      btnDemo3Ref.setOnClickListener(null);
      btnDemo3Ref = null;
    }
    btnTemperatureUnitRef.setOnClickListener(null);
    btnTemperatureUnitRef = null;
    alertSwitchRef.setOnClickListener(null);
    alertSwitchRef = null;
    btnSchematicRef.setOnClickListener(null);
    btnSchematicRef = null;
    if (btnSchematic2Ref != null) {
      btnSchematic2Ref.setOnClickListener(null);
      btnSchematic2Ref = null;
    }
    alertThresholdButtonRef.setOnClickListener(null);
    alertThresholdButtonRef = null;
    // The fab's listener is removed last; fabRef is the only link to that view, since no target
    // field holds it.
    fabRef.setOnClickListener(null);
    fabRef = null;
  }
}
