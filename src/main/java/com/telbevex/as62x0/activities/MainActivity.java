/*
 * Drives the app's single main screen: a side drawer of menu items that swap fragments in the
 * content pane, and on wide layouts a second detail pane. It binds to the Bluetooth LE service
 * once the Bluetooth permissions are granted. On a fresh start it picks the first screen from the
 * number of paired sensors, and most sensor calls from fragments are forwarded to that service,
 * with fallback values until it is bound. Recorded files can be imported and replayed. While
 * replaying, the drawer shows only sensors that have recorded data, and the toolbar offers close,
 * share and delete. Shared state lives in the application object (record data, replay and
 * recording flags) and in default shared preferences (paired sensors and their names).
 */
package com.telbevex.as62x0.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.AS62x0Application;
import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.NavigationTarget;
import com.telbevex.as62x0.enums.SampleMode;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.enums.SensorType;
import com.telbevex.as62x0.fragments.AdvancedSettingsFragment;
import com.telbevex.as62x0.fragments.ComparisonFragment;
import com.telbevex.as62x0.fragments.DemoFragment;
import com.telbevex.as62x0.fragments.DetailFragment;
import com.telbevex.as62x0.fragments.GeneralSettingsFragment;
import com.telbevex.as62x0.fragments.PairingDetailFragment;
import com.telbevex.as62x0.fragments.PairingFragment;
import com.telbevex.as62x0.fragments.PairingSearchFragment;
import com.telbevex.as62x0.fragments.RecordsFragment;
import com.telbevex.as62x0.fragments.SchematicFragment;
import com.telbevex.as62x0.fragments.SettingsFragment;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.services.ble.BluetoothLeService;
import com.telbevex.as62x0.utils.MediaHelper;
import com.telbevex.as62x0.utils.SensorHelper;
import com.telbevex.as62x0.views.utils.ViewFactory;
import com.google.android.material.navigation.NavigationView;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragments reach the activity through the two callback interfaces, so every navigation and sensor
 * request from a fragment passes through one of the overrides below.
 */
public class MainActivity extends AppCompatActivity implements NavigationCallback,
        ControlCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Stays null until onServiceConnected delivers the binder, so each forwarding method checks it
     * before use.
     */
    private BluetoothLeService bleService;
    /**
     * Non-null exactly while a bind is in effect. bindSensorService uses it to avoid binding
     * twice, and unbindSensorService clears it after unbinding.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * Read from a boolean resource, so it can differ per device configuration. When true, the
     * orientation is locked to portrait in onCreate.
     */
    private boolean portraitOnly = true;
    /**
     * True when the activity is recreated from saved state. It stops onServiceConnected from
     * choosing a start screen, because the restored fragments are already shown.
     */
    private boolean restoreSession = false;
    /**
     * Shares the value 1 with PERMISSION_REQUEST_BLUETOOTH without conflict, because the two codes
     * come back through different callbacks: onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_BLUETOOTH = 1;
    /**
     * Stays null when the layout has no drawer, so every use is null-checked.
     */
    private ActionBarDrawerToggle toggle = null;
    /**
     * Set by the first back press at the task root and cleared again after 2000 ms, so only a
     * second press within that window exits.
     */
    private boolean backToExit = false;
    /**
     * Intent extra keys. When SHOW_DETAIL_FROM_ABOUT is true, onCreate opens the detail screen for
     * the SensorType named by DETAIL_SENSOR_TYPE and skips binding the service.
     */
    public static final String SHOW_DETAIL_FROM_ABOUT = "showDetailFromAbout";
    public static final String DETAIL_SENSOR_TYPE = "detailSensorType";
    /**
     * True when opened for a detail screen. In that mode a back press with a back stack finishes
     * the activity instead of popping.
     */
    private boolean showDetails = false;
    /**
     * Kept non-private so the Icepick companion class can read and write it. It survives
     * recreation, and after a restore it is masked by whether the application still holds a
     * record.
     */
    @State
    protected boolean isReplaying = false;

    /**
     * Scan state kept across pairing-search screens, so a recreated search fragment gets earlier
     * results and the selected device. showPairingFragment resets all three.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<>();
    private String scanSensorName;
    private String scanSensorAddress;

    /**
     * Main-looper handler used to delay stopping the service after the activity finishes.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private File[] files;

    @BindView(R.id.drawer_layout)
    protected DrawerLayout drawerLayout;
    @BindView(R.id.nav_view)
    protected NavigationView navigationView;

    @BindView(R.id.detail)
    protected FrameLayout detail;

    @BindView(R.id.content)
    protected FrameLayout content;

    @BindView(R.id.toolbar)
    protected Toolbar toolbar;

    @BindView(R.id.menuComparison)
    protected View menuComparison;

    @BindView(R.id.menuDemo1)
    protected View menuDemo1;

    @BindView(R.id.menuDemo2)
    protected View menuDemo2;

    @BindView(R.id.menuDemo3)
    protected View menuDemo3;

    @BindView(R.id.menuMyRecords)
    protected View menuMyRecords;

    @BindView(R.id.menuPairing)
    protected View menuPairing;

    @BindView(R.id.menuAlertSettings)
    protected View menuAlertSettings;

    @BindView(R.id.menuGeneralSettings)
    protected View menuGeneralSettings;

    @BindView(R.id.menuAbout)
    protected View menuAbout;

    /**
     * Keeps the three demo menu titles in step with renamed sensors. It is registered only between
     * onResume and onPause, so renames made while paused are not picked up here.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener
            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each key updates only its own slot's menu item. A removed name falls back to the
            // default demo title string.
            if (C.KEY_SENSOR_1_NAME.equals(key)) {
                String sensorName = sharedPreferences.getString(key, getResources().getString(R.string.title_demo));
                TextView name = menuDemo1.findViewById(R.id.title);
                name.setText(sensorName);
            }

            if (C.KEY_SENSOR_2_NAME.equals(key)) {
                String sensorName = sharedPreferences.getString(key, getResources().getString(R.string.title_demo));
                TextView name = menuDemo2.findViewById(R.id.title);
                name.setText(sensorName);
            }

            if (C.KEY_SENSOR_3_NAME.equals(key)) {
                String sensorName = sharedPreferences.getString(key, getResources().getString(R.string.title_demo));
                TextView name = menuDemo3.findViewById(R.id.title);
                name.setText(sensorName);
            }
        }
    };

    @SuppressWarnings("unused")
    // for debug purposes
    private void addDebugSensors() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(C.KEY_SENSOR_1_ADDRESS, "01:34:56:78:90:01")
                .putString(C.KEY_SENSOR_1_NAME, "DEBUG 1")
                .putString(C.KEY_SENSOR_2_ADDRESS, "02:34:56:78:90:01")
                .putString(C.KEY_SENSOR_2_NAME, "DEBUG 2")
                .putString(C.KEY_SENSOR_3_ADDRESS, "03:34:56:78:90:01")
                .putString(C.KEY_SENSOR_3_NAME, "DEBUG 3")
                .apply();
    }


    /**
     * Order matters: views must be bound before the toolbar and drawer are set up, and saved state
     * must be restored before the replay flag is used by updateMenuVisibility.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills every @BindView field. The drawer and detail views can be null on layouts that
        // lack them.
        ButterKnife.bind(this, this);

        setSupportActionBar(toolbar);
        restoreSession = savedInstanceState != null;

        PreferenceManager.getDefaultSharedPreferences(this);

        // Icepick restores isReplaying here as well as in onRestoreInstanceState, because
        // updateMenuVisibility below needs it before the later callback runs.
        if (savedInstanceState != null) {
            Icepick.restoreInstanceState(this, savedInstanceState);
            // A new process holds no record, so a replay restored there comes back live.
            isReplaying &= ((AS62x0Application) getApplication()).getRecordDataSource() != null;
        }

        // The resource value can differ per device configuration, so only some layouts are locked
        // to portrait.
        portraitOnly = getResources().getBoolean(R.bool.portrait_only);

        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Swaps the drawer icon for an up arrow whenever the back stack is non-empty, and back
        // again when it empties. With one DetailFragment pushed, the count is 1 and the up arrow
        // shows.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        if (toggle != null) {
                            toggle.setDrawerIndicatorEnabled(false);
                        }
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } else {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        if (toggle != null) {
                            toggle.setDrawerIndicatorEnabled(true);
                        }
                    }
                });

        if (drawerLayout != null && navigationView != null) {
            // The subclass hides the soft keyboard as soon as the drawer starts sliding, so a
            // focused text field does not keep the keyboard over the drawer.
            toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // getCurrentFocus returns null when no view has focus. The resulting
                    // NullPointerException is caught and only logged.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (NullPointerException e) {
                        Log.w(TAG, "Could not hide keyboard");
                    }

                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };

            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            // With the drawer indicator disabled (back stack non-empty), a tap on the toolbar
            // navigation icon goes through onBackPressed like the hardware back key.
            toggle.setToolbarNavigationClickListener(view -> onBackPressed());
        }

        // Sets titles and icons for every drawer item. Sensor names come from preferences, so this
        // must run after the preferences are available.
        populateMenuItems();

        // Only a warning toast is shown. Startup continues with location disabled.
        if (!isLocationEnabled(getApplicationContext())) {
            Toast.makeText(this, R.string.missing_location_setting, Toast.LENGTH_LONG).show();
        }

        showDetails = getIntent().getBooleanExtra(SHOW_DETAIL_FROM_ABOUT, false);
        // Detail mode skips the permission request and service binding entirely. Only the menu and
        // the detail fragment are set up.
        if (showDetails) {
            updateMenuVisibility();
            // valueOf needs the exact name of a SensorType constant and throws for a missing or
            // unknown extra.
            showDetailFragment(SensorType.valueOf(getIntent().getStringExtra(DETAIL_SENSOR_TYPE)));
        } else {
            // When either permission is missing, the request is made and binding waits for
            // onRequestPermissionsResult. Otherwise the service is bound at once.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "request permission from onCreate");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                        PERMISSION_REQUEST_BLUETOOTH);
            } else {
                bindSensorService();
            }

            updateMenuVisibility();
        }
    }

    /**
     * Icepick writes isReplaying into the same bundle the framework saves, through the companion
     * class.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Runs after onCreate on recreation. It repeats the restore and the replay mask from onCreate,
     * so the flag ends up the same either way.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        isReplaying &= ((AS62x0Application) getApplication()).getRecordDataSource() != null;
        // Set again here so that a service connection arriving after the restore does not navigate
        // away from the restored fragments.
        restoreSession = true;
    }

    @Override
    public boolean onNavigateUp() {
        Log.i(TAG, "navigateUp");
        return super.onNavigateUp();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.replay, menu);
        return true;
    }

    /**
     * Re-evaluated after each invalidateOptionsMenu. Close, share and delete are visible only
     * while replaying, so any change to isReplaying must be followed by that call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isReplaying) {
            menu.findItem(R.id.menu_close).setVisible(true);
            menu.findItem(R.id.menu_share).setVisible(true);
            menu.findItem(R.id.menu_delete).setVisible(true);
        } else {
            menu.findItem(R.id.menu_close).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
        }

        return true;
    }

    /**
     * Handling order: the drawer toggle gets the event first, but only while its indicator is
     * shown. Then home means back, and the three replay actions run before the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the back stack is non-empty the indicator is disabled, so the home press reaches
        // the android.R.id.home case below instead of opening the drawer.
        if (toggle != null && toggle.isDrawerIndicatorEnabled()) {
            if (toggle.onOptionsItemSelected(item)) {
                Log.i(TAG, "drawerOptionsItemSelected");
                return true;
            }
        }

        switch (item.getItemId()) {
            case android.R.id.home: {
                Log.i(TAG, "onOptionsItemSelected nav up");
                onBackPressed();
                return true;
            }
            // The three replay actions do their work and still return the superclass result. They
            // act only on the record currently held by the application object.
            case R.id.menu_close: {
                closeRecord();
                return super.onOptionsItemSelected(item);
            }
            case R.id.menu_delete: {
                deleteRecord();
                return super.onOptionsItemSelected(item);
            }
            case R.id.menu_share: {
                shareRecord();
                return super.onOptionsItemSelected(item);
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves replay mode on both the application object and this activity. It then refreshes the
     * drawer and toolbar menu and returns to the records list.
     */
    private void closeRecord() {
        AS62x0Application as62x0App = (AS62x0Application) getApplication();
        as62x0App.setReplaying(false);
        this.isReplaying = false;

        updateMenuVisibility();
        invalidateOptionsMenu();
        showMyRecordsFragment();
        // Restores the drawer titles, which importSensorTitle had replaced with the recorded
        // sensor titles, back to the names in preferences.
        populateMenuItems();
    }

    /**
     * Returns false when the system has no location service as well as when location is switched
     * off.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        if (locationManager != null) {
            enabled = LocationManagerCompat.isLocationEnabled(locationManager);
        }
        return enabled;
    }

    /**
     * Opens the demo for the lowest-numbered paired slot. With only slot 2 paired, it opens demo
     * 2. With none paired, nothing happens.
     */
    private void showDemoForFirstAvailableSensor() {
        if (SensorHelper.hasSensor(this, Sensor.SENSOR1)) {
            menuDemo1Clicked();
        } else if (SensorHelper.hasSensor(this, Sensor.SENSOR2)) {
            menuDemo2Clicked();
        } else if (SensorHelper.hasSensor(this, Sensor.SENSOR3)) {
            menuDemo3Clicked();
        }
    }

    /**
     * Shows or hides the progress view inside the toolbar. The toolbar layout must contain
     * connecting_progress, or findViewById returns null.
     */
    @Override
    public void showScanProgress(boolean enabled) {
        if (enabled) {
            if (toolbar != null) {
                View toolbarProgress = toolbar.findViewById(R.id.connecting_progress);
                toolbarProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (toolbar != null) {
                View toolbarProgress = toolbar.findViewById(R.id.connecting_progress);
                toolbarProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from onCreate and from the permission result. Because the connection is created only
     * when the field is null, a second call while bound only logs a warning.
     */
    private void bindSensorService() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i(TAG, "onServiceConnected " + name.flattenToString());
                    bleService = ((BluetoothLeService.LocalBinder) service).getService();
                    if (isBleEnabled()) {
                        initializeBleService();
                    } else {
                        askToEnableBle();
                    }

                    // Picks the start screen only on a fresh start and not while finishing. With 2
                    // or 3 paired sensors it opens the comparison, with 1 it opens that sensor's
                    // demo, and with 0 it opens pairing.
                    if (!restoreSession && !isFinishing()) {
                        int sensorCount = SensorHelper.getSensorCount(MainActivity.this);
                        if (sensorCount > 1) {
                            Log.i(TAG, "show Comparison");
                            menuComparisonClicked();
                        } else if (sensorCount > 0) {
                            Log.i(TAG, "show Demo");
                            showDemoForFirstAvailableSensor();
                        } else {
                            Log.i(TAG, "show Pairing");
                            menuPairingClicked();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.i(TAG, "onServiceDisconnected " + name.flattenToShortString());
                }
            };

            // BIND_AUTO_CREATE creates the service if needed. The connection callbacks arrive
            // later on the main thread, so bleService is still null right after this call.
            bindService(new Intent(this, BluetoothLeService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.w(TAG, "service connection is not null, don't bind");
        }
    }

    /**
     * Does nothing until the service is delivered. If initialize fails, no start request is sent
     * and no sensor is connected.
     */
    private void initializeBleService() {
        if (bleService != null) {
            if (bleService.initialize()) {
                Log.i(TAG, "ble service initialized, start sticky service");
                Intent intent = new Intent(this, BluetoothLeService.class);
                // Starting the service in addition to binding it keeps it alive after the activity
                // unbinds. unbindSensorService stops it explicitly when the activity finishes
                // without recording.
                startService(intent);

                // Each slot is connected only if an address is stored for it, with the protocol of
                // the product id stored when it was paired.
                connectSensorIfExists(Sensor.SENSOR1);
                connectSensorIfExists(Sensor.SENSOR2);
                connectSensorIfExists(Sensor.SENSOR3);
            } else {
                Log.e(TAG, "could not initialize ble service");
            }
        }
    }

    /**
     * Returns false when there is no Bluetooth manager or adapter, which asks the user to enable
     * Bluetooth even on hardware that has none.
     */
    private boolean isBleEnabled() {
        boolean bleEnabled = false;
        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bm != null) {
            BluetoothAdapter ba = bm.getAdapter();
            if (ba != null) {
                bleEnabled = ba.isEnabled();
            }
        }
        return bleEnabled;
    }

    private void askToEnableBle() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * The result code is not inspected. The adapter state is queried directly after the enable
     * dialog closes, and nothing happens if the service has not been delivered yet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (bleService != null) {
                Log.i(TAG, "onActivityResult enable ble");
                if (isBleEnabled()) {
                    initializeBleService();
                } else {
                    Toast.makeText(this, R.string.ble_not_enabled, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null address means no sensor is paired in that slot. The product id selects the protocol
     * as in pairSensor.
     */
    private void connectSensorIfExists(Sensor sensor) {
        String address = SensorHelper.getDeviceAddress(this, sensor);
        if (address != null) {
            String productId = PreferenceManager.getDefaultSharedPreferences(this).getString(new String[]{
                    C.KEY_SENSOR_1_BL_NAME, C.KEY_SENSOR_2_BL_NAME, C.KEY_SENSOR_3_BL_NAME}[sensor.ordinal()], "");
            // The preference array is indexed by the enum ordinal, so its order must match the
            // declaration order of Sensor. For example, SENSOR2 at ordinal 1 reads
            // KEY_SENSOR_2_BL_NAME. A missing product id defaults to an empty string, which
            // matches neither pattern, so the old protocol is chosen.
            connectSensor(address, sensor, isNewProtocol(productId));
        }
    }

    /**
     * Product ids containing AS621 or AS622 select the new protocol.
     */
    private static boolean isNewProtocol(String productId) {
        return productId.contains("AS621") || productId.contains("AS622");
    }

    /**
     * Boolean rather than boolean, so the address-only overload can pass null. Calls made before
     * the service is bound are dropped with a warning.
     */
    private void connectSensor(String address, Sensor sensor, Boolean newProtocol) {
        if (bleService != null) {
            bleService.connect(address, sensor, newProtocol);
        } else {
            Log.w(TAG, "trying to connect " + sensor + " but ble service is null");
        }
    }

    private void disconnectSensor(Sensor sensor) {
        if (bleService != null) {
            bleService.disconnect(sensor);
        } else {
            Log.w(TAG, "trying to disconnect " + sensor + " but ble service is null");
        }
    }

    @Override
    public void disconnectUnusedSensors() {
        if (bleService != null) {
            bleService.disconnectUnusedSensors();
        } else {
            Log.w(TAG, "trying to disconnect unpaired but ble service is null");
        }
    }

    /**
     * The application flag is set before the service call. bleService is used without a null
     * check, so this must only be called while bound.
     */
    @Override
    public void setRecord(boolean record, Sensor sensor) {
        AS62x0Application as62x0App = (AS62x0Application) getApplication();
        as62x0App.setRecording(record);

        bleService.setRecord(record, sensor);
    }

    /**
     * An empty record only shows a toast and writes no file, but the records menu item is made
     * visible in both cases.
     */
    @Override
    public void saveRecord(final TemperatureDataSource recordDataSource,
                           final List<String[]> sensorStates) {
        if (recordDataSource.dataFromSensor() == null) {
            Toast.makeText(this, R.string.error_record_empty, Toast.LENGTH_LONG).show();
        } else {
            MediaHelper.writeTemperatures(this, recordDataSource, sensorStates);
        }
        menuMyRecords.setVisibility(View.VISIBLE);
    }

    /**
     * Loads a stored record into the application object and marks it as replaying there. The
     * activity's own isReplaying flag stays unchanged until showRecord sets it.
     */
    @Override
    public void importRecord(String fileName) {
        TemperatureDataSource recordDataSource =
                MediaHelper.readTemperatures(getApplicationContext(), fileName);
        AS62x0Application as62x0App = (AS62x0Application) getApplication();
        as62x0App.setRecordFile(fileName);
        as62x0App.setRecordDataSource(recordDataSource);
        as62x0App.setReplaying(true);
        importSensorTitle(fileName);
    }

    /**
     * Stores the file's title map on the application object and relabels the three demo menu items
     * with the titles read for sensors 1, 2 and 3.
     */
    @Override
    public void importSensorTitle(String fileName){
        HashMap<Integer, String> recordTitles =
                MediaHelper.readSensorTitles(getApplicationContext(), fileName);
        AS62x0Application as62x0App = (AS62x0Application) getApplication();
        as62x0App.setSensorTitles(recordTitles);
        
        String sensor1Title = MediaHelper.readSensorTitle(getApplicationContext(), fileName, 1);
        String sensor2Title = MediaHelper.readSensorTitle(getApplicationContext(), fileName, 2);
        String sensor3Title = MediaHelper.readSensorTitle(getApplicationContext(), fileName, 3);
        ViewFactory.populateRecordMenuItem(menuDemo1, sensor1Title, R.drawable.ic_menu_demo1);
        ViewFactory.populateRecordMenuItem(menuDemo2, sensor2Title, R.drawable.ic_menu_demo2);
        ViewFactory.populateRecordMenuItem(menuDemo3, sensor3Title, R.drawable.ic_menu_demo3);
    }

    /**
     * The file is located by the record name held on the application object, inside the media
     * storage folder. The provider authority must match a FileProvider declared for the app, or
     * getUriForFile throws.
     */
    public void shareRecord () {
        AS62x0Application as62x0App = (AS62x0Application) getApplication();
        File folder = MediaHelper.getStorageFolder(getApplicationContext());
        File file = new File(folder, as62x0App.getRecordFile());

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("message/rfc822");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "AS62x0 Record");
        Uri uri = FileProvider.getUriForFile(this, "com.telbevex.as62x0.provider", file);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // When no app can handle the share intent, a toast is shown instead of crashing.
        try {
            startActivity(Intent.createChooser(sharingIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The record name is captured when the dialog is built, so the file deleted on confirm is the
     * one open at that moment.
     */
    public void deleteRecord() {
        final AS62x0Application as62x0App = (AS62x0Application) getApplication();
        String recordFile = as62x0App.getRecordFile();

        new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle)
                .setTitle(this.getText(R.string.record_delete_title))
                .setMessage(this.getText(R.string.record_delete_text))
                .setIcon(R.drawable.ic_alert_grey600_36dp)
                .setPositiveButton(R.string.button_delete,
                        (dialog, which) -> {
                            MediaHelper.deleteRecord(getApplicationContext(), recordFile);
                            closeRecord();
                            // When records remain, the records list is shown. Otherwise the menu
                            // entry is hidden and the screen follows the live connections. With
                            // sensors 1 and 3 connected, it shows the comparison. With only sensor
                            // 2 connected, it shows demo 2. With none connected, it shows pairing.
                            if (MediaHelper.numberofRecords(getApplicationContext()) > 0) {
                                showMyRecordsFragment();
                            } else {
                                menuMyRecords.setVisibility(View.GONE);
                                if (isSensorConnected(Sensor.SENSOR1)) {
                                    if (isSensorConnected(Sensor.SENSOR2) ||
                                            isSensorConnected(Sensor.SENSOR3))
                                        showComparisonFragment();
                                    else
                                        showDemoFragment(Sensor.SENSOR1);
                                } else if (isSensorConnected(Sensor.SENSOR2)) {
                                    if (isSensorConnected(Sensor.SENSOR1) ||
                                            isSensorConnected(Sensor.SENSOR3))
                                        showComparisonFragment();
                                    else
                                        showDemoFragment(Sensor.SENSOR2);
                                } else if (isSensorConnected(Sensor.SENSOR3)) {
                                    if (isSensorConnected(Sensor.SENSOR1) ||
                                            isSensorConnected(Sensor.SENSOR2))
                                        showComparisonFragment();
                                    else
                                        showDemoFragment(Sensor.SENSOR3);
                                } else {
                                    showPairingFragment();
                                }
                            }
                        }
                ).setNegativeButton(android.R.string.cancel, null).show();
    }


    /**
     * Called from onDestroy. The service is unbound in every case, but it is stopped and alarms
     * are turned off only when the activity is really finishing and no recording is running.
     */
    private void unbindSensorService() {
        if (serviceConnection != null) {
            Log.i(TAG, "unbindSensorService");
            // Alarms stay enabled while recording, or when the activity is only being recreated
            // rather than finishing. A service not delivered yet has no alarms to switch off.
            if (bleService != null && !isRecording() && this.isFinishing()) {
                bleService.setAlarmEnabled(Sensor.SENSOR1, false);
                bleService.setAlarmEnabled(Sensor.SENSOR2, false);
                bleService.setAlarmEnabled(Sensor.SENSOR3, false);
            }

            // The connection is cleared after unbinding, so a later bindSensorService call would
            // bind again.
            unbindService(serviceConnection);
            serviceConnection = null;

            if (!isRecording() && this.isFinishing()) {
                Log.i(TAG, "stop sticky service");
                // The stop is posted 2000 ms after the unbind on the main-looper handler. After
                // stopping, the live temperature data held by the application object is cleared.
                handler.postDelayed(() -> {
                    Intent intent = new Intent(this, BluetoothLeService.class);
                    stopService(intent);

                    Log.i(TAG, "clear temperature data source");
                    ((AS62x0Application) getApplication()).getDataSource().clearData();
                }, 2000);
            }
        }
    }

    /**
     * Address-only connect from the pairing flow. It passes null for both the slot and the
     * protocol flag.
     */
    @Override
    public void connectSensor(String address) {
        connectSensor(address, null, null);
    }

    /**
     * Saves the pairing first, so the menu and later reconnects see it. It then connects with the
     * protocol chosen from the product id and resets navigation to a fresh pairing screen.
     */
    @Override
    public void pairSensor(Sensor sensor, String sensorAddress, String sensorName,
                           String productId) {
        SensorHelper.saveSensor(this, sensor, sensorAddress, sensorName, productId);
        connectSensor(sensorAddress, sensor, isNewProtocol(productId));
        clearFragmentBackStack();
        showPairingFragment();

        updateMenuVisibility();
    }

    /**
     * The preference entry is removed before disconnecting, and the menu is rebuilt afterwards so
     * the slot's demo item disappears.
     */
    @Override
    public void unpairSensor(Sensor sensor) {
        SensorHelper.removeSensor(this, sensor);
        disconnectSensor(sensor);
        showPairingFragment();

        updateMenuVisibility();
    }

    /**
     * Added to the back stack, so the toolbar switches to the up arrow. In detail mode, a back
     * press then finishes the activity.
     */
    @Override
    public void showDetailFragment(SensorType sensorType) {
        setToolbarColor(null);
        Fragment fragment = DetailFragment.newInstance(sensorType);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment,
                "DetailFragment").addToBackStack("DetailFragment").commit();
    }

    /**
     * Any denied Bluetooth permission shows a toast and finishes the activity without binding. If
     * grantResults is empty, the loop runs zero times and the service is bound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_BLUETOOTH: {
                boolean bindService = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (permissions[i].equals(Manifest.permission.BLUETOOTH) ||
                            permissions[i].equals(Manifest.permission.BLUETOOTH_ADMIN)) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(this, R.string.ble_permission_denied,
                                    Toast.LENGTH_LONG).show();
                            finish();
                            bindService = false;
                        }
                    }

                }

                if (bindService) {
                    bindSensorService();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * The permission request is repeated on every resume while a permission is missing. The
     * preference listener is registered here and removed in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "request permission from onResume");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                    PERMISSION_REQUEST_BLUETOOTH);
        }

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Opens an external web page in whatever app handles ACTION_VIEW. There is no fallback if none
     * is installed.
     */
    public void orderSensor(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/as621x-demo-kit"));
        startActivity(intent);
    }

    /**
     * When the pairing fragment is present and periodic RSSI reads are requested, the sensor is
     * first saved through that fragment. The details dialog is then shown, told whether a detail
     * pane exists.
     */
    @Override
    public void showPairingDetails(Sensor sensor, String sensorAddress, String sensorName,
                                   String productId, boolean readRssiPeriodically) {
        PairingFragment pairingFragment = (PairingFragment) getSupportFragmentManager().
                findFragmentByTag("PairingFragment");
        if (pairingFragment != null && readRssiPeriodically) {
            Log.i(TAG, "PairingFragment exists, save sensor");
            pairingFragment.saveSensor(sensor, sensorAddress, sensorName, productId);
        }

        PairingDetailFragment.newInstance(sensor, detail != null, sensorAddress,
                sensorName, productId)
                .show(getSupportFragmentManager(), "PairingDetailFragment");
    }

    @Override
    public void navigateTo(NavigationTarget target, Sensor sensor) {
        // The back stack is emptied first, so each target starts from the root screen. Only alert
        // settings and schematic then push a new entry.
        clearFragmentBackStack();
        switch (target) {
            case DEMO:
                if (sensor != null) {
                    // SENSOR3 is the last case and falls out of the switch, so no break is needed.
                    switch (sensor) {
                        case SENSOR1:
                            menuDemo1Clicked();
                            break;
                        case SENSOR2:
                            menuDemo2Clicked();
                            break;
                        case SENSOR3:
                            menuDemo3Clicked();
                    }
                } else {
                    Log.w(TAG, "navigateTo called for demo fragment, but sensor is null");
                }
                break;
            case COMPARISON:
                menuComparisonClicked();
                break;
            case ALERT_SETTINGS:
                setToolbarColor(null);
                Fragment fragment = SettingsFragment.newInstance(detail != null);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment,
                        "Settings").addToBackStack("Settings").commit();

                break;
            // A null sensor skips the schematic without any log.
            case SCHEMATIC:
                if (sensor != null) {
                    Fragment schematicFragment = SchematicFragment.newInstance(sensor);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, schematicFragment,
                            "SchematicFragment").addToBackStack("SchematicFragment").commit();
                }
                break;
        }
    }

    /**
     * A sensor colors only the toolbar. Null, or any other value, resets the toolbar to the
     * default blue and also sets the dark status bar color.
     */
    public void setToolbarColor(Sensor sensor) {
        if (sensor == Sensor.SENSOR1) {
            toolbar.setBackgroundResource(R.color.colorSensor1);
        } else if (sensor == Sensor.SENSOR2) {
            toolbar.setBackgroundResource(R.color.colorSensor2);
        } else if (sensor == Sensor.SENSOR3) {
            toolbar.setBackgroundResource(R.color.colorSensor3);
        } else {
            toolbar.setBackgroundResource(R.color.colorAmsBlue);
            setStatusBarColor(ContextCompat.getColor(this, R.color.colorAmsDarkBlue));
        }
    }

    /**
     * Needs a record data source set earlier on the application object, usually by importRecord.
     * The replay flag is set even if the record turns out to hold no data.
     */
    @Override
    public void showRecord() {
        AS62x0Application as62x0App = (AS62x0Application) getApplication();
        TemperatureDataSource recordDataSource = as62x0App.getRecordDataSource();

        isReplaying = true;
        updateMenuVisibility();
        invalidateOptionsMenu();
        // Multiple sensors open the comparison, a single sensor opens its demo with its color, and
        // no data only shows a toast.
        if (recordDataSource.hasMultipleSensorData()) {
            showComparisonFragment();
        } else if (recordDataSource.dataFromSensor() != null) {
            showDemoFragment(recordDataSource.dataFromSensor());
        } else {
            Toast.makeText(this, R.string.error_no_recorded_data, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isReplaying() {
        return isReplaying;
    }

    /**
     * Same as the two-argument form with no sensor, so the DEMO and SCHEMATIC targets do nothing
     * through this overload.
     */
    @Override
    public void navigateTo(NavigationTarget target) {
        navigateTo(target, null);
    }

    @Override
    public void showPairingSearch(Sensor sensor) {
        setToolbarColor(null);
        // The presence of the detail view marks the wide layout. There the fragment replaces the
        // detail pane without a back stack entry. On phones it replaces the content and can be
        // popped.
        boolean landscape = detail != null;
        Fragment fragment = PairingSearchFragment.newInstance(sensor, landscape, scanResults,
                scanSensorAddress, scanSensorName);
        if (landscape) {
            getSupportFragmentManager().beginTransaction().replace(R.id.detail, fragment,
                    "PairingSearchFragment").commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment,
                    "PairingSearchFragment").addToBackStack("PairingSearchFragment").commit();
        }
    }

    /**
     * Uses the same pane choice as showPairingSearch: the detail pane without back stack on wide
     * layouts, and the content pane with a back stack entry otherwise.
     */
    @Override
    public void showAdvancedSettings() {
        setToolbarColor(null);
        boolean landscape = detail != null;
        Fragment fragment = AdvancedSettingsFragment.newInstance(landscape);
        if (landscape) {
            getSupportFragmentManager().beginTransaction().replace(R.id.detail, fragment,
                    "Advanced Alert").commit();
        } else {
            getSupportFragmentManager().
                    beginTransaction().replace(R.id.content, fragment,
                    "Advanced Alert")
                    .addToBackStack("Advanced Alert").commit();
        }
    }

    /**
     * Pops every entry synchronously, so fragment transactions committed right after it build on
     * the root screen.
     */
    private void clearFragmentBackStack() {
        getSupportFragmentManager().popBackStackImmediate(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Not added to the back stack, so the hamburger is shown again. The scan state is reset so a
     * new search starts empty.
     */
    private void showPairingFragment() {
        showHamburger();
        setToolbarColor(null);
        scanResults = new ArrayList<ScanResult>();
        scanSensorName = null;
        scanSensorAddress = null;

        Fragment fragment = PairingFragment.newInstance(detail != null);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "PairingFragment")
                .commit();
        selectMenuItem(R.id.menuPairing);
    }

    /**
     * One result is kept per device: later results of a stored device, which differ in time and
     * signal, are not added again.
     */
    @Override
    public void addScanResult(ScanResult scanResult) {
        // BluetoothDevice equality is based on the device address, so a device counts once
        // whatever its signal or timestamp. Each check scans the whole list.
        if (scanResults.stream().noneMatch(result -> result.getDevice().equals(scanResult.getDevice()))) {
            scanResults.add(scanResult);
        }
    }

    /**
     * Kept so that the next showPairingSearch call passes the chosen device to the new fragment.
     */
    @Override
    public void selectScannedSensor(String sensorAddress, String sensorName) {
        scanSensorName = sensorName;
        scanSensorAddress = sensorAddress;
    }

    @Override
    public void clearSelectedScannedSensor() {
        scanSensorName = null;
        scanSensorAddress = null;
    }

    /**
     * False while the service is not bound, which lets unbindSensorService stop the service.
     */
    private boolean isRecording() {
        if (bleService != null) {
            return bleService.isRecording();
        }
        return false;
    }

    /**
     * Pops one back stack entry asynchronously.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Log.i(TAG, "onSupportNavigateUp");
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Unbinding runs before super.onDestroy, while isFinishing still reports whether the activity
     * is leaving or only being recreated.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy before unbindSensorService");
        unbindSensorService();
        Log.i(TAG, "onDestroy after unbindSensorService");
        super.onDestroy();
    }

    /**
     * Each drawer click handler follows one pattern: clear every highlight, highlight the clicked
     * item, show its screen, then close the drawer.
     */
    @OnClick(R.id.menuComparison)
    protected void menuComparisonClicked() {
        showComparisonFragment();
        resetActivemenuItem();
        menuComparison.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuComparison.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        selectMenuItem(R.id.menuComparison);
    }

    /**
     * Replaces the content without a back stack entry, so the drawer indicator returns. The status
     * bar is reset through the null toolbar color.
     */
    private void showComparisonFragment() {
        showHamburger();
        setToolbarColor(null);
        Fragment fragment = ComparisonFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "ComparisonFragment")
                .commit();
    }

    @OnClick(R.id.menuDemo1)
    protected void menuDemo1Clicked() {
        resetActivemenuItem();
        menuDemo1.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuDemo1.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        showDemoFragment(Sensor.SENSOR1);
        selectMenuItem(R.id.menuDemo1);
    }

    @OnClick(R.id.menuDemo2)
    protected void menuDemo2Clicked() {
        resetActivemenuItem();
        menuDemo2.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuDemo2.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        showDemoFragment(Sensor.SENSOR2);
        selectMenuItem(R.id.menuDemo2);
    }

    @OnClick(R.id.menuDemo3)
    protected void menuDemo3Clicked() {
        resetActivemenuItem();
        menuDemo3.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuDemo3.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        showDemoFragment(Sensor.SENSOR3);
        selectMenuItem(R.id.menuDemo3);
    }

    /**
     * Forces the drawer icon back, because replace commits without a back stack do not change the
     * entry count, so the back stack listener may not fire.
     */
    private void showHamburger() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (toggle != null) {
            toggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * The sensor picks the toolbar color. The status bar keeps whatever color was set last.
     */
    private void showDemoFragment(Sensor sensor) {
        setToolbarColor(sensor);
        showHamburger();
        Fragment fragment = DemoFragment.newInstance(sensor);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment,
                "DemoFragment").commit();
    }

    @OnClick(R.id.menuMyRecords)
    protected void menuMyRecordsClicked() {
        resetActivemenuItem();
        menuMyRecords.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuMyRecords.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        showMyRecordsFragment();
        selectMenuItem(R.id.menuMyRecords);
    }

    /**
     * Shows the records list without a back stack entry and without touching the drawer indicator.
     */
    private void showMyRecordsFragment() {
        setToolbarColor(null);
        Fragment fragment = RecordsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment,
                "Records").commit();
    }

    @OnClick(R.id.menuPairing)
    protected void menuPairingClicked() {
        resetActivemenuItem();
        menuPairing.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuPairing.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        // showPairingFragment already closes the drawer, so this handler does not call
        // selectMenuItem itself.
        showPairingFragment();
    }

    @OnClick(R.id.menuAlertSettings)
    protected void menuAlertSettingsClicked() {
        resetActivemenuItem();
        menuAlertSettings.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuAlertSettings.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        showAlertSettingsFragment();
        selectMenuItem(R.id.menuAlertSettings);
    }

    /**
     * Same settings fragment as the ALERT_SETTINGS target of navigateTo, but without a back stack
     * entry.
     */
    private void showAlertSettingsFragment() {
        showHamburger();
        setToolbarColor(null);
        Fragment fragment = SettingsFragment.newInstance(detail != null);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "Settings")
                .commit();

    }

    @OnClick(R.id.menuGeneralSettings)
    protected void menuGeneralSettingsClicked() {
        resetActivemenuItem();
        menuGeneralSettings.setBackgroundColor(getApplicationContext().getColor(R.color.colorSideMenuSelectedBg));
        TextView title = menuGeneralSettings.findViewById(R.id.title);
        title.setTextColor(getApplicationContext().getColor(R.color.colorWhite));
        showGeneralSettingsFragment();
        selectMenuItem(R.id.menuGeneralSettings);
    }

    private void showGeneralSettingsFragment() {
        showHamburger();
        setToolbarColor(null);
        Fragment fragment = GeneralSettingsFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "General Settings")
                .commit();
    }


    /**
     * Starts a separate activity and closes the drawer. Drawer highlights are left as they were.
     */
    @OnClick(R.id.menuAbout)
    protected void menuAboutClicked() {
        showAbout();
        selectMenuItem(R.id.menuAbout);
    }

    private void showAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }


    /**
     * Priority: an open drawer closes first. A non-empty back stack pops, or finishes in detail
     * mode. At the task root, exiting needs two presses.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (showDetails) {
                    showDetails = false;
                    finish();
                } else {
                    super.onBackPressed();
                }
            } else {
                if (isTaskRoot()) {
                    // Example: the first press sets backToExit and posts its reset 2000 ms later.
                    // A second press within that time wipes the preferences and finishes.
                    if (backToExit) {
                        // remove all preferences (including pairing info) on close
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit()
                                .clear()
                                .apply();
                        finish();
                        super.onBackPressed();

                    } else {
                        backToExit = true;
                        Toast.makeText(this, R.string.label_press_to_exit, Toast.LENGTH_SHORT).
                                show();

                        // A new handler is made here, but it posts to the same main looper as the
                        // handler field.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> backToExit = false, 2000);
                    }
                }
            }
        }
    }


    /**
     * Resets background and title color for every drawer item. For the about item, only the
     * background is reset.
     */
    private void resetActivemenuItem() {
        menuComparison.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView comparisonTitle = menuComparison.findViewById(R.id.title);
        comparisonTitle.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuDemo1.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView demo1Title = menuDemo1.findViewById(R.id.title);
        demo1Title.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuDemo2.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView demo2Title = menuDemo2.findViewById(R.id.title);
        demo2Title.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuDemo3.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView demo3Title = menuDemo3.findViewById(R.id.title);
        demo3Title.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuMyRecords.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView myRecordsTitle = menuMyRecords.findViewById(R.id.title);
        myRecordsTitle.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuPairing.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView pairingTitle = menuPairing.findViewById(R.id.title);
        pairingTitle.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuAlertSettings.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView alertSettingsTitle = menuAlertSettings.findViewById(R.id.title);
        alertSettingsTitle.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuGeneralSettings.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));
        TextView generalSettingsTitle = menuGeneralSettings.findViewById(R.id.title);
        generalSettingsTitle.setTextColor(getApplicationContext().getColor(R.color.colorAmsDark));

        menuAbout.setBackgroundColor(getApplicationContext().getColor(R.color.colorWhiteGrey));


    }

    /**
     * The argument is not read. The only effect is closing the drawer.
     */
    private void selectMenuItem(int menuItem) {
        safeCloseDrawer();
    }

    /**
     * The read and ping forwards below return the unavailable constants, null or nothing while the
     * service is not bound, so fragments must handle those values.
     */
    @Override
    public int readBatteryStatus(Sensor sensor) {
        if (bleService != null) {
            return bleService.readBatteryStatus(sensor);
        }
        return C.BLE_BATTERY_UNAVAILABLE;
    }

    @Override
    public int readBatteryStatus(String deviceAddress) {
        if (bleService != null) {
            return bleService.readBatteryStatus(deviceAddress);
        }
        return C.BLE_BATTERY_UNAVAILABLE;
    }

    @Override
    public void pingSensor(String deviceAddress) {
        if (bleService != null) {
            bleService.pingSensor(deviceAddress);
        }
    }

    @Override
    public void pingSensor(Sensor sensor) {
        if (bleService != null) {
            bleService.pingSensor(sensor);
        }
    }

    @Override
    public int readRssiStatus(Sensor sensor) {
        if (bleService != null) {
            return bleService.readRssiStatus(sensor);
        }
        return C.BLE_RSSI_UNAVAILABLE;
    }

    @Override
    public int readRssiStatus(String deviceAddress) {
        if (bleService != null) {
            return bleService.readRssiStatus(deviceAddress);
        }
        return C.BLE_RSSI_UNAVAILABLE;
    }

    @Override
    public void readSingleSample(Sensor sensor) {
        if (bleService != null) {
            bleService.readSingleSample(sensor);
        }
    }

    @Override
    public void setSampleMode(Sensor sensor, SampleMode sampleMode) {
        if (bleService != null) {
            bleService.setSampleMode(sensor, sampleMode);
        }
    }

    @Override
    public SampleMode getSampleMode(Sensor sensor) {
        if (bleService != null) {
            return bleService.getSampleMode(sensor);
        }
        return null;
    }

    /**
     * False until bound, which deleteRecord treats the same as no sensors connected.
     */
    @Override
    public boolean isSensorConnected(Sensor sensor) {
        if (bleService != null) {
            return bleService.isSensorConnected(sensor);
        }
        return false;
    }

    /**
     * Only layouts with a detail pane are affected. Any fragment in that pane is removed first,
     * whether the pane is shown or hidden.
     */
    @Override
    public void setContentDetailMode(boolean visible) {
        if (detail != null) {
            Log.i(TAG, "setContentDetailMode: " + visible);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail);
            if (fragment != null) {
                Log.i(TAG, "remove detail fragment with tag " + fragment.getTag());
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            if (visible) {
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "no contentDetailMode for phones");
        }
    }


    /**
     * Hides every item and then reveals only what the current mode allows, so the result never
     * depends on the previous visibility.
     */
    private void updateMenuVisibility() {
        // hide all
        menuComparison.setVisibility(View.GONE);
        menuDemo1.setVisibility(View.GONE);
        menuDemo2.setVisibility(View.GONE);
        menuDemo3.setVisibility(View.GONE);
        menuAlertSettings.setVisibility(View.GONE);
        menuMyRecords.setVisibility(View.GONE);
        menuPairing.setVisibility(View.GONE);
        menuGeneralSettings.setVisibility(View.GONE);
        menuAbout.setVisibility(View.GONE);

        // Replay shows only the demo items whose recorded list is non-empty, plus the comparison
        // when at least two are. With data for sensors 1 and 3, the count is 2, so the comparison
        // is shown. Pairing, settings and about stay hidden.
        if (isReplaying()) {
            AS62x0Application as62x0Application = (AS62x0Application) getApplication();
            TemperatureDataSource recordDataSource = as62x0Application.getRecordDataSource();
            int count = 0;
            if (recordDataSource.getDataList(Sensor.SENSOR1).size() > 0) {
                menuDemo1.setVisibility(View.VISIBLE);
                count += 1;
            }
            if (recordDataSource.getDataList(Sensor.SENSOR2).size() > 0) {
                menuDemo2.setVisibility(View.VISIBLE);
                count += 1;
            }
            if (recordDataSource.getDataList(Sensor.SENSOR3).size() > 0) {
                menuDemo3.setVisibility(View.VISIBLE);
                count += 1;
            }
            if (count > 1) {
                menuComparison.setVisibility(View.VISIBLE);
            }
        } else {
            // Live mode shows pairing, general settings and about always. Alert settings and the
            // demo items appear once a sensor is paired, and the comparison appears once there are
            // two.
            int sensorCount = SensorHelper.getSensorCount(this);
            if (sensorCount > 0) {
                if (sensorCount > 1) {
                    menuComparison.setVisibility(View.VISIBLE);
                }
                if (SensorHelper.hasSensor(this, Sensor.SENSOR1)) {
                    menuDemo1.setVisibility(View.VISIBLE);
                }

                if (SensorHelper.hasSensor(this, Sensor.SENSOR2)) {
                    menuDemo2.setVisibility(View.VISIBLE);
                }

                if (SensorHelper.hasSensor(this, Sensor.SENSOR3)) {
                    menuDemo3.setVisibility(View.VISIBLE);
                }

                menuAlertSettings.setVisibility(View.VISIBLE);
            }

            menuPairing.setVisibility(View.VISIBLE);
            menuGeneralSettings.setVisibility(View.VISIBLE);
            menuAbout.setVisibility(View.VISIBLE);
        }

        // The records entry is hidden during replay even when record files exist.
        if (MediaHelper.hasRecords(this) && !isReplaying()) {
            menuMyRecords.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Titles are the same on both layouts. Only the icon set differs, chosen by whether a detail
     * pane exists. Sensor names fall back to the default demo title.
     */
    private void populateMenuItems() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (detail == null) {
            ViewFactory.populateMenuItem(menuComparison,
                    R.string.title_comparison,
                    R.drawable.ic_menu_comparison);
            ViewFactory.populateMenuItem(menuDemo1,
                    sharedPref.getString(C.KEY_SENSOR_1_NAME, getResources().getString(R.string.title_demo)),
                    R.drawable.ic_menu_demo1);
            ViewFactory.populateMenuItem(menuDemo2,
                    sharedPref.getString(C.KEY_SENSOR_2_NAME, getResources().getString(R.string.title_demo)),
                    R.drawable.ic_menu_demo2);
            ViewFactory.populateMenuItem(menuDemo3,
                    sharedPref.getString(C.KEY_SENSOR_3_NAME, getResources().getString(R.string.title_demo)),
                    R.drawable.ic_menu_demo3);
            ViewFactory.populateMenuItem(menuMyRecords,
                    R.string.title_records,
                    R.drawable.ic_menu_records);
            ViewFactory.populateMenuItem(menuPairing,
                    R.string.title_pairing,
                    R.drawable.ic_menu_pairing);
            ViewFactory.populateMenuItem(menuAlertSettings,
                    R.string.title_alert_settings,
                    R.drawable.ic_menu_alert_settings);
            ViewFactory.populateMenuItem(menuGeneralSettings,
                    R.string.title_general_settings,
                    R.drawable.ic_menu_general_settings);
            ViewFactory.populateMenuItem(menuAbout,
                    R.string.title_about,
                    R.drawable.ic_menu_about);
        } else {
            ViewFactory.populateMenuItem(menuComparison,
                    R.string.title_comparison,
                    R.drawable.ic_menu_tablet_comparison);
            ViewFactory.populateMenuItem(menuDemo1,
                    sharedPref.getString(C.KEY_SENSOR_1_NAME, getResources().getString(R.string.title_demo)),
                    R.drawable.ic_menu_tablet_demo1);
            ViewFactory.populateMenuItem(menuDemo2,
                    sharedPref.getString(C.KEY_SENSOR_2_NAME, getResources().getString(R.string.title_demo)),
                    R.drawable.ic_menu_tablet_demo2);
            ViewFactory.populateMenuItem(menuDemo3,
                    sharedPref.getString(C.KEY_SENSOR_3_NAME, getResources().getString(R.string.title_demo)),
                    R.drawable.ic_menu_tablet_demo3);

            ViewFactory.populateMenuItem(menuMyRecords,
                    R.string.title_records,
                    R.drawable.ic_menu_tablet_records);
            ViewFactory.populateMenuItem(menuPairing,
                    R.string.title_pairing,
                    R.drawable.ic_menu_tablet_pairing);
            ViewFactory.populateMenuItem(menuAlertSettings,
                    R.string.title_alert_settings,
                    R.drawable.ic_menu_tablet_alert_settings);
            ViewFactory.populateMenuItem(menuGeneralSettings,
                    R.string.title_general_settings,
                    R.drawable.ic_menu_tablet_general_settings);
            ViewFactory.populateMenuItem(menuAbout,
                    R.string.title_about,
                    R.drawable.ic_menu_tablet_about);
        }
    }


    /**
     * Tolerates layouts without a drawer and does nothing when the drawer is already closed.
     */
    private void safeCloseDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void setStatusBarColor(int color) {
        Window window = getWindow();
        Log.i(TAG, "SetStatusBarColor");
        window.setStatusBarColor(color);
    }

    public Sensor getSensor(String address) {
        return bleService.getSensor(address);
    }
}
