/*
 * Runs a dialog for one sensor slot that lets the user pair or unpair a Bluetooth LE device,
 * rename it, ping it or open a detail screen for its sensor type. newInstance packs the inputs
 * into arguments, onCreate unpacks them and decides from SensorHelper whether the slot is already
 * paired, and onCreateView binds the views and asks for first readings. Between onResume and
 * onPause a one-second polling loop requests battery and RSSI readings, and a broadcast receiver
 * turns the replies for this device's address into icons. Every device command goes through the
 * host activity, which onAttach requires to implement both NavigationCallback and ControlCallback.
 */
package com.telbevex.as62x0.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.enums.SensorType;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.services.ble.BluetoothLeService;
import com.telbevex.as62x0.utils.MediaHelper;
import com.telbevex.as62x0.utils.SensorHelper;
import com.telbevex.as62x0.utils.UnitHelper;

public class PairingDetailFragment extends DialogFragment {
    private static final String TAG = PairingDetailFragment.class.getSimpleName();
    public final static String FRAGMENT_TAG = "PairingDetailFragment";

    public static final String PARAM_DEVICE_ADDRESS = "deviceAddress";
    public static final String PARAM_DEVICE_NAME = "deviceName";
    public static final String PARAM_DEVICE_BL_NAME = "deviceBLName";
    public static final String PARAM_SENSOR = "sensor";
    public static final String PARAM_TABLET = "tablet";

    @BindView(R.id.rename)
    protected EditText editName;
    @BindView(R.id.imagePing)
    protected ImageView imagePing;
    @BindView(R.id.battery)
    protected ImageView batteryImg;
    @BindView(R.id.rssi)
    protected ImageView rssiImg;
    @BindView(R.id.btnPair)
    protected TextView btnPair;
    @BindView(R.id.btnRename)
    protected TextView btnRename;
    @BindView(R.id.title)
    protected TextView title;
    @BindView(R.id.subtitle)
    protected TextView subtitle;

    /**
     * True when SensorHelper reports that the slot named by sensor already holds a device; it
     * chooses between slot-based and address-based callback calls and between unpairing and
     * pairing.
     */
    private boolean paired;

    private boolean tablet;
    private Sensor sensor;
    private String deviceAddress;
    private String deviceName;
    private String deviceBLName;

    private NavigationCallback navigationCallback;
    private ControlCallback controlCallback;

    /**
     * Bound to the main looper, so statusRunnable and the callback calls it makes run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run requests battery and RSSI for deviceAddress and then posts itself again 1000 ms
     * later, so the loop continues until onPause removes it; the replies come back through
     * gattUpdateReceiver, not as return values.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            controlCallback.readBatteryStatus(deviceAddress);
            controlCallback.readRssiStatus(deviceAddress);

            handler.postDelayed(statusRunnable, 1000);
        }
    };

    public PairingDetailFragment() {
    }

    /**
     * The sensor is stored as its string form and rebuilt in onCreate with Sensor.valueOf, so the
     * two only match while that string is the enum constant's name.
     */
    public static PairingDetailFragment newInstance(Sensor sensor, boolean tablet, String deviceAddress, String deviceName, String deviceBLName) {
        PairingDetailFragment fragment = new PairingDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_TABLET, tablet);
        args.putString(PARAM_SENSOR, sensor.toString());
        args.putString(PARAM_DEVICE_ADDRESS, deviceAddress);
        args.putString(PARAM_DEVICE_NAME, deviceName);
        args.putString(PARAM_DEVICE_BL_NAME, deviceBLName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Works only for instances built through newInstance; the empty constructor leaves
        // getArguments() null and this line would throw.
        tablet = getArguments().getBoolean(PARAM_TABLET);
        sensor = Sensor.valueOf(getArguments().getString(PARAM_SENSOR));
        deviceAddress = getArguments().getString(PARAM_DEVICE_ADDRESS);
        // Bundle returns the default both when the key is missing and when it maps to null, so
        // newInstance(..., null, null) gives "Unknown" for both names.
        deviceName = getArguments().getString(PARAM_DEVICE_NAME, "Unknown");
        deviceBLName = getArguments().getString(PARAM_DEVICE_BL_NAME, "Unknown");

        // Only SENSOR1, SENSOR2 and SENSOR3 are checked; any other constant leaves paired false.
        switch (sensor) {
            case SENSOR1:
                paired = SensorHelper.hasSensor(requireActivity(), Sensor.SENSOR1);
                break;

            case SENSOR2:
                paired = SensorHelper.hasSensor(requireActivity(), Sensor.SENSOR2);
                break;

            case SENSOR3:
                paired = SensorHelper.hasSensor(requireActivity(), Sensor.SENSOR3);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_BATTERY);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_RSSI);

        // The first poll comes one second after resume; the receiver registered below catches the
        // answers.
        handler.postDelayed(statusRunnable, 1000);

        requireContext().registerReceiver(gattUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the self-reposting runnable here is what stops the loop; without it, polling
        // would go on while the dialog is paused.
        handler.removeCallbacks(statusRunnable);

        requireContext().unregisterReceiver(gattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_detail, container, false);

        // Must run before any bound field is touched, because it fills editName, title and the
        // other views through PairingDetailFragment_ViewBinding.
        ButterKnife.bind(this, view);

        title.setText(deviceBLName);
        subtitle.setText(getResources().getString(R.string.pairing_detail_ping_to_identify_type, deviceBLName));
        // Paired: rename keeps its layout space (INVISIBLE) so it can appear later, the button
        // offers unpair, and both readings are requested by slot. Unpaired: rename is removed from
        // the layout (GONE) and only battery is requested, by address.
        if (paired) {
            btnRename.setVisibility(View.INVISIBLE);
            btnPair.setText(R.string.button_unpair);
            controlCallback.readBatteryStatus(sensor);
            controlCallback.readRssiStatus(sensor);
        } else {
            btnRename.setVisibility(View.GONE);
            btnPair.setText(R.string.button_pair);
            controlCallback.readBatteryStatus(deviceAddress);
        }
        // Set before the watcher is added, so filling in the initial name does not trigger
        // onTextChanged.
        editName.setText(deviceName);

        editName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Rename appears only for a paired device whose text differs from deviceName. For
            // example, with name "Kitchen", typing "Kitchen2" shows it and deleting the "2" hides
            // it again; when unpaired it stays GONE, because the name goes along with pairSensor.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(deviceName)) {
                    btnRename.setVisibility(paired ? View.INVISIBLE : View.GONE);
                } else if (paired) {
                    btnRename.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    @OnClick(R.id.btnPair)
    void onPairPressed() {
        // An empty or whitespace-only entry becomes null, so the callback receives null rather
        // than "".
        String sensorName = editName.getText().toString().trim();
        if (TextUtils.isEmpty(sensorName)) {
            sensorName = null;
        }

        if (paired) {
            controlCallback.unpairSensor(sensor);
        } else {
            controlCallback.pairSensor(sensor, deviceAddress, sensorName, deviceBLName);
        }

        // Dismisses after either branch, so the dialog never stays open after pairing or
        // unpairing.
        this.dismiss();
    }

    @OnClick(R.id.btnCancel)
    void onCancelPressed() {
        this.dismiss();
    }

    @OnClick(R.id.btnPingDemo)
    void pingAddress() {
        // A paired device is pinged through its slot and an unpaired one by raw address; the
        // animation runs in both cases.
        if(paired){
            Log.i(TAG, "ping device " + deviceAddress);
            controlCallback.pingSensor(sensor);
        }else{
            controlCallback.pingSensor(deviceAddress);
        }

        // start ping animation
        startPingAnimation();
    }

    @OnClick(R.id.details)
    void showDetails() {
        SensorType type;

        try {
            // Strips a " Demo" suffix, so "AS6200 Demo" becomes "AS6200". Because the check is >
            // 0, a name starting with " Demo" goes to the full-name lookup.
            if(deviceBLName.indexOf(" Demo")>0){
                type = SensorType.valueOf(deviceBLName.substring(0, deviceBLName.indexOf(" Demo")));
            }else{
                type = SensorType.valueOf(deviceBLName);
            }

        } catch (IllegalArgumentException ex){
            // Any name that is not a SensorType constant name falls back to AS6200 rather than
            // failing.
            type = SensorType.AS6200;
        }

        navigationCallback.showDetailFragment(type);
        this.dismiss();
    }

    @OnClick(R.id.btnRename)
    void onRenamePressed() {
        String sensorName = editName.getText().toString().trim();
        if (TextUtils.isEmpty(sensorName)) {
            sensorName = null;
        }

        // Only the stored display name changes; pairing is untouched. SharedPreferences treats
        // putString with null as removing the key, so an empty name clears it; other sensor values
        // write nothing.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        switch (sensor) {
            case SENSOR1:
                sharedPreferences.edit().putString(C.KEY_SENSOR_1_NAME, sensorName).apply();
                break;

            case SENSOR2:
                sharedPreferences.edit().putString(C.KEY_SENSOR_2_NAME, sensorName).apply();
                break;

            case SENSOR3:
                sharedPreferences.edit().putString(C.KEY_SENSOR_3_NAME, sensorName).apply();
                break;

            default:
                break;
        }

        this.dismiss();
    }

    /**
     * Six alpha animators played back to back make three blinks. Only fadeIn1 gets an explicit 300
     * ms and only fadeOut1 gets an explicit interpolator; the rest keep ObjectAnimator's defaults.
     */
    private void startPingAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fadeIn1 = ObjectAnimator.ofFloat(imagePing, "alpha", 0f, 1f);
        ObjectAnimator fadeOut1 = ObjectAnimator.ofFloat(imagePing, "alpha", 1f, 0f);
        ObjectAnimator fadeIn2 = ObjectAnimator.ofFloat(imagePing, "alpha", 0f, 1f);
        ObjectAnimator fadeOut2 = ObjectAnimator.ofFloat(imagePing, "alpha", 1f, 0f);
        ObjectAnimator fadeIn3 = ObjectAnimator.ofFloat(imagePing, "alpha", 0f, 1f);
        ObjectAnimator fadeOut3 = ObjectAnimator.ofFloat(imagePing, "alpha", 1f, 0f);

        fadeIn1.setDuration(300);
        fadeOut1.setInterpolator(new AccelerateDecelerateInterpolator());

        // The listener makes the image fully opaque and visible when the set starts and hides it
        // when the set ends; cancel and repeat do nothing.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                imagePing.setAlpha(1f);
                imagePing.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imagePing.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSet.playSequentially(fadeIn1, fadeOut1, fadeIn2, fadeOut2, fadeIn3, fadeOut3);
        animatorSet.start();
    }

    /**
     * Both interfaces are cast from the same context, so one activity must implement both; a
     * failed cast is rethrown with a message that names the two interfaces.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            navigationCallback = (NavigationCallback) context;
            controlCallback = (ControlCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement NavigationCallback and ControlCallback");
        }
    }

    /**
     * Each update must carry EXTRA_DATA and match deviceAddress, so readings for other devices
     * never change these icons. The raw int is mapped to an enum by UnitHelper and then to a
     * drawable by MediaHelper.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Bundle bundle = intent.getExtras();

            if (BluetoothLeService.ACTION_DATA_BATTERY.equals(action)) {
                String receivedDeviceAddress = bundle.getString(BluetoothLeService.EXTRA_DEVICE_ADDRESS);
                if (bundle.containsKey(BluetoothLeService.EXTRA_DATA) && deviceAddress.equals(receivedDeviceAddress)) {
                    int batteryValue = bundle.getInt(BluetoothLeService.EXTRA_DATA);
                    batteryImg.setImageResource(MediaHelper.getBatteryImageResource(UnitHelper.getBatteryEnum(batteryValue)));
                }
            } else if (BluetoothLeService.ACTION_DATA_RSSI.equals(action)) {
                String receivedDeviceAddress = bundle.getString(BluetoothLeService.EXTRA_DEVICE_ADDRESS);
                if (bundle.containsKey(BluetoothLeService.EXTRA_DATA) && deviceAddress.equals(receivedDeviceAddress)) {
                    int rssiValue = bundle.getInt(BluetoothLeService.EXTRA_DATA);
                    rssiImg.setImageResource(MediaHelper.getRssiImageResource(UnitHelper.getRssiEnum(rssiValue)));
                }
            }
        }
    };
}
