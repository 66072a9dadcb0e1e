/*
 * Shows a fixed spec sheet for one SensorType and opens external pages for that sensor's datasheet
 * and demo kit. newInstance stores the enum name in the arguments Bundle. onCreate turns it back
 * into the sensor field with valueOf, and onCreateView fills the bound views from string and
 * drawable resources chosen by a switch on that field. onAttach must run first, because it casts
 * the host Context to NavigationCallback, which onCreate and onActivityCreated then use to turn
 * detail mode off. Two click handlers, wired through ButterKnife, pick a link by sensor and hand
 * it to the system in an ACTION_VIEW intent.
 */
package com.telbevex.as62x0.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.SensorType;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;

/**
 * General information about a sensor type
 */
public class DetailFragment extends Fragment {
    /**
     * Tag for this class's Logcat output.
     */
    private static final String TAG = "DetailFragment";
    /**
     * Argument key whose value is the SensorType constant's name as a string, written by
     * newInstance and read by onCreate.
     */
    public static final String PARAM_SENSOR_DETAIL = "sensorDetail";
    /**
     * Public tag with the same text as TAG, kept separate from the log tag.
     */
    public static final String FRAGMENT_TAG = "DetailFragment";

    /**
     * ButterKnife.bind in onCreateView assigns these fields through DetailFragment_ViewBinding, so
     * they must not be private, and they are null before that call.
     */
    @BindView(R.id.title) protected TextView title;
    @BindView(R.id.subtitle) protected TextView subtitle;
    /**
     * Up to seven accuracy lines; each sensor case fills the ones it needs and hides the rest with
     * GONE, and only AS6221 uses all seven.
     */
    @BindView(R.id.subItemAccuracy) protected TextView accuracy;
    @BindView(R.id.subItemAccuracy2) protected TextView accuracy2;
    @BindView(R.id.subItemAccuracy3) protected TextView accuracy3;
    @BindView(R.id.subItemAccuracy4) protected TextView accuracy4;
    @BindView(R.id.subItemAccuracy5) protected TextView accuracy5;
    @BindView(R.id.subItemAccuracy6) protected TextView accuracy6;
    @BindView(R.id.subItemAccuracy7) protected TextView accuracy7;
    @BindView(R.id.subItemPower) protected TextView power;
    @BindView(R.id.subItemPower2) protected TextView power2;
    @BindView(R.id.subItemVoltageNormal) protected TextView voltageNormal;
    @BindView(R.id.subItemVoltage) protected TextView voltage;
    @BindView(R.id.subItemSize) protected TextView size;
    @BindView(R.id.subItemSize2) protected TextView pin;
    @BindView(R.id.subItemAddress) protected TextView addresses;
    @BindView(R.id.subItemResolution) protected TextView resolution;
    @BindView(R.id.subItemMarkets) protected TextView markets;
    /**
     * Only one diagram is visible at a time: AS6221 shows diagram2, and every other named sensor
     * shows diagram.
     */
    @BindView(R.id.diagram) protected ImageView diagram;
    @BindView(R.id.diagram2) protected ImageView diagram2;

    // Callback for actions
    private NavigationCallback navigationCallback;
    // sensor type shown
    private SensorType sensor;

    /**
     * The name goes in through toString and comes back through valueOf in onCreate, so this round
     * trip holds only while SensorType.toString returns the constant's name. A null sensorType
     * throws here.
     */
    public static DetailFragment newInstance(SensorType sensorType) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SENSOR_DETAIL, sensorType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Repeats the detail-mode call from onCreate once the host activity has finished being
     * created; the null check skips it if no callback was stored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (navigationCallback != null) {
            navigationCallback.setContentDetailMode(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, sensor stays null, so the fragment has to be built through
        // newInstance. An argument string that names no constant makes valueOf throw
        // IllegalArgumentException.
        if (getArguments() != null) {
            sensor = SensorType.valueOf(getArguments().getString(PARAM_SENSOR_DETAIL));
        }
        if (navigationCallback != null) {
            navigationCallback.setContentDetailMode(false);
        }
    }

    /**
     * Runs before onCreate, so navigationCallback is already set when onCreate checks it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach");
        // A host that does not implement NavigationCallback gets an error log, and then the same
        // ClassCastException is rethrown, so attaching fails.
        try {
            navigationCallback = (NavigationCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "NavigationCallback not available");
            throw e;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        // Must come before any bound field is touched below, since it is what assigns them.
        ButterKnife.bind(this, view);

        // The activity title becomes the enum's toString text, for example AS6212. requireActivity
        // throws IllegalStateException if the fragment is not attached.
        requireActivity().setTitle(sensor.toString());

        // Similar in all configurations
        power.setText(R.string.detail_6200_power);
        // Power, standby, size and pin use the same resources for every sensor, so they are set
        // once before the switch.
        power2.setText(R.string.detail_6200_standby);
        size.setText(R.string.detail_6200_size);
        pin.setText(R.string.detail_6200_size_pin);

        // Specific to sensor type
        switch (sensor) {
            // Each case sets title, subtitle, accuracy lines, voltages, addresses, resolution,
            // market and diagram, so that no layout default for these shows through for a named
            // sensor.
            case AS6200:
                title.setText(R.string.about_6200);
                subtitle.setText(R.string.about_6200_description);

                // AS6200 shows two accuracy lines and hides lines three to seven.
                accuracy.setText(R.string.detail_6200_accuracy_normal);
                accuracy2.setText(R.string.detail_6200_accuracy_weak);
                accuracy3.setVisibility(View.GONE);
                accuracy4.setVisibility(View.GONE);
                accuracy5.setVisibility(View.GONE);
                accuracy6.setVisibility(View.GONE);
                accuracy7.setVisibility(View.GONE);

                voltageNormal.setText(R.string.detail_6200_voltage_normal);
                voltage.setText(R.string.detail_6200_voltage);
                addresses.setText(R.string.detail_6200_addresses);
                resolution.setText(R.string.detail_6200_resolution);
                markets.setText(R.string.detail_6200_market);
                // AS6200, AS6200C and AS6204 share the schema_620x drawable, while AS6212, AS6214
                // and AS6218 share schema_621x.
                diagram.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_620x));
                diagram.setVisibility(View.VISIBLE);
                diagram2.setVisibility(View.GONE);
                break;
            case AS6200C:
                title.setText(R.string.about_6200c);
                subtitle.setText(R.string.detail_6200c_description);

                accuracy.setText(R.string.detail_6200c_accuracy_normal);
                // AS6200C, AS6204, AS6214 and AS6218 reuse the AS6200 weak-accuracy text for their
                // second line.
                accuracy2.setText(R.string.detail_6200_accuracy_weak);
                accuracy3.setVisibility(View.GONE);
                accuracy4.setVisibility(View.GONE);
                accuracy5.setVisibility(View.GONE);
                accuracy6.setVisibility(View.GONE);
                accuracy7.setVisibility(View.GONE);

                voltageNormal.setText(R.string.detail_6200c_voltage_normal);
                voltage.setText(R.string.detail_6200c_voltage);
                addresses.setText(R.string.detail_6200c_addresses);
                resolution.setText(R.string.detail_6200c_resolution);
                markets.setText(R.string.detail_6200c_market);
                diagram.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_620x));
                diagram.setVisibility(View.VISIBLE);
                diagram2.setVisibility(View.GONE);
                break;
            case AS6204:
                title.setText(R.string.about_6204);
                subtitle.setText(R.string.detail_6204_description);

                accuracy.setText(R.string.detail_6204_accuracy_normal);
                accuracy2.setText(R.string.detail_6200_accuracy_weak);
                accuracy3.setVisibility(View.GONE);
                accuracy4.setVisibility(View.GONE);
                accuracy5.setVisibility(View.GONE);
                accuracy6.setVisibility(View.GONE);
                accuracy7.setVisibility(View.GONE);

                voltageNormal.setText(R.string.detail_6204_voltage_normal);
                voltage.setText(R.string.detail_6204_voltage);
                addresses.setText(R.string.detail_6204_addresses);
                resolution.setText(R.string.detail_6204_resolution);
                markets.setText(R.string.detail_6204_market);
                diagram.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_620x));
                diagram.setVisibility(View.VISIBLE);
                diagram2.setVisibility(View.GONE);
                break;
            case AS6212:
                title.setText(R.string.about_6212);
                subtitle.setText(R.string.detail_6212_description);

                accuracy.setText(R.string.detail_6212_accuracy_normal);
                accuracy2.setText(R.string.detail_6212_accuracy_weak);
                // AS6212 is the only sensor besides AS6221 with a third accuracy line; lines four
                // to seven are hidden.
                accuracy3.setText(R.string.detail_6212_accuracy_weak2);
                accuracy4.setVisibility(View.GONE);
                accuracy5.setVisibility(View.GONE);
                accuracy6.setVisibility(View.GONE);
                accuracy7.setVisibility(View.GONE);

                voltageNormal.setText(R.string.detail_6212_voltage_normal);
                voltage.setText(R.string.detail_6212_voltage);
                addresses.setText(R.string.detail_6212_addresses);
                resolution.setText(R.string.detail_6212_resolution);
                markets.setText(R.string.detail_6212_market);
                diagram.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_621x));
                diagram.setVisibility(View.VISIBLE);
                diagram2.setVisibility(View.GONE);
                break;
            case AS6214:
                title.setText(R.string.about_6214);
                subtitle.setText(R.string.detail_6214_description);

                accuracy.setText(R.string.detail_6214_accuracy_normal);
                accuracy2.setText(R.string.detail_6200_accuracy_weak);
                accuracy3.setVisibility(View.GONE);
                accuracy4.setVisibility(View.GONE);
                accuracy5.setVisibility(View.GONE);
                accuracy6.setVisibility(View.GONE);
                accuracy7.setVisibility(View.GONE);

                voltageNormal.setText(R.string.detail_6214_voltage_normal);
                voltage.setText(R.string.detail_6214_voltage);
                addresses.setText(R.string.detail_6214_addresses);
                resolution.setText(R.string.detail_6214_resolution);
                markets.setText(R.string.detail_6214_market);
                diagram.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_621x));
                diagram.setVisibility(View.VISIBLE);
                diagram2.setVisibility(View.GONE);
                break;
            case AS6218:
                title.setText(R.string.about_6218);
                subtitle.setText(R.string.detail_6218_description);

                accuracy.setText(R.string.detail_6218_accuracy_normal);
                accuracy2.setText(R.string.detail_6200_accuracy_weak);
                accuracy3.setVisibility(View.GONE);
                accuracy4.setVisibility(View.GONE);
                accuracy5.setVisibility(View.GONE);
                accuracy6.setVisibility(View.GONE);
                accuracy7.setVisibility(View.GONE);

                voltageNormal.setText(R.string.detail_6218_voltage_normal);
                voltage.setText(R.string.detail_6218_voltage);
                addresses.setText(R.string.detail_6218_addresses);
                resolution.setText(R.string.detail_6218_resolution);
                markets.setText(R.string.detail_6218_market);
                diagram.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_621x));
                diagram.setVisibility(View.VISIBLE);
                diagram2.setVisibility(View.GONE);
                break;
            case AS6221:
                title.setText(R.string.about_6221);
                subtitle.setText(R.string.detail_6221_description);

                // AS6221 fills all seven accuracy lines, so none are hidden in this case.
                accuracy.setText(R.string.detail_6221_accuracy_1);
                accuracy2.setText(R.string.detail_6221_accuracy_2);
                accuracy3.setText(R.string.detail_6221_accuracy_3);
                accuracy4.setText(R.string.detail_6221_accuracy_4);
                accuracy5.setText(R.string.detail_6221_accuracy_5);
                accuracy6.setText(R.string.detail_6221_accuracy_6);
                accuracy7.setText(R.string.detail_6221_accuracy_7);

                voltageNormal.setText(R.string.detail_6221_voltage_normal);
                voltage.setText(R.string.detail_6221_voltage);
                addresses.setText(R.string.detail_6221_addresses);
                resolution.setText(R.string.detail_6221_resolution);
                markets.setText(R.string.detail_6221_market);
                // AS6221 swaps to diagram2 and hides diagram, which is the reverse of the other
                // cases.
                diagram2.setImageDrawable(requireActivity().getDrawable(R.drawable.schema_6221));
                diagram.setVisibility(View.GONE);
                diagram2.setVisibility(View.VISIBLE);
                break;
            // An unlisted sensor only logs a warning. The common fields set above still apply, and
            // the sensor-specific views keep whatever the layout gives them.
            default:
                Log.w(TAG, "not specified sensor type " + sensor.toString());
                break;
        }
        return view;
    }

    /**
     * Bound to the details view. AS6212, AS6214 and AS6218 share one documents page, AS6221 has
     * its own, and every other sensor gets a page path built from its enum name.
     */
    @OnClick(R.id.details)
    protected void toDatasheet() {
        String link;
        switch (sensor) {
            case AS6212:
            case AS6214:
            case AS6218:
                link = "https://telbevex.com/AS621x#tab/documents ";
                break;
            case AS6221:
                link = "https://telbevex.com/as6221";
                break;

            default:
                // For example, AS6204 produces a path segment of AS6204 followed by the documents
                // anchor.
                link = "https://www.telbevex.com/" + sensor.toString() + "#tab/documents";
                break;
        }

        // startActivity throws ActivityNotFoundException when no installed app can handle
        // ACTION_VIEW for the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Bound to the order button; it works the same way as toDatasheet, but every default case goes
     * to one shared AS6200 demo page.
     */
    @OnClick(R.id.btn_order)
    protected void toExternalDemo() {
        String link;
        switch (sensor) {
            // AS6212, AS6214 and AS6218 share demo-kit
            case AS6212:
            case AS6214:
            case AS6218:
                link = "https://telbevex.com/as621x-demo-kit";
                break;
            case AS6221:
                link = "https://telbevex.com/as6221-demo-kit";
                break;
            // default case is valid for all AS6200 sensors
            default:
                link = "https://telbevex.com/as6200demo";
                break;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }
}
