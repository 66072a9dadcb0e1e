package com.telbevex.as62x0.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.Battery;
import com.telbevex.as62x0.enums.RSSI;
import com.telbevex.as62x0.enums.Sensor;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Provides helpers to determine drawable elements to indicate values in different UI elements.
 */
public class MediaHelper {
  private static final String TAG = "ContentValues";

  /**
   * Retrieves the resource id of a sensor image for a given sensor.
   * @param sensor the sensor to pick the icon for
   * @param demo not evaluated
   * @return the id of the resource
   */
  public static int getPairingSensorImageResource(Sensor sensor, boolean demo) {
    // The demo flag does not affect the result. A null sensor throws NullPointerException at the
    // switch. Any other constant falls through to 0, which is not a valid resource id.
    switch (sensor) {
      case SENSOR1:
        return R.drawable.ic_ping_blink_demo1;

      case SENSOR2:
        return R.drawable.ic_ping_blink_demo2;

      case SENSOR3:
        return R.drawable.ic_ping_blink_demo3;
    }

    return 0;
  }

  /**
   * Retrieves the resource id to indicate the actual RSSI.
   * @param rssi the current connectivity state
   * @return the id of the resource
   */
  public static int getRssiImageResource(RSSI rssi) {
    switch (rssi) {
      case RSSI_BAD:
        return R.drawable.ic_pairing_signal_bad;

      case RSSI_POOR:
        return R.drawable.ic_pairing_signal_weak;

      case RSSI_GOOD:
        return R.drawable.ic_pairing_signal_good;

      case RSSI_OK:
        return R.drawable.ic_pairing_signal_strong;

      default:
        return R.drawable.ic_pairing_signal_disabled;
    }
  }

  /**
   * Retrieves the resource id to indicate the battery state.
   * @param battery the current charge state of the sensor
   * @return the id of the resource
   */
  public static int getBatteryImageResource(Battery battery) {
    switch (battery) {
      case BATTERY_EMPTY:
        return R.drawable.ic_pairing_battery_0;

      case BATTERY_LOW:
        return R.drawable.ic_pairing_battery_33;

      case BATTERY_HIGH:
        return R.drawable.ic_pairing_battery_66;

      case BATTERY_FULL:
        return R.drawable.ic_pairing_battery_100;

      default:
        return R.drawable.ic_pairing_battery_disabled;
    }
  }

    /**
     * Returns whether or not records were found by scanning the shared container.
    *
     * @param context a context to retrieve the content resolver and localization files
     * @return true, if any record was found, false otherwise
     */
    public static boolean hasRecords(Context context) {
        // A null array means storage is unavailable or listing failed; both count as no records.
        File[] records = getRecordNames(context);
        return records != null && records.length > 0;
    }

    /**
     * Records a set of temperatures to the shared container.
     * @param context a context to retrieve the content resolver and localization files
     * @param temperatures the set of temperatures to record
     * @param sensorStates the state rows of the sensors
     * @return always false
     */
    public static boolean writeTemperatures(Context context, TemperatureDataSource temperatures, List<String[]> sensorStates) {
        File root;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


        // Check if external storage is writable
        if (isExternalStorageWritable()) {
            root = getStorageFolder(context);


            CSVWriter writer = null;


            // Names have one-second resolution, so saves within the same second collide, which the
            // numeric prefix below resolves.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
            String filename = format.format(new Date());
            Log.i(TAG, "write to csv with timestamp " + filename);
            //for creating a filename "1-<timestamp>.csv"
            int i = 1;
            // "##" adds no leading zeros: 1 gives "1", 12 gives "12".
            DecimalFormat df = new DecimalFormat("##");
            String newfilename = df.format(i) + "-" + filename + ".csv";
            //create File like before by filename
            File outputfile = new File(root, newfilename);

            //and now also test to increase 1-<timestamp>.csv to 99-<timestamp>.csv
            ///in case that files already exist:
                while(outputfile.exists())
                    {
                        i++;
                        // At most 99 files per second. The 100th attempt returns without writing
                        // anything.
                        if(i<=99) {
                            newfilename = df.format(i) + "-" + filename + ".csv";
                            Log.i(TAG, "trying filename " + newfilename);
                            outputfile = new File(root, newfilename);
                        } else {
                            Log.e(TAG, "more than 99 files for current time");
                            return false;
                        }
                    }
            if (!outputfile.exists()) {

                try {
                    // A failure here is only logged. The FileWriter below opens the path itself.
                    outputfile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            try {

                writer = new CSVWriter(new FileWriter(outputfile), ',');
                // Row order is what readTemperatures and readSensorTitle rely on: timestamp,
                // threshold header, threshold values, state header, state rows, then temperature
                // rows. Reordering breaks both readers.
                writer.writeNext(new String[]{filename});

                // add alert thresholds
                writer.writeNext(new String[]{"LOWTHRESHOLD", "HIGHTHRESHOLD"});
                // Stored thresholds are floats in degrees; the fallbacks are integer resources in
                // hundredths of a degree.
                writer.writeNext(new String[]{
                        String.valueOf(sharedPref.getFloat(C.KEY_SHARED_LTHRESH, context.getResources().getInteger(R.integer.sensor_default_low_alert_threshold) / 100f)),
                        String.valueOf(sharedPref.getFloat(C.KEY_SHARED_HTHRESH, context.getResources().getInteger(R.integer.sensor_default_high_alert_threshold) / 100f))});
                // add state data
                writer.writeNext(new String[]{"SENSOR", "UUID", "NAME", "SAMPLEMODE", "ALERTACTIVE", "ALERTENABLED", "BATTERY", "RSSI", "TEMPERATUR", "CONNECTED"});
                        writer.writeAll(sensorStates);
                writer.writeAll(temperatures.export());
                Log.i(TAG, "Errors during saving: " + writer.checkError());
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not write csv", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ioex) {
                        Log.e(TAG, "Could not close csv", ioex);
                    }
                }
            }
        }

        // Returns false after a successful write as well, so the result cannot signal failure.
        return false;
    }

    /**
     * Reads a set of temperatures from the shared container
     * @param context a context to retrieve the content resolver and localization files
     * @param filename the record name to read the temperatures from
     * @return temperatures read from the record
     */
    public static TemperatureDataSource readTemperatures(Context context, String filename) {
        CSVReader reader = null;
        if (isExternalStorageReadable()) {
            File root = getStorageFolder(context);

            File inputfile = new File(root, filename);
            if (inputfile.exists() && inputfile.canRead()) {
                try {
                    reader = new CSVReader(new FileReader(inputfile));
                    TemperatureDataSource tempds = new TemperatureDataSource(context);
                    // skip the leading timestamp, alert threshold and state rows
                    reader.readNext();
                    reader.readNext();
                    reader.readNext();
                    reader.readNext();
                    reader.readNext();

                    // A file shorter than this makes readNext return null, and indexing it throws
                    // a NullPointerException that is not caught here.
                    String sensor = reader.readNext()[0];
                    String curUUID = reader.readNext()[0];
                    // skip one more row before the temperature entries
                    String[] nextLine = reader.readNext();
                    int currentsensor = 0;

                    while ((nextLine = reader.readNext()) != null) {
                        // nextLine[] is an array of values from the line
                        float temp = Float.parseFloat(nextLine[1]);
                        long time = Long.parseLong(nextLine[2]);
                        boolean single = Boolean.parseBoolean(nextLine[3]);

                        currentsensor = Integer.parseInt(nextLine[0]);
                        // Sensor numbers in the file are 1-based: "2" selects Sensor.values()[1].
                        // Numbers outside the enum range throw ArrayIndexOutOfBoundsException.
                        currentsensor--;
                        tempds.addTemperature(temp, time, single, Sensor.values()[currentsensor]);
                    }

                    return tempds;
                } catch (IOException e) {
                    Log.e(TAG, "Could not read csv", e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ioex) {
                            Log.e(TAG, "Could not close csv", ioex);
                        }
                    }
                }
            }
        }

        // Null when storage is unreadable, the file is missing or unreadable, or an IOException
        // occurs.
        return null;
    }

    /***
     * Reads the sensor names from a file.
     * @param context the local application context
     * @param filename the filename in the local storage
     * @return a map with sensor names
     */
    public static HashMap<Integer, String> readSensorTitles(Context context, String filename) {
        // Each title opens and parses the file again, so the file is read three times.
        String sensor1Title = readSensorTitle(context, filename, 1);
        String sensor2Title = readSensorTitle(context, filename, 2);
        String sensor3Title = readSensorTitle(context, filename, 3);

        HashMap<Integer, String> titles = new HashMap<>();
        titles.put(1, sensor1Title);
        titles.put(2, sensor2Title);
        titles.put(3, sensor3Title);

        return titles;
    }

    /**
     * Reads the readings out of the file and returns only the title of a certain sensor.
     * @param context the local application context
     * @param filename the filename in the local storage
     * @param sensorIndex the index of the sensor
     * @return the title of the sensor
     */
    public static String readSensorTitle(Context context, String filename, int sensorIndex) {
        CSVReader reader = null;
        if (isExternalStorageReadable()) {
            File root = getStorageFolder(context);

            File inputfile = new File(root, filename);
            if (inputfile.exists() && inputfile.canRead()) {
                try {
                    reader = new CSVReader(new FileReader(inputfile));
                    // skip the leading timestamp, alert threshold and state header rows
                    reader.readNext();
                    reader.readNext();
                    reader.readNext();
                    reader.readNext();

                    String name = "";

                    String[] sensor1 = reader.readNext();

                    switch (sensorIndex){
                        case 1:
                            // Column 2 is NAME in the state header. A row whose first column is
                            // "-" leaves the name empty.
                            if(!sensor1[0].equals("-")) {
                                name = sensor1[2];
                            }
                            break;

                        case 2:
                            String[] sensor2 = reader.readNext();
                            if(!sensor2[0].equals("-")) {
                                name = sensor2[2];
                            }
                            break;

                        case 3:
                            // skip sensor 2
                            reader.readNext();
                            String[] sensor3 = reader.readNext();
                            if(!sensor3[0].equals("-")) {
                                name = sensor3[2];
                            }
                            break;

                        default:
                            // An index outside 1 to 3 returns a fixed name without reading any
                            // state row.
                            name = "AS62xx Demo";
                    }

                    return name;
                } catch (IOException e) {
                    Log.e(TAG, "Could not read csv", e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ioex) {
                            Log.e(TAG, "Could not close csv", ioex);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Attempts to delete a specific record.
     * @param context a context to retrieve the content resolver and localization files
     * @param filename the filename in the local storage
     */
    public static void deleteRecord(Context context, String filename) {
        if (isExternalStorageReadable()) {
            File root = getStorageFolder(context);
            File inputfile = new File(root, filename);
            // The result of delete is ignored, so a missing file gives no signal.
            inputfile.delete();
        }
    }

    /**
     * Gets the number of records that are currently stored.
     * @param context a context to retrieve the content resolver and localization files
     * @return the current number of records
     */
    public static int numberofRecords(Context context) {
        File[] list = getRecordNames(context);

        return list == null ? 0 : list.length;
    }

    /**
     * Retrieves the names of each record found by scanning the shared storage.
     * @param context a context to retrieve the content resolver and localization files
     * @return an array with entries of records, null if the storage is not available
     */
    public static File[] getRecordNames(Context context) {
        if (isExternalStorageReadable()) {
            File root = getStorageFolder(context);
            if (root != null) {
                // Lists every file in the folder, not only CSV files written by writeTemperatures.
                // listFiles returns null if the folder cannot be read.
                return root.listFiles();
            }
        }

        return null;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        // Reading also accepts a read-only mount; writing requires MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Retrieves the path to the external storage path.
     * @param context a context to retrieve the content resolver and localization files
     * @return the absolute path to the shared storage folder, null in case the external storage is not available
     */
    public static File getStorageFolder(Context context) {
        // Entries of this array can be null for volumes that are not mounted, so the first entry
        // may be null too.
        File[] externalstorages = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOCUMENTS);
        if (externalstorages.length > 0) {
            // just take first external storage directory
            if (externalstorages.length > 1) {
                Log.i(TAG, "multiple storage folders found, selecting first");
            }
            return externalstorages[0];
        }

        return null;
    }
}
