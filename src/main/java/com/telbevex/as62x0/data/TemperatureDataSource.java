/*
 * Holds temperature samples for three sensors, each as a raw list plus one downsampled list per
 * zoom span, and tracks the earliest and latest sample across all sensors. Samples arrive in two
 * ways. setTemperature1/2/3 take a whole array and rebuild that sensor's zoom caches from scratch.
 * addTemperature takes one sample at a time and extends the raw list and the open zoom buckets.
 * Both paths apply the same bucket rule per level: a bucket opens at a key sample and tracks its
 * lowest and highest temperature. On the first sample at or past key plus span it emits key, min
 * and max in timestamp order. getDataList maps a requested time range to one of these levels.
 */
package com.telbevex.as62x0.data;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.Sensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Raw lists are used in arrival order, and the bounds, search and bucketing code all assume that
 * order is ascending by timestamp.
 */
public class TemperatureDataSource {

    private static final String TAG = "TemperatureDataSource";

    /**
     * Multiplier for every threshold in getDataList; the constructor always replaces this default
     * of 1.
     */
    private int zoomFactor = 1;
    /**
     * Earliest and latest sample over all three sensors; startTs and stopTs mirror their
     * timestamps until updateStopTs moves stopTs to wall-clock time.
     */
    private Temperature firstTemperature;
    private Temperature lastTemperature;
    private long startTs = 0;
    private long stopTs = 0;

    /**
     * Last sample fed into each sensor's zoom cache. Null means the cache is unseeded, so
     * addTemperatureToCache seeds every level from the next sample instead of bucketing it.
     */
    private Temperature lastZoom1Temperature;
    private Temperature lastZoom2Temperature;
    private Temperature lastZoom3Temperature;

    /**
     * Raw samples per sensor. getDataList hands these out by reference, so callers see later
     * appends and clearDataForSensor's in-place clear.
     */
    private List<Temperature> data1 = new ArrayList<>();
    private List<Temperature> data2 = new ArrayList<>();
    private List<Temperature> data3 = new ArrayList<>();

    /**
     * Bucket width per zoom level, in timestamp units. The index is the level, so every per-level
     * SparseArray below is keyed 0 to 9.
     */
    private long[] zoomSpans = new long[]{250, 500, 1250, 2500, 5000, 7500, 15000, 30000, 75000, 150000};

    /**
     * Per level, the downsampled list; each closed bucket contributes one to three samples.
     */
    private SparseArray<ArrayList<Temperature>> zoomData1 = new SparseArray<>();
    private SparseArray<ArrayList<Temperature>> zoomData2 = new SparseArray<>();
    private SparseArray<ArrayList<Temperature>> zoomData3 = new SparseArray<>();

    /**
     * Per level, the lowest-temperature sample of the open bucket; on equal values the earlier
     * sample stays, since only a strictly lower one replaces it.
     */
    private SparseArray<Temperature> minimums1 = new SparseArray<>();
    private SparseArray<Temperature> minimums2 = new SparseArray<>();
    private SparseArray<Temperature> minimums3 = new SparseArray<>();

    /**
     * Per level, the highest-temperature sample of the open bucket; on equal values the earlier
     * sample stays.
     */
    private SparseArray<Temperature> maximums1 = new SparseArray<>();
    private SparseArray<Temperature> maximums2 = new SparseArray<>();
    private SparseArray<Temperature> maximums3 = new SparseArray<>();

    /**
     * Per level, the first sample of the open bucket; the bucket closes once a sample's timestamp
     * reaches this key's timestamp plus the level's span.
     */
    private SparseArray<Temperature> keys1 = new SparseArray<>();
    private SparseArray<Temperature> keys2 = new SparseArray<>();
    private SparseArray<Temperature> keys3 = new SparseArray<>();

    public TemperatureDataSource(Context context) {
        // Integer division: a resource value of 30000 gives 3, while anything below 10000 gives 0
        // and collapses all thresholds in getDataList to 0.
        zoomFactor = context.getResources().getInteger(R.integer.chart_view_default_time_range) / 10000;
    }

    /**
     * Replaces sensor 1's raw list with a copy of the array and rebuilds its caches into fresh
     * maps. Bounds are only widened, so samples from other sensors or earlier arrays can still
     * hold startTs or stopTs. With an empty array only the raw list changes; caches, the last zoom
     * sample and the bounds stay as they were.
     */
    public void setTemperature1(Temperature[] temperatures) {
        data1 = new ArrayList<>(Arrays.asList(temperatures));
        if (temperatures.length > 0) {
            updateFirstTemperature(temperatures[0]);
            updateLastTemperature(temperatures[temperatures.length - 1]);

            zoomData1 = new SparseArray<>();
            minimums1 = new SparseArray<>();
            maximums1 = new SparseArray<>();
            keys1 = new SparseArray<>();

            rebuildZoomCache(Sensor.SENSOR1, data1, zoomData1, minimums1, maximums1, keys1);
        }
    }

    /**
     * Sensor 2 counterpart of setTemperature1, with the same widening of bounds and the same
     * handling of an empty array.
     */
    public void setTemperature2(Temperature[] temperatures) {
        data2 = new ArrayList<>(Arrays.asList(temperatures));
        if (temperatures.length > 0) {
            updateFirstTemperature(temperatures[0]);
            updateLastTemperature(temperatures[temperatures.length - 1]);

            zoomData2 = new SparseArray<>();
            minimums2 = new SparseArray<>();
            maximums2 = new SparseArray<>();
            keys2 = new SparseArray<>();

            rebuildZoomCache(Sensor.SENSOR2, data2, zoomData2, minimums2, maximums2, keys2);
        }
    }

    /**
     * Sensor 3 counterpart of setTemperature1, with the same widening of bounds and the same
     * handling of an empty array.
     */
    public void setTemperature3(Temperature[] temperatures) {

        data3 = new ArrayList<>(Arrays.asList(temperatures));
        if (temperatures.length > 0) {
            updateFirstTemperature(temperatures[0]);
            updateLastTemperature(temperatures[temperatures.length - 1]);

            zoomData3 = new SparseArray<>();
            minimums3 = new SparseArray<>();
            maximums3 = new SparseArray<>();
            keys3 = new SparseArray<>();

            rebuildZoomCache(Sensor.SENSOR3, data3, zoomData3, minimums3, maximums3, keys3);
        }
    }

    /**
     * Replays a sensor's whole raw list through the bucket rule for all ten levels, then records
     * the last sample so later single additions continue the open buckets. Example at span 250:
     * key t=0 (20°), then t=100 (22°), t=200 (18°). The sample at t=260 closes the bucket,
     * appending t=0, t=100 and t=200 and opening a new bucket at t=260.
     */
    private void rebuildZoomCache(Sensor sensor, List<Temperature> data, SparseArray<ArrayList<Temperature>> zoomData,
                                  SparseArray<Temperature> minimums, SparseArray<Temperature> maximums, SparseArray<Temperature> keys) {

        // The setTemperature callers pass freshly created maps, so this branch only clears when
        // handed maps that already hold entries.
        if (zoomData.size() > 0 || minimums.size() > 0 || maximums.size() > 0 || keys.size() > 0) {
            Log.w(TAG, "Rebuilding zoom cache on non empty maps, clearing them");
            zoomData.clear();
            minimums.clear();
            maximums.clear();
            keys.clear();
        }

        if (data.size() > 0) {

            // temperature starts at the first sample so that a one-sample list still records it as
            // the sensor's last zoom sample.
            Temperature temperature = data.get(0);
            Temperature key = data.get(0);
            ArrayList<Temperature> initList;
            // Every level starts with the first sample as key, minimum and maximum, and as the
            // sole entry of its list.
            for (int i = 0; i < zoomSpans.length; i++) {
                keys.put(i, key);
                minimums.put(i, key);
                maximums.put(i, key);
                initList = new ArrayList<>();
                initList.add(key);
                zoomData.put(i, initList);
            }

            // Starts at index 1 because index 0 is already the seeded key on every level.
            for (int i = 1; i < data.size(); i++) {
                temperature = data.get(i);

                for (int zoomLevel = 0; zoomLevel < zoomSpans.length; zoomLevel++) {

                    long step = zoomSpans[zoomLevel];
                    key = keys.get(zoomLevel);

                    if (key != null) {

                        // Close test: with key t=1000 and span 500, a sample at t=1500 closes the
                        // bucket, while one at t=1499 only updates min and max.
                        if (key.timestamp + step <= temperature.timestamp) {

                            Temperature min = minimums.get(zoomLevel);
                            Temperature max = maximums.get(zoomLevel);

                            if (min == null || max == null) {
                                Log.i(TAG, "No min/max for temperature " + temperature);
                            } else {

                                ArrayList<Temperature> cache = zoomData.get(zoomLevel);
                                if (cache == null) {
                                    cache = new ArrayList<>();
                                    zoomData.put(zoomLevel, cache);
                                }

                                // Sorting by timestamp keeps the emitted points in time order
                                // whichever of min or max came first. For example key t=0, max
                                // t=100, min t=200 are appended as 0, 100, 200.
                                Temperature[] minMax = {key, min, max};

                                Arrays.sort(minMax,
                                        (o1, o2) -> Long.compare(o1.timestamp, o2.timestamp));

                                cache.add(minMax[0]);
                                // Adjacent equal timestamps mean the same sample filled two roles,
                                // so a flat bucket whose key is also min and max emits a single
                                // point.
                                if (minMax[0].timestamp != minMax[1].timestamp) {
                                    cache.add(minMax[1]);
                                }
                                if (minMax[1].timestamp != minMax[2].timestamp) {
                                    cache.add(minMax[2]);
                                }

                            }

                            // reset the min and max values
                            keys.put(zoomLevel, temperature);
                            // The closing sample is not counted in the bucket just emitted; it
                            // opens the next bucket as key, minimum and maximum at once.
                            maximums.put(zoomLevel, temperature);
                            minimums.put(zoomLevel, temperature);

                        } else {

                            // check max temperature for best level
                            Temperature best = maximums.get(zoomLevel);
                            if (best != null && best.temperature < temperature.temperature) {
                                maximums.put(zoomLevel, temperature);
                            }

                            // check min temperature for best level
                            best = minimums.get(zoomLevel);
                            if (best != null && best.temperature > temperature.temperature) {
                                minimums.put(zoomLevel, temperature);
                            }
                        }
                    } else {
                        Log.i(TAG, "key is null for step " + step + " and temperature " + temperature);
                    }
                }
            }
            // After the loop this is the list's final sample, so addTemperature will bucket its
            // next sample instead of reseeding.
            setLastZoomTemperature(sensor, temperature);
        }
    }

    /**
     * Applies the bucket rule to one new sample on all levels, or seeds every level with it when
     * the sensor has no last zoom sample yet. Min, max and key state is carried between calls in
     * the maps, so samples must arrive in timestamp order for buckets to close correctly.
     */
    private void addTemperatureToCache(Sensor sensor, Temperature temperature, List<Temperature> data, SparseArray<ArrayList<Temperature>> zoomData,
                                       SparseArray<Temperature> minimums, SparseArray<Temperature> maximums, SparseArray<Temperature> keys) {

        Temperature key;
        Temperature min;
        Temperature max;
        // Only tested against null, as the seeded flag; its timestamp plays no part in the
        // bucketing.
        Temperature last = getLastZoomTemperature(sensor);

        if (last != null) {
            for (int zoomLevel = 0; zoomLevel < zoomSpans.length; zoomLevel++) {

                long step = zoomSpans[zoomLevel];
                key = keys.get(zoomLevel);

                if (key != null) {

                    // Same close test as rebuildZoomCache: key timestamp plus span at or before
                    // the new sample's timestamp.
                    if (key.timestamp + step <= temperature.timestamp) {
                        min = minimums.get(zoomLevel);
                        max = maximums.get(zoomLevel);

                        if (min == null || max == null) {
                            Log.i(TAG, "No min/max for temperature " + temperature);
                        } else {

                            ArrayList<Temperature> cache = zoomData.get(zoomLevel);
                            if (cache == null) {
                                cache = new ArrayList<>();
                                zoomData.put(zoomLevel, cache);
                            }

                            // Ordered and de-duplicated exactly as in rebuildZoomCache, so
                            // incremental and rebuilt caches match for the same input.
                            Temperature[] minMax = {key, min, max};

                            Arrays.sort(minMax,
                                    (o1, o2) -> Long.compare(o1.timestamp, o2.timestamp));

                            cache.add(minMax[0]);
                            if (minMax[0].timestamp != minMax[1].timestamp) {
                                cache.add(minMax[1]);
                            }
                            if (minMax[1].timestamp != minMax[2].timestamp) {
                                cache.add(minMax[2]);
                            }
                        }

                        // reset the min and max values
                        keys.put(zoomLevel, temperature);
                        maximums.put(zoomLevel, temperature);
                        minimums.put(zoomLevel, temperature);

                    } else {

                        // check max temperature for best level
                        Temperature best = maximums.get(zoomLevel);
                        if (best != null && best.temperature < temperature.temperature) {
                            maximums.put(zoomLevel, temperature);
                        }

                        // check min temperature for best level
                        best = minimums.get(zoomLevel);
                        if (best != null && best.temperature > temperature.temperature) {
                            minimums.put(zoomLevel, temperature);
                        }

                    }
                } else {
                    Log.i(TAG, "Key is null for step " + step + " and temperature " + temperature);
                }

                // Repeated on every level; after the loop the new sample is the sensor's last zoom
                // sample.
                setLastZoomTemperature(sensor, temperature);

            }
        } else {

            // Marking the sensor seeded first makes the following sample take the bucketing branch
            // above.
            setLastZoomTemperature(sensor, temperature);

            // first temperature for this sensor initialises every zoom level
            ArrayList<Temperature> initList;
            for (int i = 0; i < zoomSpans.length; i++) {
                keys.put(i, temperature);
                minimums.put(i, temperature);
                maximums.put(i, temperature);
                initList = new ArrayList<>();
                initList.add(temperature);
                zoomData.put(i, initList);
            }
        }
    }

    /**
     * Returns null for a sensor constant other than these three, which the callers then treat as
     * unseeded.
     */
    private Temperature getLastZoomTemperature(Sensor sensor) {
        switch (sensor) {
            case SENSOR1:
                return lastZoom1Temperature;
            case SENSOR2:
                return lastZoom2Temperature;
            case SENSOR3:
                return lastZoom3Temperature;
        }
        return null;
    }

    private void setLastZoomTemperature(Sensor sensor, Temperature temperature) {
        switch (sensor) {
            case SENSOR1:
                lastZoom1Temperature = temperature;
                break;
            case SENSOR2:
                lastZoom2Temperature = temperature;
                break;
            case SENSOR3:
                lastZoom3Temperature = temperature;
                break;
        }
    }

    /**
     * The single flag of the sensor's latest sample, or false if the sensor has none, becomes the
     * new sample's breakpoint flag. The new sample is appended to the raw list before the zoom
     * caches and the shared bounds are updated.
     */
    public void addTemperature(float temperature, long timestamp, boolean single, Sensor sensor) {

        boolean previousSingle = false;

        switch (sensor) {
            case SENSOR1:
                if (data1.size() > 0) {
                    previousSingle = data1.get(data1.size() - 1).single;
                }
                break;
            case SENSOR2:
                if (data2.size() > 0) {
                    previousSingle = data2.get(data2.size() - 1).single;
                }
                break;
            case SENSOR3:
                if (data3.size() > 0) {
                    previousSingle = data3.get(data3.size() - 1).single;
                }
                break;
        }

        Temperature newTemperature = new Temperature(temperature, timestamp, single, previousSingle);

        switch (sensor) {
            case SENSOR1:
                data1.add(newTemperature);
                addTemperatureToCache(sensor, newTemperature, data1, zoomData1, minimums1, maximums1, keys1);
                break;
            case SENSOR2:
                data2.add(newTemperature);
                addTemperatureToCache(sensor, newTemperature, data2, zoomData2, minimums2, maximums2, keys2);
                break;
            case SENSOR3:
                data3.add(newTemperature);
                addTemperatureToCache(sensor, newTemperature, data3, zoomData3, minimums3, maximums3, keys3);
                break;
        }

        // Applied after the caches so the shared bounds reflect the new sample; each can only move
        // outward, start earlier or stop later.
        updateFirstTemperature(newTemperature);
        updateLastTemperature(newTemperature);
    }

    /**
     * Returns the live internal list, not a copy; any other sensor constant gets a new empty list.
     */
    public List<Temperature> getDataList(Sensor sensor) {
        switch (sensor) {
            case SENSOR1:
                return data1;
            case SENSOR2:
                return data2;
            case SENSOR3:
                return data3;
        }
        return new ArrayList<>();
    }

    /**
     * Picks the coarsest level whose threshold, scaled by zoomFactor, the range reaches. With
     * zoomFactor 1, a range of 300 selects level 3 (240 ≤ 300 < 480), which uses span 2500. Ranges
     * below 20 × zoomFactor return the raw list.
     */
    public List<Temperature> getDataList(Sensor sensor, float timeRange) {

        // Truncates toward zero, so 39.9 behaves like 39.
        int time = (int) timeRange;
        int level = -1;
        // When zoomFactor is 0 every threshold is 0, so any non-negative range picks level 9 and
        // only a negative range returns raw data.
        if (time >= 20 * zoomFactor) {

            if (time >= 7200 * zoomFactor) {
                level = 9;
            } else if (time >= 3600 * zoomFactor) {
                level = 8;
            } else if (time >= 2400 * zoomFactor) {
                level = 7;
            } else if (time >= 1200 * zoomFactor) {
                level = 6;
            } else if (time >= 600 * zoomFactor) {
                level = 5;
            } else if (time >= 480 * zoomFactor) {
                level = 4;
            } else if (time >= 240 * zoomFactor) {
                level = 3;
            } else if (time >= 120 * zoomFactor) {
                level = 2;
            } else if (time >= 40 * zoomFactor) {
                level = 1;
            } else {
                level = 0;
            }

            // Stays null for an unseeded sensor or level, which yields a new empty list below.
            ArrayList<Temperature> data = null;

            switch (sensor) {
                case SENSOR1:
                    data = zoomData1.get(level);
                    break;
                case SENSOR2:
                    data = zoomData2.get(level);
                    break;
                case SENSOR3:
                    data = zoomData3.get(level);
                    break;
            }

            if (data != null) {
                // append the latest raw temperature when the cached list lags behind it
                List<Temperature> temperatures = getDataList(sensor);
                // The open bucket has not been emitted yet, so the newest raw sample is usually
                // missing from the cached list. It is added to a copy so the cache itself is left
                // unchanged; without this step the chart would end at the last closed bucket.
                if (data.size() > 0 && temperatures.size() > 0) {
                    Temperature newestRaw = temperatures.get(temperatures.size() - 1);
                    Temperature lastCached = data.get(data.size() - 1);
                    if (lastCached.timestamp < newestRaw.timestamp) {
                        data = new ArrayList<>(data);
                        data.add(newestRaw);
                    }
                }
                // Without an append this is the internal cached list, shared with later cache
                // updates.
                return data;
            }

            return new ArrayList<>();
        }

        return getDataList(sensor);
    }

    /**
     * Index of the sensor's newest raw sample, or -1 when its list is empty or the sensor is
     * another constant.
     */
    public int getLastIndex(Sensor sensor) {
        switch (sensor) {
            case SENSOR1:
                return data1.size() - 1;
            case SENSOR2:
                return data2.size() - 1;
            case SENSOR3:
                return data3.size() - 1;
        }
        return -1;
    }

    /**
     * True when at least two of the three raw lists hold samples.
     */
    public boolean hasMultipleSensorData() {
        return (data1.size() > 0 && data2.size() > 0)
                || (data1.size() > 0 && data3.size() > 0)
                || (data2.size() > 0 && data3.size() > 0);
    }

    /**
     * Checks sensors in order 1, 2, 3 and returns the first with samples, or null when all lists
     * are empty.
     */
    public Sensor dataFromSensor() {
        if (data1.size() > 0) {
            return Sensor.SENSOR1;
        }
        if (data2.size() > 0) {
            return Sensor.SENSOR2;
        }
        if (data3.size() > 0) {
            return Sensor.SENSOR3;
        }
        return null;
    }

    /**
     * Searches the whole list; expects ascending timestamps.
     */
    public int findTemperature(List<Temperature> temperatureList, long timestamp) {
        return findTemperature(temperatureList, timestamp, 0, temperatureList.size());
    }

    /**
     * Recursive binary search over the half-open range [from, to). An exact match returns its
     * index; otherwise the search narrows until one element remains. The result is the last sample
     * not after the timestamp, or from when every sample is later. Example over timestamps 10, 20,
     * 30 with target 25: middle 1 (20) goes right, middle 2 (30) goes left, range [1,2) returns 1.
     * An empty list returns -1.
     */
    public int findTemperature(List<Temperature> temperatureList, long timestamp, int from, int to) {

        if (temperatureList.size() > 0) {

            int size = to - from;
            int middle = from + (size / 2);
            Temperature middleItem = temperatureList.get(middle);

            // middle equals from once the range holds one element, which ends the search on the
            // closest lower sample.
            if (middle == from || middle == to || middleItem.timestamp == timestamp) {
                return middle;
            }

            if (middleItem.timestamp > timestamp) {
                return findTemperature(temperatureList, timestamp, from, middle);
            } else {
                return findTemperature(temperatureList, timestamp, middle, to);
            }
        }
        return -1;
    }

    /**
     * Only a strictly earlier sample replaces the current first, so on equal timestamps the sample
     * stored first stays.
     */
    private void updateFirstTemperature(Temperature temperature) {
        if (firstTemperature == null || temperature.timestamp < firstTemperature.timestamp) {
            firstTemperature = temperature;
            startTs = temperature.timestamp;
        }
    }

    /**
     * Only a strictly later sample replaces the current last.
     */
    private void updateLastTemperature(Temperature temperature) {
        if (lastTemperature == null || temperature.timestamp > lastTemperature.timestamp) {
            lastTemperature = temperature;
            stopTs = temperature.timestamp;
        }
    }

    /**
     * Stretches the range to the current wall-clock time, but only once data exists (startTs above
     * 0); the next bounds update can move stopTs back to a sample's timestamp.
     */
    public void updateStopTs() {
        if (startTs > 0) {
            stopTs = System.currentTimeMillis();
        }
    }

    public long getStartTs() {
        return startTs;
    }

    public long getStopTs() {
        return stopTs;
    }

    /**
     * Divides by 1000, so a difference of 90000 gives 90.0.
     */
    public float getTimeRangeAsFloat() {
        return (stopTs - startTs) / 1000f;
    }

    public Temperature getLastTemperature() {
        return lastTemperature;
    }

    public Temperature getFirstTemperature() {
        return firstTemperature;
    }


    /**
     * Same difference as getTimeRangeAsFloat, left in timestamp units.
     */
    public long getTimeRange() {
        return stopTs - startTs;
    }


    /**
     * Clears in place, so lists previously returned by getDataList are emptied too. Key, min and
     * max maps are kept; the next addTemperature overwrites them on every level.
     */
    public void clearDataForSensor(Sensor sensor) {
        switch (sensor) {
            case SENSOR1:
                data1.clear();
                zoomData1.clear();
                break;
            case SENSOR2:
                data2.clear();
                zoomData2.clear();
                break;
            case SENSOR3:
                data3.clear();
                zoomData3.clear();
                break;
        }
        // With no last sample, the next addTemperature reseeds all the sensor's zoom levels.
        setLastZoomTemperature(sensor, null);
        // Recomputes bounds from the remaining sensors, dropping any wall-clock stopTs set by
        // updateStopTs.
        renewTemperatureBounds();
    }

    /**
     * Takes each list's first and last element as its earliest and latest, relying on ascending
     * order; with all lists empty the bounds stay 0 and null.
     */
    public void renewTemperatureBounds() {
        startTs = 0;
        stopTs = 0;
        firstTemperature = null;
        lastTemperature = null;
        if (data1.size() > 0) {
            updateFirstTemperature(data1.get(0));
            updateLastTemperature(data1.get(data1.size() - 1));
        }
        if (data2.size() > 0) {
            updateFirstTemperature(data2.get(0));
            updateLastTemperature(data2.get(data2.size() - 1));
        }
        if (data3.size() > 0) {
            updateFirstTemperature(data3.get(0));
            updateLastTemperature(data3.get(data3.size() - 1));
        }
    }


    /**
     * Replaces the lists with new objects, so lists handed out earlier keep their old samples.
     * With the last zoom samples null, the next addTemperature per sensor reseeds every level.
     */
    public void clearData() {
        data1 = new ArrayList<>();
        data2 = new ArrayList<>();
        data3 = new ArrayList<>();
        startTs = 0;
        stopTs = 0;
        firstTemperature = null;
        lastTemperature = null;

        zoomData1 = new SparseArray<>();
        zoomData2 = new SparseArray<>();
        zoomData3 = new SparseArray<>();

        maximums1 = new SparseArray<>();
        maximums2 = new SparseArray<>();
        maximums3 = new SparseArray<>();

        minimums1 = new SparseArray<>();
        minimums2 = new SparseArray<>();
        minimums3 = new SparseArray<>();

        lastZoom1Temperature = null;
        lastZoom2Temperature = null;
        lastZoom3Temperature = null;
    }

    /**
     * Builds CSV-style rows: one header, then every raw sample of sensor 1, 2 and 3 in that order,
     * each value rendered with String.valueOf.
     */
    public List<String[]> export() {

        List<String[]> export = new ArrayList<>();
        export.add(new String[]{
                "SENSOR",
                "TEMPERATUR",
                "TIMESTAMP",
                "SINGLE"});

        for (Temperature t : data1) {
            export.add(new String[]{
                    "1",
                    String.valueOf(t.temperature),
                    String.valueOf(t.timestamp),
                    String.valueOf(t.single)});
        }
        for (Temperature t : data2) {
            export.add(new String[]{
                    "2",
                    String.valueOf(t.temperature),
                    String.valueOf(t.timestamp),
                    String.valueOf(t.single)});
        }
        for (Temperature t : data3) {
            export.add(new String[]{
                    "3",
                    String.valueOf(t.temperature),
                    String.valueOf(t.timestamp),
                    String.valueOf(t.single)});
        }

        return export;
    }
}
