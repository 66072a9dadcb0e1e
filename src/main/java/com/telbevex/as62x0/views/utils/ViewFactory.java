/*
 * Static helpers that fill in menu items and pairing-list rows by looking up child views by id
 * inside a given view. Menu helpers set a title and an image; the title view is optional, but the
 * image view is used without a check. Pairing rows are either reset to an empty or add-demo slot
 * by clearPairingListItem(), or filled by populatePairingListItem() with name, sensor colour, ping
 * marker, signal and battery icons, the last two through the update methods.
 */
package com.telbevex.as62x0.views.utils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.utils.DrawableHelper;
import com.telbevex.as62x0.utils.MediaHelper;
import com.telbevex.as62x0.utils.UnitHelper;

public class ViewFactory {
    /**
     * Only the title's visibility changes, and here the title view must exist, unlike in the
     * populate methods.
     */
    public static void setMenuVisibility(View menuItem, int visibility) {
        TextView titleText = menuItem.findViewById(R.id.title);
        titleText.setVisibility(visibility);
    }

    public static void showMenu(View menuItem) {
        setMenuVisibility(menuItem, View.VISIBLE);
    }

    public static void hideMenu(View menuItem) {
        setMenuVisibility(menuItem, View.GONE);
    }

    public static void populateMenuItem(View menuItem, int textResourceId, int imageResourceId) {
        TextView titleText = menuItem.findViewById(R.id.title);
        ImageView imageView = menuItem.findViewById(R.id.image);

        // A layout without a title is allowed, but the image view below must be present.
        if (titleText != null) {
            titleText.setText(textResourceId);
        }

        imageView.setImageResource(imageResourceId);
    }

    public static void populateRecordMenuItem(View menuItem, String text, int imageResourceId) {
        TextView titleText = menuItem.findViewById(R.id.title);
        ImageView imageView = menuItem.findViewById(R.id.image);

        if (titleText != null) {
            titleText.setText(text);
        }

        imageView.setImageResource(imageResourceId);
    }

    public static void populateMenuItem(View menuItem, String text, int imageResourceId) {
        TextView titleText = menuItem.findViewById(R.id.title);
        ImageView imageView = menuItem.findViewById(R.id.image);

        if (titleText != null) {
            titleText.setText(text);
        }

        imageView.setImageResource(imageResourceId);
    }

    public static void updatePairingListItemBattery(View view, Integer batteryPct) {
        ImageView batteryImage = view.findViewById(R.id.battery);

        // A null percentage hides the icon; otherwise UnitHelper buckets the percentage and
        // MediaHelper maps the bucket to an image.
        if (batteryPct != null) {
            batteryImage.setVisibility(View.VISIBLE);
            batteryImage.setImageResource(MediaHelper.getBatteryImageResource(UnitHelper.getBatteryEnum(batteryPct)));
        } else {
            batteryImage.setVisibility(View.GONE);
        }
    }

    public static void updatePairingListItemRssi(View view, Integer rssi) {
        ImageView pairingItemRssiImage = view.findViewById(R.id.rssi);

        // Same pattern as battery: a null RSSI hides the icon, any value picks an image by signal
        // bucket.
        if (rssi != null) {
            pairingItemRssiImage.setVisibility(View.VISIBLE);
            pairingItemRssiImage.setImageResource(MediaHelper.getRssiImageResource(UnitHelper.getRssiEnum(rssi)));
        } else {
            pairingItemRssiImage.setVisibility(View.GONE);
        }
    }

    public static void clearPairingListItem(View view, Sensor sensor, boolean showAddDemo) {
        TextView name = view.findViewById(R.id.title);
        ImageView rssi = view.findViewById(R.id.rssi);
        ImageView battery = view.findViewById(R.id.battery);
        View circle = view.findViewById(R.id.sensorCircle);
        TextView ping = view.findViewById(R.id.sensorPing);
        ImageView addSensor = view.findViewById(R.id.addSensor);

        Drawable circleDrawable = circle.getBackground();
        // Switching on a null sensor throws NullPointerException; any sensor value other than the
        // three cases leaves the circle's current tint unchanged.
        switch (sensor) {
            case SENSOR1:
                DrawableHelper.setColorFilter(circleDrawable,
                        ResourcesCompat.getColor(circle.getResources(), R.color.colorSensor1, null));
                break;
            case SENSOR2:
                DrawableHelper.setColorFilter(circleDrawable,
                        ResourcesCompat.getColor(circle.getResources(), R.color.colorSensor2, null));
                break;
            case SENSOR3:
                DrawableHelper.setColorFilter(circleDrawable,
                        ResourcesCompat.getColor(circle.getResources(), R.color.colorSensor3, null));
                break;
            default:
                break;
        }

        // Hide the extra ImageViews
        battery.setVisibility(View.GONE);
        rssi.setVisibility(View.GONE);

        // An add-demo slot shows its label and the add icon; an empty slot shows neither.
        if (showAddDemo) {
            name.setText(R.string.pairing_add_demo);
            addSensor.setVisibility(View.VISIBLE);
        } else {
            name.setText("");
            addSensor.setVisibility(View.GONE);
        }

        ping.setVisibility(View.GONE);
    }

    public static void populatePairingListItem(View view, Sensor sensor, String nameStr, Integer rssiValue, Integer batteryPct, boolean ping) {
        TextView name = view.findViewById(R.id.title);
        View circle = view.findViewById(R.id.sensorCircle);
        TextView pingTxt = view.findViewById(R.id.sensorPing);

        // Text & colors
        if (TextUtils.isEmpty(nameStr)) {
            // TextUtils.isEmpty treats null as empty, so both fall back to the demo label.
            name.setText(R.string.label_as62x0_demo);
        } else {
            name.setText(nameStr);
        }

        Drawable circleDrawable = circle.getBackground();
        // Same per-sensor tint as clearPairingListItem(), with the same null rule.
        switch (sensor) {
            case SENSOR1:
                DrawableHelper.setColorFilter(circleDrawable,
                        ResourcesCompat.getColor(circle.getResources(), R.color.colorSensor1, null));
                break;
            case SENSOR2:
                DrawableHelper.setColorFilter(circleDrawable,
                        ResourcesCompat.getColor(circle.getResources(), R.color.colorSensor2, null));
                break;
            case SENSOR3:
                DrawableHelper.setColorFilter(circleDrawable,
                        ResourcesCompat.getColor(circle.getResources(), R.color.colorSensor3, null));
                break;
            default:
                break;
        }

        if (ping) {
            pingTxt.setVisibility(View.VISIBLE);
        } else {
            pingTxt.setVisibility(View.GONE);
        }

        // A null rssiValue or batteryPct hides the matching icon.
        updatePairingListItemRssi(view, rssiValue);
        updatePairingListItemBattery(view, batteryPct);
    }
}
