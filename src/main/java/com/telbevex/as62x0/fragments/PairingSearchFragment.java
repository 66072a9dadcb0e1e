/*
 * Runs a Bluetooth LE search for devices advertising one service UUID, lists each device once with
 * its battery, signal strength and readiness, and hands the tapped device to the hosting activity.
 * The host must implement NavigationCallback and ControlCallback. It connects each newly listed
 * device and reports back through broadcasts, which the receiver turns into adapter updates. Scan
 * results and the chosen address and name survive recreation through the arguments and saved
 * state. onActivityCreated replays the stored results into the list before it checks permissions
 * and Bluetooth state. onResume starts a delayed scan only when every permission is held, and
 * onPause stops the scan, unregisters the receiver, cancels a pending start and asks the host to
 * drop unused connections.
 */
package com.telbevex.as62x0.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.services.ble.BluetoothLeService;
import com.telbevex.as62x0.services.ble.GattAttributes;
import com.telbevex.as62x0.utils.MediaHelper;
import com.telbevex.as62x0.utils.UnitHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairingSearchFragment extends Fragment {
    private static final String TAG = "PairingSearchFragment";

    public static final String FRAGMENT_TAG = "PairingSearchFragment";

    public static final String PARAM_TABLET = "tablet";
    public static final String PARAM_SENSOR = "sensor";
    /**
     * These three keys are used both in the arguments bundle and in the saved instance state.
     * Saved state wins, because onActivityCreated reads it after onCreate has read the arguments.
     */
    private static final String PARAM_SCAN_RESULTS = "paramScanResults";
    private static final String PARAM_SENSOR_ADDRESS = "paramSensorAddress";
    private static final String PARAM_SENSOR_NAME = "paramSensorName";

    /**
     * Request code for the system dialog that asks the user to switch Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code that onRequestPermissionsResult matches to decide whether to start scanning.
     */
    private static final int PERMISSION_REQUEST_BLUETOOTH = 11;

    private static final long SCAN_PERIOD = 30000;

    @BindView(R.id.list)
    protected ListView listView;

    private BluetoothAdapter bleAdapter;
    private BluetoothLeScanner bleScanner;
    private LeDeviceListAdapter leDeviceListAdapter;

    private NavigationCallback navigationCallback;
    private ControlCallback controlCallback;

    private boolean tablet = false;
    private Sensor sensor;
    private String sensorAddress;
    private String sensorName;

    /**
     * True from the moment a scan is started until scanLeService(false) runs; click uses it to
     * stop a running scan before navigating away.
     */
    private boolean scanning;
    /**
     * Holds only the first result seen for each device address, not every advertisement, and is
     * what gets saved and replayed on recreation.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<>();
    private Handler handler;
    /**
     * Keeps the pending delayed scan start so onPause can cancel it if the fragment pauses within
     * the 500 ms delay.
     */
    private Runnable runnable;

    /**
     * Stores explicit nulls for results, name and address, so onCreate falls back to an empty list
     * and onResume does not jump to pairing details.
     */
    public static PairingSearchFragment newInstance(Sensor sensor, boolean tablet) {
        PairingSearchFragment fragment = new PairingSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_TABLET, tablet);
        args.putString(PARAM_SENSOR, sensor.toString());
        args.putParcelableArrayList(PARAM_SCAN_RESULTS, null);
        args.putString(PARAM_SENSOR_NAME, null);
        args.putString(PARAM_SENSOR_ADDRESS, null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a non-null address and name, onResume forwards straight to the pairing details for that
     * sensor; the results refill the list before any new scan.
     */
    public static PairingSearchFragment newInstance(Sensor sensor, boolean tablet, ArrayList<ScanResult> scanResults, String sensorAddress, String sensorName) {
        PairingSearchFragment fragment = new PairingSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_TABLET, tablet);
        args.putString(PARAM_SENSOR, sensor.toString());
        args.putParcelableArrayList(PARAM_SCAN_RESULTS, scanResults);
        args.putString(PARAM_SENSOR_NAME, sensorName);
        args.putString(PARAM_SENSOR_ADDRESS, sensorAddress);
        fragment.setArguments(args);
        return fragment;
    }

    public PairingSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            tablet = args.getBoolean(PARAM_TABLET);
            // Expects the string newInstance stored with sensor.toString(); valueOf throws
            // IllegalArgumentException for a string that is no constant name, and a missing key
            // gives null, which also throws.
            sensor = Sensor.valueOf(args.getString(PARAM_SENSOR));
            sensorAddress = args.getString(PARAM_SENSOR_ADDRESS);
            sensorName = args.getString(PARAM_SENSOR_NAME);
            scanResults = args.getParcelableArrayList(PARAM_SCAN_RESULTS);
            // A key stored as null comes back null, so it is replaced with an empty list and later
            // loops and adds need no null checks.
            if (scanResults == null) {
                scanResults = new ArrayList<>();
            }
        }

        // Bound to the main looper, so the delayed scan start runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pairing_search, container, false);

        // Must run before listView is touched; it also wires the @OnItemClick handler click.
        ButterKnife.bind(this, rootView);

        View footer = inflater.inflate(R.layout.list_select_footer, null, false);
        // The footer row takes the position after the last device, so tapping it reaches getDevice
        // with an out-of-range position and is ignored.
        listView.addFooterView(footer);

        // Created here, before onActivityCreated, because the replay loop there fills this
        // adapter.
        leDeviceListAdapter = new LeDeviceListAdapter();
        listView.setAdapter(leDeviceListAdapter);

        getActivity().setTitle(getString(R.string.select_sensor));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state replaces what onCreate took from the arguments, including a null selection.
        if (savedInstanceState != null) {
            scanResults = savedInstanceState.getParcelableArrayList(PARAM_SCAN_RESULTS);
            if (scanResults == null) {
                scanResults = new ArrayList<>();
            }
            sensorAddress = savedInstanceState.getString(PARAM_SENSOR_ADDRESS);
            sensorName = savedInstanceState.getString(PARAM_SENSOR_NAME);
        }

        // Replays stored results with the same steps as addResult, but does not append to
        // scanResults, since these entries are already in it.
        for (ScanResult scanResult: scanResults) {
            BluetoothDevice device = scanResult.getDevice();
            int rssi = scanResult.getRssi();
            // Device name and UUIDs are logged only the first time an address is seen.
            if (!leDeviceListAdapter.containsDeviceAddress(device.getAddress())) {
                Log.i(TAG, "device name " + device.getName());
                if (device.getUuids() != null) {
                    for (ParcelUuid uuid : device.getUuids()) {
                        Log.i(TAG, "device uuid " + uuid.getUuid().toString());
                    }
                }
            }
            // True only for an address not yet listed; addDevice has already asked the host for a
            // battery read, and the host is then told to connect.
            if (leDeviceListAdapter.addDevice(device)) {
                // immediately connect to the device to read the Battery status
                controlCallback.connectSensor(device.getAddress());
            }
            leDeviceListAdapter.setRssi(device.getAddress(), rssi);
            leDeviceListAdapter.notifyDataSetChanged();
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; the code continues after the
        // toast, and every later use of bleAdapter checks for null.
        bleAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bleAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        // If any permission is missing, a non-cancelable explanation dialog appears, and its only
        // button starts the request; the answer comes back in onRequestPermissionsResult.
        // Background location counts only from Q on.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !hasBackgroundLocationPermission())
        {
            Log.i(TAG, "request permission from onActivityCreated");

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);
            dialogBuilder.setTitle(R.string.ble_location_permission_info_title)
                    .setMessage(R.string.ble_location_permission_info_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // ACCESS_BACKGROUND_LOCATION exists only from Q, so it is
                                    // requested only there, which matches
                                    // hasBackgroundLocationPermission.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        requestPermissions(new String[]{
                                                Manifest.permission.BLUETOOTH,
                                                Manifest.permission.BLUETOOTH_ADMIN,
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        }, PERMISSION_REQUEST_BLUETOOTH);
                                    } else {
                                        requestPermissions(new String[]{
                                                Manifest.permission.BLUETOOTH,
                                                Manifest.permission.BLUETOOTH_ADMIN,
                                                Manifest.permission.ACCESS_FINE_LOCATION
                                        }, PERMISSION_REQUEST_BLUETOOTH);
                                    }
                                }
                            }).show();
        }

        // Runs whatever the permission check found, so the enable-Bluetooth screen and the
        // permission dialog can both appear.
        if (bleAdapter != null && !bleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Always true below Q, where the background permission does not exist; needs an attached
     * fragment, because getContext is used.
     */
    public boolean hasBackgroundLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();   // Always call the superclass method first

        // The same four checks as onActivityCreated; if any fails, no scan starts here, and the
        // permission-result path starts it instead.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && hasBackgroundLocationPermission())
        {
            resumeScanning();
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_BATTERY);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_RSSI);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        // Registered here and unregistered in onPause, so adapter updates arrive only while
        // resumed; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ContextCompat.registerReceiver(getContext(), gattUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Both are non-null only when a selection was passed in or restored, for example after
        // click stored it and the fragment was recreated; the detail screen is then opened with
        // tablet fixed to false.
        if (sensorAddress != null && sensorName != null) {
            controlCallback.selectScannedSensor(sensorAddress, sensorName);
            navigationCallback.showPairingDetails(sensor, sensorAddress, sensorName, sensorName, false);
        }
    }

    private void resumeScanning() {
        Log.i(TAG, "resumeScanning");

        // Replaced on every call; when Bluetooth is off or missing, it is stored but never posted,
        // so no scan starts until a later resume.
        runnable = () -> scanLeService(true);
        // Only scan if Bluetooth is available on the device and enabled.
        if (bleAdapter != null && bleAdapter.isEnabled()) {
            // delay 500ms to scan
            handler.postDelayed(runnable, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One denied entry is enough to block scanning, and each denied entry shows its own toast:
        // grantResults [GRANTED, DENIED, DENIED] gives two toasts and no scan. An empty array
        // leaves permissionGranted true.
        switch (requestCode) {
            case PERMISSION_REQUEST_BLUETOOTH: {
                boolean permissionGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getActivity(), R.string.ble_permission_denied, Toast.LENGTH_LONG).show();
                        permissionGranted = false;
                    }
                }
                if (permissionGranted) {
                    resumeScanning();
                }
            }
            // Ends the Bluetooth case so it does not fall into the default branch.
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @OnItemClick(R.id.list)
    protected void click(int position) {
        // Null for the footer or any position past the devices, and such a tap does nothing.
        BluetoothDevice device = leDeviceListAdapter.getDevice(position);
        if (device == null) {
            return;
        }
        // The scan stops before navigating, so no more results are added while the detail screen
        // is shown.
        if (scanning) {
            scanLeService(false);
        }
        // Stored so onSaveInstanceState keeps the choice; after recreation, onResume uses it to
        // reopen the details directly.
        sensorAddress = device.getAddress();
        if (device.getName() != null) {
            sensorName = device.getName();
        } else {
            // A nameless device gets this literal here, while the list row shows the
            // unknown_device string resource instead.
            sensorName = "Unknown";
        }
        // The same name is passed for both name parameters.
        navigationCallback.showPairingDetails(sensor, device.getAddress(), sensorName, sensorName, tablet);
    }

    @Override
    public void onPause() {
        super.onPause();   // Always call the superclass method first

        // Safe to call even if no scan ever started: it only hides the progress display and skips
        // stopScan when no scanner was obtained.
        scanLeService(false);
        requireContext().unregisterReceiver(gattUpdateReceiver);
        // Cancels a scan start that is still waiting out its 500 ms delay.
        handler.removeCallbacks(runnable);
        // Leaves connection cleanup to the host, which decides which connected sensors count as
        // unused.
        controlCallback.disconnectUnusedSensors();
    }

    /**
     * Starting needs a non-null adapter; the filter admits only advertisements carrying the
     * SERVICE_CELSIUS_0 service UUID, and low-latency, all-matches settings report every matching
     * advertisement quickly. Stopping runs even when nothing was started.
     */
    private void scanLeService(boolean enable) {
        if (enable) {
            if (bleAdapter != null) {
                scanning = true;
                bleScanner = bleAdapter.getBluetoothLeScanner();
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build();
                Log.i(TAG, "start scan");
                List<ScanFilter> filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(GattAttributes.SERVICE_CELSIUS_0)).build());
                bleScanner.startScan(filters, settings, scanCallback);
                controlCallback.showScanProgress(true);
            }
        } else {
            controlCallback.showScanProgress(false);
            scanning = false;
            if (bleScanner != null) {
                Log.i(TAG, "stopScan");
                bleScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Every result, single or batched, goes through addResult, which moves the list work onto the
     * UI thread via runOnUiThread.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        public void addResult(ScanResult result) {
            // After the fragment detaches there is no activity to post to, so late results are
            // dropped.
            if(getActivity() == null) {
                Log.w(TAG, "Callback Exception in SearchFragment!");
                return;
            }

            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            getActivity().runOnUiThread(() -> {
                if (!leDeviceListAdapter.containsDeviceAddress(device.getAddress())) {
                    Log.i(TAG, "device name " + device.getName());
                    if (device.getUuids() != null) {
                        for (ParcelUuid uuid : device.getUuids()) {
                            Log.i(TAG, "device uuid " + uuid.getUuid().toString());
                        }
                    }
                }

                // Only the first result per address is listed, connected and saved. Three
                // advertisements from one address give one row, one connectSensor call, one saved
                // result, and the RSSI of the last one.
                if (leDeviceListAdapter.addDevice(device)) {
                    // immediately connect to the device to read the Battery status
                    controlCallback.connectSensor(device.getAddress());
                    scanResults.add(result);
                }
                // The RSSI is refreshed on every advertisement, including repeats for an already
                // listed device.
                leDeviceListAdapter.setRssi(device.getAddress(), rssi);
                leDeviceListAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            addResult(result);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each batched result is handled exactly like a single result.
            for(ScanResult result: results) {
               addResult(result);
           }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            Log.i(TAG, "onScanFailed");
            // No results will come: the search stops and its progress bar goes.
            scanLeService(false);
        }
    };

    /**
     * Expects every intent to carry extras with EXTRA_DEVICE_ADDRESS. Discovered services trigger
     * a battery read and mark the row ready, a disconnect removes the row, and battery and RSSI
     * updates are ignored without EXTRA_DATA.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Bundle extras = intent.getExtras();
            String deviceAddress = extras.getString(BluetoothLeService.EXTRA_DEVICE_ADDRESS);

            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                controlCallback.readBatteryStatus(deviceAddress);
                // Flips the row from the connecting progress bar to the ping button.
                leDeviceListAdapter.setReady(deviceAddress, true);
            }

            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Because the address is forgotten too, a later advertisement from this device
                // lists it as new again and triggers a fresh connect.
                leDeviceListAdapter.removeDevice(deviceAddress);
            }

            if (BluetoothLeService.ACTION_DATA_BATTERY.equals(action)) {
                // Each intent carries one action, so returning early here skips no other branch.
                if(!extras.containsKey(BluetoothLeService.EXTRA_DATA)) {
                    return;
                }
                int batteryValue = extras.getInt(BluetoothLeService.EXTRA_DATA);
                leDeviceListAdapter.setBattery(deviceAddress, batteryValue);
            }

            if (BluetoothLeService.ACTION_DATA_RSSI.equals(action)) {
                if(!extras.containsKey(BluetoothLeService.EXTRA_DATA)) {
                    return;
                }
                int rssiValue = extras.getInt(BluetoothLeService.EXTRA_DATA);
                leDeviceListAdapter.setRssi(deviceAddress, rssiValue);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The same host object must implement both interfaces; otherwise attaching fails with
            // a ClassCastException that names the activity.
            navigationCallback = (NavigationCallback) context;
            controlCallback = (ControlCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement NavigationCallback and ControlCallback");
        }
    }

    private void pingAddress(String address) {
        Log.i(TAG, "ping device " + address);
        // The ping itself is carried out by the host; this only forwards the address.
        controlCallback.pingSensor(address);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only the first result per device, which is enough for onActivityCreated to rebuild
        // the rows.
        outState.putParcelableArrayList(PARAM_SCAN_RESULTS, scanResults);
        outState.putString(PARAM_SENSOR_ADDRESS, sensorAddress);
        outState.putString(PARAM_SENSOR_NAME, sensorName);
    }

    /**
     * mLeDevices fixes row order and positions, and deviceAddresses prevents duplicate rows. The
     * three maps hold per-address status, and a missing key hides that part of the row.
     */
    private class LeDeviceListAdapter extends BaseAdapter {

        private ArrayList<BluetoothDevice> mLeDevices;
        private Set<String> deviceAddresses;
        private Map<String, Boolean> readyMap;
        private Map<String, Integer> batteryMap;
        private Map<String, Integer> rssiMap;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<>();
            deviceAddresses = new HashSet<>();
            readyMap = new HashMap<>();
            batteryMap = new HashMap<>();
            rssiMap = new HashMap<>();
            mInflator = getLayoutInflater();
        }

        /**
         * On the first sighting of an address, the battery read is requested here, before the
         * caller asks the host to connect; another read follows once services are discovered.
         */
        public boolean addDevice(BluetoothDevice device) {
            if (!deviceAddresses.contains(device.getAddress())) {
                mLeDevices.add(device);
                deviceAddresses.add(device.getAddress());
                // immediately read the battery status of the new device
               controlCallback.readBatteryStatus(device.getAddress());
               return true;
            } else {
                return false;
            }
        }

        /**
         * Removes the first device with this address and then clears all its per-address state.
         * The break is needed because removing inside a for-each loop would throw
         * ConcurrentModificationException on the next iteration.
         */
        public void removeDevice(String address) {
            for (BluetoothDevice device : mLeDevices){
                if(device.getAddress().equals(address)) {
                    mLeDevices.remove(device);
                    break;
                }
            }
            deviceAddresses.remove(address);
            readyMap.remove(address);
            batteryMap.remove(address);
            rssiMap.remove(address);
            notifyDataSetChanged();
        }

        public boolean containsDeviceAddress(String address) {
            return deviceAddresses.contains(address);
        }

        /**
         * Each setter refreshes the list at once, so batch updates redraw once per call.
         */
        public void setBattery(String address, int battery) {
            batteryMap.put(address, battery);
            notifyDataSetChanged();
        }

        public void setRssi(String address, int rssi) {
            rssiMap.put(address, rssi);
            notifyDataSetChanged();
        }

        public void setReady(String address, boolean ready) {
            readyMap.put(address, ready);
            notifyDataSetChanged();
        }

        public BluetoothDevice getDevice(int position) {
            // positions outside the device list (e.g. the footer) have no device
            if (position >= 0 && position < mLeDevices.size()) {
                return mLeDevices.get(position);
            }
            return null;
        }

        public void clear() {
            deviceAddresses.clear();
            mLeDevices.clear();
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the row position.
            return i;
        }

        /**
         * Rows are recycled: a new row is inflated once, and its child views are cached in a
         * ViewHolder stored as the view tag.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_item_searching, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(R.id.deviceName);
                viewHolder.connectingBar = view.findViewById(R.id.connecting);
                viewHolder.batteryImage = view.findViewById(R.id.battery);
                viewHolder.rssiImage = view.findViewById(R.id.rssi);
                viewHolder.pingButton = view.findViewById(R.id.ping);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            final String deviceAddress = device.getAddress();
            // A null or empty name shows the unknown_device string.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);

            // Battery
            if (batteryMap.containsKey(deviceAddress)) {
                viewHolder.batteryImage.setVisibility(View.VISIBLE);
                // The raw level is mapped to an enum by UnitHelper, then to a drawable by
                // MediaHelper.
                viewHolder.batteryImage.setImageResource(MediaHelper.getBatteryImageResource(UnitHelper.getBatteryEnum(batteryMap.get(deviceAddress))));
            } else {
                viewHolder.batteryImage.setVisibility(View.GONE);
            }

            // RSSI
            if (rssiMap.containsKey(deviceAddress)) {
                viewHolder.rssiImage.setVisibility(View.VISIBLE);
                // Same two-step mapping as the battery icon, from raw RSSI to enum to drawable.
                viewHolder.rssiImage.setImageResource(MediaHelper.getRssiImageResource(UnitHelper.getRssiEnum(rssiMap.get(deviceAddress).intValue())));
            } else {
                viewHolder.rssiImage.setVisibility(View.GONE);
            }

            // connecting / ping
            if (!readyMap.containsKey(deviceAddress) || !readyMap.get(deviceAddress)) {
                // we still need to connect so we see the connection process
                viewHolder.connectingBar.setVisibility(View.VISIBLE);
                // A missing entry counts as not ready, so new devices start with the progress bar.
                viewHolder.pingButton.setVisibility(View.GONE);
            } else {
                // connection finished, we can now offer to ping
                viewHolder.pingButton.setVisibility(View.VISIBLE);
                viewHolder.connectingBar.setVisibility(View.GONE);
            }

            // Set again on every bind, so a recycled row pings the device it now shows, not the
            // one it was first made for.
            viewHolder.pingButton.setOnClickListener(view1 -> {
                pingAddress(deviceAddress);
            });

            return view;
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is inflated.
     */
    static class ViewHolder {
        TextView deviceName;
        ProgressBar connectingBar;
        ImageView batteryImage;
        ImageView rssiImage;
        TextView pingButton;
    }
}
