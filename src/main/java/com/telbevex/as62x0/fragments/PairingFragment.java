/*
 * Shows three sensor slots and lets the user pick one, either to see a paired sensor's details or
 * to search for a sensor to put in an empty slot. The host activity must implement
 * NavigationCallback and ControlCallback; onAttach casts it to both, and later steps use them to
 * open screens, clear the scanned selection and ping sensors. updateSensorViews reads the stored
 * addresses and names for each slot, then fills, clears and enables the rows. It also records in
 * hasSensors which slots are filled, and startMeasurement reads that to choose a single-sensor
 * demo or a comparison. While resumed, every preference change reruns updateSensorViews. The
 * fields sensor, sensorAddress, sensorName and sensorBlname remember the chosen slot; saveSensor
 * or a row tap sets them, and onActivityCreated uses them to reopen that slot's details.
 */
package com.telbevex.as62x0.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.NavigationTarget;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.utils.SensorHelper;
import com.telbevex.as62x0.views.utils.ViewFactory;

/**
 * Initial screen where 3 possible sensors are listed. Used to assign sensors into slots.
 * Each sensor slot has associated sensor MAC address, name and bluetooth name stored in the settings.
 */
public class PairingFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

   public static final String FRAGMENT_TAG = "PairingFragment";
   /**
    * Argument key for the tablet flag; onCreate reads it, and the flag stays false when there are
    * no arguments.
    */
   public static final String PARAM_TABLET = "tablet";

   @BindView(R.id.pairingListItem1)
   protected View sensorListItem1;
   @BindView(R.id.pairingListItem2)
   protected View sensorListItem2;
   @BindView(R.id.pairingListItem3)
   protected View sensorListItem3;

   @BindView(R.id.pairingSensor1)
   protected View sensor1;
   @BindView(R.id.pairingSensor2)
   protected View sensor2;
   @BindView(R.id.pairingSensor3)
   protected View sensor3;

   /**
    * Set again on every updateSensorViews call from the matching sensor view; only their
    * visibility is changed.
    */
   protected View imagePair1;
   protected View imagePair2;
   protected View imagePair3;

   /**
    * Ping image of the slot pinged most recently; each startPingAnimation call replaces it.
    */
   protected View imagePing;

   @BindView(R.id.measure)
   protected Button startMeasurement;
   @BindView(R.id.measure_box)
   protected CardView startMeasurementBox;

   /**
    * The sensorCircle child of each list row, looked up in onCreateView; tapping it pings that
    * slot, and it is clickable only while that slot has a stored address.
    */
   private View ping1;
   private View ping2;
   private View ping3;
   /**
    * In tablet mode the opening step selects a slot and opens search or details, and deselectSlots
    * keeps the remembered slot fields.
    */
   private boolean tablet = false;
   /**
    * Remembered slot and its stored values; they stay null until saveSensor, a row tap on a filled
    * slot, or the tablet start fills them.
    */
   private String sensorAddress;
   private String sensorName;
   private String sensorBlname;

   private NavigationCallback navigationCallback;
   private ControlCallback controlCallback;

   /**
    * Index 0, 1 and 2 stand for SENSOR1, SENSOR2 and SENSOR3; an entry is true when that slot has
    * a stored device address; only updateSensorViews refreshes it.
    */
   boolean[] hasSensors = new boolean[3];

   private Sensor sensor;
   private TransitionDrawable td;

   /**
    * Puts the tablet flag in the fragment arguments, where onCreate reads it back.
    */
   public static PairingFragment newInstance(boolean tablet) {
      PairingFragment fragment = new PairingFragment();
      final Bundle args = new Bundle();
      args.putBoolean(PARAM_TABLET, tablet);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         this.tablet = getArguments().getBoolean(PARAM_TABLET);
      }
   }

   /**
    * Only stores the values and does not touch any view; to affect the opening screen it must be
    * called before onActivityCreated runs.
    */
   public void saveSensor(Sensor sensor, String address, String name, String blName) {
      this.sensor = sensor;
      this.sensorAddress = address;
      this.sensorName = name;
      this.sensorBlname = blName;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // navigationCallback was set in onAttach, so it is available here.
      navigationCallback.setContentDetailMode(true);

      // With no remembered slot, the first empty slot is highlighted and its search opens. For
      // example, with slots 1 and 2 filled and slot 3 empty, SENSOR3 is selected. When all three
      // slots are filled, SENSOR1 is highlighted and its stored values are remembered, but no
      // screen is opened.
      if (tablet) { //tablet pairing screen with assigned sensor + details
         if (this.sensor == null) { //first sensor assignement
            Sensor openSlot = getFirstOpenSlot();

            if (openSlot != null) {
               selectSlot(openSlot);
               navigationCallback.showPairingSearch(openSlot);
            }
            else {
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
               // This branch runs only when getFirstOpenSlot found an address for every slot, so
               // these are SENSOR1's stored values; its bluetooth name defaults to an empty
               // string.
               String tmpSensorAddress = SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR1);
               String tmpSensorName = SensorHelper.getName(requireActivity(), Sensor.SENSOR1);
               String tmpSensorBlname = prefs.getString(C.KEY_SENSOR_1_BL_NAME, "");

               if (tmpSensorAddress != null) {
                  selectSlot(Sensor.SENSOR1);
                  sensor = Sensor.SENSOR1;
                  sensorAddress = tmpSensorAddress;
                  sensorName = tmpSensorName;
                  sensorBlname = tmpSensorBlname;
               }
            }
         } else if (this.sensorAddress != null && this.sensorName != null) { //when opening already assigned sensor details
            Sensor openSlot = getFirstOpenSlot();

            if (openSlot != null) {
               navigationCallback.showPairingSearch(openSlot);
            }

            navigationCallback.showPairingDetails(sensor, sensorAddress, sensorName, sensorBlname, false);

            selectSlot(sensor);
         }
      } else { //one sensor scenario
         // In the single-pane layout, details open only for a remembered slot, and no row is
         // highlighted.
         if (sensorAddress != null && sensorName != null) {
            navigationCallback.showPairingDetails(sensor, sensorAddress, sensorName, sensorBlname, false);
         }
      }
   }

   /**
    * Clears the host's scanned-sensor selection and resets all three rows to no background and
    * dark titles. Outside tablet mode it also forgets the remembered slot, so a later
    * onActivityCreated opens no details.
    */
   private void deselectSlots() {
      controlCallback.clearSelectedScannedSensor();

      if (!tablet) {
         sensorAddress = null;
         sensorName = null;
         sensorBlname = null;
         sensor = null;
      }

      sensorListItem1.setBackground(null);
      sensorListItem2.setBackground(null);
      sensorListItem3.setBackground(null);

      ((TextView) sensorListItem1.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAmsDark));
      ((TextView) sensorListItem2.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAmsDark));
      ((TextView) sensorListItem3.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAmsDark));
   }

   /**
    * Deselects every row first, so after this exactly the given row is highlighted.
    */
   private void selectSlot(Sensor slot) {
      deselectSlots();

      switch (slot) {
         case SENSOR1:
            sensorListItem1.setBackgroundResource(R.color.colorPairingSelectedBg);
            ((TextView) sensorListItem1.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextInverse));
            break;
         case SENSOR2:
            sensorListItem2.setBackgroundResource(R.color.colorPairingSelectedBg);
            ((TextView) sensorListItem2.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextInverse));
            break;
         case SENSOR3:
            sensorListItem3.setBackgroundResource(R.color.colorPairingSelectedBg);
            ((TextView) sensorListItem3.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextInverse));
            break;
      }
   }

   /**
    * Checks slots in the order 1, 2, 3 and returns the first one without a stored address; returns
    * null when all three have one.
    */
   private Sensor getFirstOpenSlot() {
      if (SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR1) == null) {
         return Sensor.SENSOR1;
      }
      if (SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR2) == null) {
         return Sensor.SENSOR2;
      }
      if (SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR3) == null) {
         return Sensor.SENSOR3;
      }

      return null;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_pairing, container, false);
      // Binding must run first, because the row fields it sets are needed by the sensorCircle
      // lookups below.
      ButterKnife.bind(this, view);

      ping1 = sensorListItem1.findViewById(R.id.sensorCircle);
      ping2 = sensorListItem2.findViewById(R.id.sensorCircle);
      ping3 = sensorListItem3.findViewById(R.id.sensorCircle);

      // Needs ping1 to ping3, which are assigned just above, because it changes their
      // clickability.
      updateSensorViews();

      requireActivity().setTitle(getString(R.string.title_pairing));

      // Each circle tap starts the local blink and asks the host to ping the same slot.
      ping1.setOnClickListener(v -> {
         startPingAnimation(Sensor.SENSOR1);
         controlCallback.pingSensor(Sensor.SENSOR1);
      });
      ping2.setOnClickListener(v -> {
         startPingAnimation(Sensor.SENSOR2);
         controlCallback.pingSensor(Sensor.SENSOR2);
      });
      ping3.setOnClickListener(v -> {
         startPingAnimation(Sensor.SENSOR3);
         controlCallback.pingSensor(Sensor.SENSOR3);
      });

      updateSensorViews();

      return view;
   }

   @Override
   public void onResume() {
      // The listener is registered only between onResume and onPause, so preference changes made
      // while paused do not call onSharedPreferenceChanged.
      PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(this);
      super.onResume();
   }

   @Override
   public void onPause() {
      PreferenceManager.getDefaultSharedPreferences(requireActivity()).unregisterOnSharedPreferenceChangeListener(this);
      super.onPause();
   }

   /**
    * Rebuilds all three rows from the stored preferences and refreshes hasSensors for
    * startMeasurement.
    */
   private void updateSensorViews() {
      hasSensors[0] = SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR1) != null;
      hasSensors[1] = SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR2) != null;
      hasSensors[2] = SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR3) != null;

      String[] sensorNames = new String[] {
         SensorHelper.getName(requireActivity(), Sensor.SENSOR1),
         SensorHelper.getName(requireActivity(), Sensor.SENSOR2),
         SensorHelper.getName(requireActivity(), Sensor.SENSOR3)
      };

      // The measure box is hidden only when no slot has an address; one filled slot is enough to
      // show it.
      if (!hasSensors[0] && !hasSensors[1] && !hasSensors[2]) {
         startMeasurementBox.setVisibility(View.INVISIBLE);
      } else {
         startMeasurementBox.setVisibility(View.VISIBLE);
      }

      //an empty slot can be chosen only while all slots before it hold sensors
      boolean previousSlotsFilled;

      // A filled first slot gets its name, a clickable ping circle and a visible pair image; an
      // empty one is cleared and hidden.
      if (hasSensors[0]) {
         ViewFactory.populatePairingListItem(sensorListItem1, Sensor.SENSOR1, sensorNames[0], null, null, true);
         ping1.setClickable(true);
         this.sensor1.setVisibility(View.VISIBLE);
         imagePair1 = this.sensor1.findViewById(R.id.imagePair1);
         imagePair1.setVisibility(View.VISIBLE);
         previousSlotsFilled = true;
      } else {
         ViewFactory.clearPairingListItem(sensorListItem1, Sensor.SENSOR1, true);
         ping1.setClickable(false);
         this.sensor1.setVisibility(View.GONE);
         imagePair1 = this.sensor1.findViewById(R.id.imagePair1);
         imagePair1.setVisibility(View.INVISIBLE);
         previousSlotsFilled = false;
      }

      //always clickable
      sensorListItem1.setClickable(true);


      if (hasSensors[1]) {
         ViewFactory.populatePairingListItem(sensorListItem2, Sensor.SENSOR2, sensorNames[1], null, null, true);
         ping2.setClickable(true);
         sensorListItem2.setClickable(true);
         this.sensor2.setVisibility(View.VISIBLE);
         imagePair2 = this.sensor2.findViewById(R.id.imagePair2);
         imagePair2.setVisibility(View.VISIBLE);
      } else {
         // An empty slot 2 can be tapped only if slot 1 is filled. The filled branch above leaves
         // previousSlotsFilled unchanged. So with slot 1 empty, slot 2 filled and slot 3 empty,
         // the flag is still false and row 3 cannot be tapped. With slots 1 and 2 filled and slot
         // 3 empty, row 3 can be tapped.
         ViewFactory.clearPairingListItem(sensorListItem2, Sensor.SENSOR2, previousSlotsFilled);
         ping2.setClickable(false);
         sensorListItem2.setClickable(previousSlotsFilled);
         this.sensor2.setVisibility(View.GONE);
         imagePair2 = this.sensor2.findViewById(R.id.imagePair2);
         imagePair2.setVisibility(View.INVISIBLE);
         previousSlotsFilled = false;
      }

      if (hasSensors[2]) {
         ViewFactory.populatePairingListItem(sensorListItem3, Sensor.SENSOR3, sensorNames[2], null, null, true);
         ping3.setClickable(true);
         sensorListItem3.setClickable(true);
         this.sensor3.setVisibility(View.VISIBLE);
         imagePair3 = this.sensor3.findViewById(R.id.imagePair3);
         imagePair3.setVisibility(View.VISIBLE);
      } else {
         ViewFactory.clearPairingListItem(sensorListItem3, Sensor.SENSOR3, previousSlotsFilled);
         ping3.setClickable(false);
         sensorListItem3.setClickable(previousSlotsFilled);
         this.sensor3.setVisibility(View.GONE);
         imagePair3 = this.sensor3.findViewById(R.id.imagePair3);
         imagePair3.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Picks the ping image of the given slot and blinks it three times by fading it in and out.
    */
   public void startPingAnimation(Sensor sensor) {
      if (sensor.equals(Sensor.SENSOR1)) imagePing = this.sensor1.findViewById(R.id.imagePing);
      else if (sensor.equals(Sensor.SENSOR2)) imagePing = this.sensor2.findViewById(R.id.imagePing);
      else if (sensor.equals(Sensor.SENSOR3)) imagePing = this.sensor3.findViewById(R.id.imagePing);
      // The listener keeps this slot's image: a ping of another slot replaces the field meanwhile.
      final View ping = imagePing;

      AnimatorSet animatorSet = new AnimatorSet();

      // Each animator is bound to the image chosen above. fadein1 gets a 300 ms duration and
      // fadeout1 an ease-in-out interpolator; the other four keep the animator defaults.
      ObjectAnimator fadein1 = ObjectAnimator.ofFloat(imagePing, "alpha", 0, 1);
      ObjectAnimator fadeout1 = ObjectAnimator.ofFloat(imagePing, "alpha", 1, 0);
      ObjectAnimator fadein2 = ObjectAnimator.ofFloat(imagePing, "alpha", 0, 1);
      ObjectAnimator fadeout2 = ObjectAnimator.ofFloat(imagePing, "alpha", 1, 0);
      ObjectAnimator fadein3 = ObjectAnimator.ofFloat(imagePing, "alpha", 0, 1);
      ObjectAnimator fadeout3 = ObjectAnimator.ofFloat(imagePing, "alpha", 1, 0);

      fadein1.setDuration(300);
      fadeout1.setInterpolator(new AccelerateDecelerateInterpolator());

      animatorSet.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) {
            // The image becomes visible when the set starts; from then on the alpha fades decide
            // how much of it shows.
            ping.setAlpha(1.0f);
            ping.setVisibility(View.VISIBLE);
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            // The image is hidden again after the last fade-out, so it stays hidden between pings.
            ping.setVisibility(View.INVISIBLE);
         }

         @Override
         public void onAnimationCancel(Animator animation) { /* no implementation */ }

         @Override
         public void onAnimationRepeat(Animator animation) { /* no implementation */ }
      });

      // Each animator starts when the previous one ends, giving three in-and-out blinks.
      animatorSet.playSequentially(fadein1, fadeout1, fadein2, fadeout2, fadein3, fadeout3);
      animatorSet.start();
   }

   /**
    * Highlights slot 1 and reads its stored address and name through SensorHelper and its
    * bluetooth name from preferences. A non-empty address makes this the remembered slot and opens
    * its details; a null or empty address opens the search for slot 1.
    */
   @OnClick(R.id.pairingListItem1)
   protected void sensorListItem1Pressed(View view) {
      Log.i("ContentValues", "pairing 1 pressed");

      controlCallback.clearSelectedScannedSensor();
      selectSlot(Sensor.SENSOR1);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
      String tmpSensorAddress = SensorHelper.getDeviceAddress(requireActivity(), Sensor.SENSOR1);
      String tmpSensorName = SensorHelper.getName(requireActivity(), Sensor.SENSOR1);
      String tmpSensorBlname = prefs.getString(C.KEY_SENSOR_1_BL_NAME, "");

      if (!TextUtils.isEmpty(tmpSensorAddress)) {
         sensor = Sensor.SENSOR1;
         sensorAddress = tmpSensorAddress;
         sensorName = tmpSensorName;
         sensorBlname = tmpSensorBlname;

         navigationCallback.showPairingDetails(Sensor.SENSOR1, tmpSensorAddress, tmpSensorName, tmpSensorBlname, false);
      } else {
         navigationCallback.showPairingSearch(Sensor.SENSOR1);
      }
   }

   /**
    * Works like the slot 1 handler, but reads the address and name straight from preferences. The
    * address is null when its key is absent, so the search branch is taken; the name defaults to
    * an empty string.
    */
   @OnClick(R.id.pairingListItem2)
   protected void sensorListItem2Pressed(View view) {
      Log.i("ContentValues", "pairing 2 pressed");

      controlCallback.clearSelectedScannedSensor();
      selectSlot(Sensor.SENSOR2);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
      String tmpSensorAddress = prefs.getString(C.KEY_SENSOR_2_ADDRESS, null);
      String tmpSensorName = prefs.getString(C.KEY_SENSOR_2_NAME, "");
      String tmpSensorBlname = prefs.getString(C.KEY_SENSOR_2_BL_NAME, "");

      if (!TextUtils.isEmpty(tmpSensorAddress)) {
         sensor = Sensor.SENSOR2;
         sensorAddress = tmpSensorAddress;
         sensorName = tmpSensorName;
         sensorBlname = tmpSensorBlname;

         navigationCallback.showPairingDetails(Sensor.SENSOR2, tmpSensorAddress, tmpSensorName, tmpSensorBlname, false);
      } else {
         navigationCallback.showPairingSearch(Sensor.SENSOR2);
      }
   }

   /**
    * Same flow as the slot 2 handler, using the slot 3 preference keys.
    */
   @OnClick(R.id.pairingListItem3)
   protected void sensorListItem3Pressed(View view) {
      Log.i("ContentValues", "pairing 3 pressed");

      controlCallback.clearSelectedScannedSensor();
      selectSlot(Sensor.SENSOR3);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
      String tmpSensorAddress = prefs.getString(C.KEY_SENSOR_3_ADDRESS, null);
      String tmpSensorName = prefs.getString(C.KEY_SENSOR_3_NAME, "");
      String tmpSensorBlname = prefs.getString(C.KEY_SENSOR_3_BL_NAME, "");

      if (!TextUtils.isEmpty(tmpSensorAddress)) {
         sensor = Sensor.SENSOR3;
         sensorAddress = tmpSensorAddress;
         sensorName = tmpSensorName;
         sensorBlname = tmpSensorBlname;

         navigationCallback.showPairingDetails(Sensor.SENSOR3, tmpSensorAddress, tmpSensorName, tmpSensorBlname, false);
      } else {
         navigationCallback.showPairingSearch(Sensor.SENSOR3);
      }
   }

   private void checkPairedSensors() {
   }

   /**
    * Uses the hasSensors values from the last updateSensorViews call. Two or more filled slots go
    * to COMPARISON, and exactly one goes to DEMO for that slot. For example, with only slot 2
    * filled the result is DEMO with SENSOR2; with slots 2 and 3 filled it is COMPARISON. With none
    * filled nothing happens, and the button's box is hidden in that case anyway.
    */
   @OnClick(R.id.measure)
   protected void startMeasurement(View view) {

      if (hasSensors[0]) {
         if (hasSensors[1] || hasSensors[2]) {
            navigationCallback.navigateTo(NavigationTarget.COMPARISON);
         } else {
            navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR1);
         }
      } else if (hasSensors[1]) {
         if (hasSensors[0] || hasSensors[2]) {
            navigationCallback.navigateTo(NavigationTarget.COMPARISON);
         } else {
            navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR2);
         }
      } else if (hasSensors[2]) {
         if (hasSensors[0] || hasSensors[1]) {
            navigationCallback.navigateTo(NavigationTarget.COMPARISON);
         } else {
            navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR3);
         }
      }
   }

   /**
    * Rebuilds every row on any preference key change, not only on the sensor keys.
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      updateSensorViews();
   }

   /**
    * Stores the host as both callbacks before any view or lifecycle step uses them. If the host
    * lacks either interface, a ClassCastException is thrown that names the activity.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         this.navigationCallback = (NavigationCallback) context;
         this.controlCallback = (ControlCallback) context;
      } catch (ClassCastException e) {
         throw new ClassCastException(getActivity().toString()
                                      + " must implement NavigationCallback and ControlCallback");
      }
   }
}
