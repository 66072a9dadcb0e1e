/*
 * Connects a SchematicFragment to the views of its inflated layout and later disconnects it. The
 * constructor looks up each view by id in the source view and writes it into a field of the
 * fragment. Most lookups tolerate a missing view and leave the field null, so the fragment can run
 * on layouts that hold only some of these views. Ten of the views also get a click listener that
 * forwards to a handler method on the fragment, and those views are remembered in this object's
 * own fields. unbind nulls every fragment field the constructor filled, detaches the listeners it
 * attached, and rejects any later call.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.views.AlertThresholdButton;
import com.telbevex.as62x0.views.CurrentConsumptionButton;
import com.telbevex.as62x0.views.CurrentConsumptionChart;
import com.telbevex.as62x0.views.SampleModeButton;
import com.telbevex.as62x0.views.SelectableSampleModeButton;
import com.telbevex.as62x0.views.SingleSampleButton;

public class SchematicFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; it is non-null from construction until unbind, which
   * sets it to null and uses that as the marker that the binding is spent.
   */
  private SchematicFragment target;

  /**
   * This field and the nine below each hold a view that was given a click listener in the
   * constructor, or stay null when the layout lacks that id, so unbind knows which listeners to
   * remove.
   */
  private View btnSingleSampleView;

  private View btnTemperatureUnitView;

  private View btnComparisonView;

  private View btnDemo1View;

  private View btnDemo2View;

  private View btnDemo3View;

  private View btnAlertView;

  private View btnSchematicView;

  private View btnSchematic2View;

  private View btnAlertThresholdsView;

  /**
   * Fills the fragment's view fields from source in a fixed order and wires the click handlers.
   * The anonymous listeners capture target, so the views keep a reference to the fragment until
   * unbind removes them. If a view is found but has the wrong class, the cast helpers throw
   * IllegalStateException instead of assigning it.
   */
  public SchematicFragment_ViewBinding(final SchematicFragment target, View source) {
    this.target = target;

    View view;
    // findOptionalViewAsType returns null when the id is absent from source and casts only when a
    // view is found, so a layout without this view leaves the field null rather than failing.
    target.batteryView = Utils.findOptionalViewAsType(source, R.id.batteryView, "field 'batteryView'", ImageView.class);
    target.rssiView = Utils.findOptionalViewAsType(source, R.id.rssiView, "field 'rssiView'", ImageView.class);
    target.alertView = Utils.findOptionalViewAsType(source, R.id.alertView, "field 'alertView'", ImageView.class);
    target.alertActiveView = Utils.findOptionalViewAsType(source, R.id.alertActiveView, "field 'alertActiveView'", ImageView.class);
    target.tempTextView = Utils.findOptionalViewAsType(source, R.id.temperature, "field 'tempTextView'", TextView.class);
    target.batteryTextView = Utils.findOptionalViewAsType(source, R.id.batterytext, "field 'batteryTextView'", TextView.class);
    target.amperemeter = Utils.findOptionalViewAsType(source, R.id.amperemeter, "field 'amperemeter'", ImageView.class);
    // No Butter Knife helper is used here: the result of findViewById is assigned directly, and it
    // is null if the id is absent.
    target.chip = source.findViewById(R.id.chip);
    target.alert = Utils.findOptionalViewAsType(source, R.id.alert, "field 'alert'", ImageView.class);
    target.alertActive = Utils.findOptionalViewAsType(source, R.id.alert_active, "field 'alertActive'", ImageView.class);
    target.alertInactive = Utils.findOptionalViewAsType(source, R.id.alert_inactive, "field 'alertInactive'", ImageView.class);
    target.alertFrom = source.findViewById(R.id.view_view_view_alert);
    target.alertTo = source.findViewById(R.id.view_view_alert);
    target.tempChipView = source.findViewById(R.id.view_temp_chip);
    target.container = Utils.findOptionalViewAsType(source, R.id.schematic_holder, "field 'container'", RelativeLayout.class);
    // For clickable views, one lookup result is cast into the fragment field and, when it is
    // non-null, also kept here and given a listener. castView passes null through, so a missing
    // button skips its listener without error.
    view = source.findViewById(R.id.btnSingleSample);
    target.singleSampleButton = Utils.castView(view, R.id.btnSingleSample, "field 'singleSampleButton'", SingleSampleButton.class);
    if (view != null) {
      btnSingleSampleView = view;
      // DebouncingOnClickListener ignores further clicks until its posted re-enable runs on the
      // main thread, so a quick double tap reaches sampleButtonClicked only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.sampleButtonClicked();
        }
      });
    }
    view = source.findViewById(R.id.btnTemperatureUnit);
    target.btnTemperatureUnit = Utils.castView(view, R.id.btnTemperatureUnit, "field 'btnTemperatureUnit'", TextView.class);
    if (view != null) {
      btnTemperatureUnitView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnTemperatureUnitClicked();
        }
      });
    }
    // The btnSampleMode14 through btnSampleModeSleep ids are looked up here as single fields and
    // again below for the sampleModeButtons list, so both refer to the same view instances.
    target.sampleModeButton = Utils.findOptionalViewAsType(source, R.id.btnSampleMode, "field 'sampleModeButton'", SampleModeButton.class);
    target.sampleModeButton2 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode2, "field 'sampleModeButton2'", SampleModeButton.class);
    target.sampleModeButton14 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode14, "field 'sampleModeButton14'", SelectableSampleModeButton.class);
    target.sampleModeButton1 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode1, "field 'sampleModeButton1'", SelectableSampleModeButton.class);
    target.sampleModeButton4 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode4, "field 'sampleModeButton4'", SelectableSampleModeButton.class);
    target.sampleModeButton8 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode8, "field 'sampleModeButton8'", SelectableSampleModeButton.class);
    target.sampleModeButtonSleep = Utils.findOptionalViewAsType(source, R.id.btnSampleModeSleep, "field 'sampleModeButtonSleep'", SelectableSampleModeButton.class);
    target.temperatureLabelUnit = Utils.findOptionalViewAsType(source, R.id.labelTemperatureUnit, "field 'temperatureLabelUnit'", TextView.class);
    target.temperatureLabelValue = Utils.findOptionalViewAsType(source, R.id.labelTemperatureValue, "field 'temperatureLabelValue'", TextView.class);
    target.temperatureLabel = Utils.findOptionalViewAsType(source, R.id.labelTemperature, "field 'temperatureLabel'", TextView.class);
    target.controlHolderRow1 = source.findViewById(R.id.controlHolderRow1);
    target.controlHolderRow2 = source.findViewById(R.id.controlHolderRow2);
    target.controlHolderScrollView = source.findViewById(R.id.controlHolderScrollView);
    view = source.findViewById(R.id.btnComparison);
    target.btnComparison = Utils.castView(view, R.id.btnComparison, "field 'btnComparison'", TextView.class);
    if (view != null) {
      btnComparisonView = view;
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
      btnDemo1View = view;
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
      btnDemo2View = view;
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
      btnDemo3View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnDemo3Clicked();
        }
      });
    }
    view = source.findViewById(R.id.btnAlert);
    target.alertSwitch = Utils.castView(view, R.id.btnAlert, "field 'alertSwitch'", Switch.class);
    if (view != null) {
      btnAlertView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The alert handler receives the clicked Switch itself. castParam converts the View
          // argument and throws IllegalStateException, naming doClick and btnAlertClicked, if the
          // argument is not a Switch.
          target.btnAlertClicked(Utils.castParam(p0, "doClick", 0, "btnAlertClicked", 0, Switch.class));
        }
      });
    }
    view = source.findViewById(R.id.btnSchematic);
    target.btnSchematic = Utils.castView(view, R.id.btnSchematic, "field 'btnSchematic'", CurrentConsumptionButton.class);
    if (view != null) {
      btnSchematicView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.schematicButtonClicked();
        }
      });
    }
    view = source.findViewById(R.id.btnSchematic2);
    target.btnSchematic2 = Utils.castView(view, R.id.btnSchematic2, "field 'btnSchematic2'", CurrentConsumptionButton.class);
    if (view != null) {
      btnSchematic2View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.schematicButtonClicked2();
        }
      });
    }
    view = source.findViewById(R.id.btnAlertThresholds);
    target.alertThresholdButton = Utils.castView(view, R.id.btnAlertThresholds, "field 'alertThresholdButton'", AlertThresholdButton.class);
    if (view != null) {
      btnAlertThresholdsView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnAlertThresholdsClicked();
        }
      });
    }
    // borderSingleSample is assigned here and is also included in borderViews, so the fragment can
    // reach that view both ways.
    target.singleSampleBorder = source.findViewById(R.id.borderSingleSample);
    target.tabs = source.findViewById(R.id.tabs);
    target.btnConnectionLost = source.findViewById(R.id.btnSampleLost);
    target.currentConsumptionChart = Utils.findOptionalViewAsType(source, R.id.currentConsumptionChart, "field 'currentConsumptionChart'", CurrentConsumptionChart.class);
    target.sensorType = Utils.findOptionalViewAsType(source, R.id.sensorType, "field 'sensorType'", TextView.class);
    target.amperemeterDescription = Utils.findOptionalViewAsType(source, R.id.amperemeterDescription, "field 'amperemeterDescription'", TextView.class);
    // listFilteringNull drops ids that are absent from the layout. The list keeps the order 14, 1,
    // 4, 8, Sleep among the buttons that are present, and it may hold fewer than five or none; for
    // example, a layout without btnSampleMode1 yields [14, 4, 8, Sleep], so positions shift.
    target.sampleModeButtons = Utils.listFilteringNull(
        Utils.findOptionalViewAsType(source, R.id.btnSampleMode14, "field 'sampleModeButtons'", SelectableSampleModeButton.class),
        Utils.findOptionalViewAsType(source, R.id.btnSampleMode1, "field 'sampleModeButtons'", SelectableSampleModeButton.class),
        Utils.findOptionalViewAsType(source, R.id.btnSampleMode4, "field 'sampleModeButtons'", SelectableSampleModeButton.class),
        Utils.findOptionalViewAsType(source, R.id.btnSampleMode8, "field 'sampleModeButtons'", SelectableSampleModeButton.class),
        Utils.findOptionalViewAsType(source, R.id.btnSampleModeSleep, "field 'sampleModeButtons'", SelectableSampleModeButton.class));
    // Null filtering works the same way here, but the order is 14, Sleep, 1, 4, 8, Schematic,
    // SingleSample, which differs from the button list's order, so an index in one list does not
    // match the same index in the other.
    target.borderViews = Utils.listFilteringNull(
        source.findViewById(R.id.borderSample14),
        source.findViewById(R.id.borderSleep),
        source.findViewById(R.id.borderSample1),
        source.findViewById(R.id.borderSample4),
        source.findViewById(R.id.borderSample8),
        source.findViewById(R.id.borderSchematic),
        source.findViewById(R.id.borderSingleSample));
  }

  /**
   * Undoes the constructor in two steps: it clears the fragment's fields first, then detaches the
   * listeners from the remembered clickable views. A second call finds target null and throws
   * IllegalStateException.
   */
  @Override
  public void unbind() {
    SchematicFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target at once marks the binding as spent; the local copy is what the field writes
    // below use.
    this.target = null;

    // Nulling these fields drops the fragment's references to the view hierarchy, so fragment code
    // that runs after unbind sees null views.
    target.batteryView = null;
    target.rssiView = null;
    target.alertView = null;
    target.alertActiveView = null;
    target.tempTextView = null;
    target.batteryTextView = null;
    target.amperemeter = null;
    target.chip = null;
    target.alert = null;
    target.alertActive = null;
    target.alertInactive = null;
    target.alertFrom = null;
    target.alertTo = null;
    target.tempChipView = null;
    target.container = null;
    target.singleSampleButton = null;
    target.btnTemperatureUnit = null;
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
    target.controlHolderRow1 = null;
    target.controlHolderRow2 = null;
    target.controlHolderScrollView = null;
    target.btnComparison = null;
    target.btnDemo1 = null;
    target.btnDemo2 = null;
    target.btnDemo3 = null;
    target.alertSwitch = null;
    target.btnSchematic = null;
    target.btnSchematic2 = null;
    target.alertThresholdButton = null;
    target.singleSampleBorder = null;
    target.tabs = null;
    target.btnConnectionLost = null;
    target.currentConsumptionChart = null;
    target.sensorType = null;
    target.amperemeterDescription = null;
    target.sampleModeButtons = null;
    target.borderViews = null;

    // Removing each listener drops that listener's captured reference to the fragment; the null
    // checks skip buttons the layout did not have.
    if (btnSingleSampleView != null) {
      btnSingleSampleView.setOnClickListener(null);
      btnSingleSampleView = null;
    }
    if (btnTemperatureUnitView != null) {
      btnTemperatureUnitView.setOnClickListener(null);
      btnTemperatureUnitView = null;
    }
    if (btnComparisonView != null) {
      btnComparisonView.setOnClickListener(null);
      btnComparisonView = null;
    }
    if (btnDemo1View != null) {
      btnDemo1View.setOnClickListener(null);
      btnDemo1View = null;
    }
    if (btnDemo2View != null) {
      btnDemo2View.setOnClickListener(null);
      btnDemo2View = null;
    }
    if (btnDemo3View != null) {
      btnDemo3View.setOnClickListener(null);
      btnDemo3View = null;
    }
    if (btnAlertView != null) {
      btnAlertView.setOnClickListener(null);
      btnAlertView = null;
    }
    if (btnSchematicView != null) {
      btnSchematicView.setOnClickListener(null);
      btnSchematicView = null;
    }
    if (btnSchematic2View != null) {
      btnSchematic2View.setOnClickListener(null);
      btnSchematic2View = null;
    }
    if (btnAlertThresholdsView != null) {
      btnAlertThresholdsView.setOnClickListener(null);
      btnAlertThresholdsView = null;
    }
  }
}
