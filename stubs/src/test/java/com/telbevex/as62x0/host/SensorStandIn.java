// Stand-in for the AS62x0 sensor device: a BLE peripheral on Robolectric's Bluetooth shadows that
// advertises SERVICE_CELSIUS_0, serves the services and registers the app uses and answers every
// request from its own state, on the main looper as a real stack would.
package com.telbevex.as62x0.host;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telbevex.as62x0.services.ble.GattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One sensor in range from its creation on: scans find it by its advertisement, and each GATT
 * connection the app opens to it gets its services. The temperature register always reads the
 * current temperature, the battery a percentage; every other register reads what was last
 * written to it (zeros at power-up).
 */
public class SensorStandIn {
  private static final UUID TEMPERATURE = UUID.fromString(GattAttributes.CELSIUS0_REG0);
  private static final UUID BATTERY = UUID.fromString(GattAttributes.BATT_LEVEL);

  private final BluetoothDevice device;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<UUID, byte[]> registers = new HashMap<>();
  private final boolean newerFamily;
  private BluetoothGatt link;
  private int answer = BluetoothGatt.GATT_SUCCESS;
  private float temperature;
  private final int battery = 90;
  private final int rssi = -60;

  /** name: the Bluetooth name, the product id the app reads (AS621x / AS622x: newer family). */
  public SensorStandIn(String name, String address, float temperature) {
    this.temperature = temperature;
    newerFamily = name.contains("AS621") || name.contains("AS622");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::connecting);
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
        ScanRecord.parseFromBytes(advertisement(name)), rssi, SystemClock.elapsedRealtimeNanos()));
  }

  public void setTemperature(float temperature) {
    this.temperature = temperature;
  }

  /** As if the phone's stack refused to send the app's writes on the last link, until undone. */
  public void rejectWrites(boolean reject) {
    shadowOf(link).setWriteCharacteristicResult(reject ? BluetoothStatusCodes.ERROR_UNKNOWN : 0);
  }

  /** The sensor leaves range: its last link drops with a supervision timeout (status 8). */
  public void leaveRange() {
    shadowOf(link).getGattCallback()
        .onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED);
  }

  /** Whether the app has closed its last link to the sensor. */
  public boolean linkClosed() {
    return shadowOf(link).isClosed();
  }

  /** The GATT status that the sensor answers reads, writes and signal requests with. */
  public void answer(int status) {
    answer = status;
  }

  /** The register's bytes as the sensor holds them, most significant byte first. */
  public byte[] register(String uuid) {
    return registers.get(UUID.fromString(uuid));
  }

  /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
  private static byte[] advertisement(String name) {
    UUID service = UUID.fromString(GattAttributes.SERVICE_CELSIUS_0);
    byte[] text = name.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(23 + text.length).order(ByteOrder.LITTLE_ENDIAN)
        .put(new byte[] {2, 0x01, 0x06, 17, 0x07})
        .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
        .put((byte) (text.length + 1)).put((byte) 0x09).put(text).array();
  }

  private void connecting(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    link = gatt;
    shadow.setGattCallback(relay(shadow, shadow.getGattCallback()));
    int rw = PROPERTY_READ | PROPERTY_WRITE;
    shadow.addDiscoverableService(service(GattAttributes.SERVICE_CELSIUS_0, 2,
        GattAttributes.CELSIUS0_REG0, PROPERTY_READ, GattAttributes.CELSIUS0_REG1, rw,
        GattAttributes.CELSIUS0_REG2, rw, GattAttributes.CELSIUS0_REG3, rw));
    shadow.addDiscoverableService(service(GattAttributes.SERVICE_STATUS_MODE, 1,
        GattAttributes.DEMO_STATUS, PROPERTY_WRITE, GattAttributes.DEMO_COLOR, PROPERTY_WRITE));
    shadow.addDiscoverableService(service(GattAttributes.SERVICE_ALARM_STATUS, 1,
        GattAttributes.ALARM_BIT, rw));
    shadow.addDiscoverableService(service(GattAttributes.SERVICE_BATTERY, 1,
        GattAttributes.BATT_LEVEL, PROPERTY_READ));
    handler.post(() -> shadow.notifyConnection(device.getAddress()));
  }

  /** Registers of the given width in bytes: pairs of characteristic UUID and properties. */
  private BluetoothGattService service(String uuid, int width, Object... characteristics) {
    BluetoothGattService service =
        new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (int i = 0; i < characteristics.length; i += 2) {
      UUID id = UUID.fromString((String) characteristics[i]);
      BluetoothGattCharacteristic characteristic =
          new BluetoothGattCharacteristic(id, (Integer) characteristics[i + 1], 0);
      // The shadow answers a read only of a characteristic that holds a value, and the app's
      // setValue(int, format, 0) fills the bytes there are: one register's worth of zeros.
      characteristic.setValue(new byte[width]);
      service.addCharacteristic(characteristic);
      registers.putIfAbsent(id, new byte[width]);
    }
    return service;
  }

  /**
   * Takes the shadow's immediate calls, applies writes and computes reads, and hands each answer
   * to the app's callback later on the main looper; a closed client gets none.
   */
  private BluetoothGattCallback relay(ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
    return new BluetoothGattCallback() {
      private void later(Runnable answer) {
        handler.post(() -> {
          if (!shadow.isClosed()) {
            answer.run();
          }
        });
      }

      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
        later(() -> app.onConnectionStateChange(gatt, status, state));
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        later(() -> app.onServicesDiscovered(gatt, status));
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic, int ignored) {
        byte[] value = read(characteristic.getUuid());
        int status = answer;
        later(() -> {
          characteristic.setValue(value);
          app.onCharacteristicRead(gatt, characteristic, value, status);
        });
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, int ignored) {
        int status = answer;
        if (status == BluetoothGatt.GATT_SUCCESS) {
          registers.put(characteristic.getUuid(), characteristic.getValue().clone());
        }
        later(() -> app.onCharacteristicWrite(gatt, characteristic, status));
      }

      @Override
      public void onReadRemoteRssi(BluetoothGatt gatt, int ignored, int ignoredStatus) {
        int status = answer;
        later(() -> app.onReadRemoteRssi(gatt, rssi, status));
      }
    };
  }

  private byte[] read(UUID uuid) {
    if (uuid.equals(TEMPERATURE)) {
      // 1/128 °C a count, signed 16 bits; the older family holds 1/16 °C in the top 12 bits
      short value = (short) (newerFamily ? Math.round(temperature * 128)
          : Math.round(temperature * 16) << 4);
      return new byte[] {(byte) (value >> 8), (byte) value};
    } else if (uuid.equals(BATTERY)) {
      return new byte[] {(byte) battery};
    }
    return registers.get(uuid).clone();
  }
}
