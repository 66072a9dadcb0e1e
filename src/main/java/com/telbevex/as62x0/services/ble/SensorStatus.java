/*
 * Packs five on/off flags into a status word, one bit each from paired (0x01) through ping,
 * recording and LED up to alert (0x10). Each setter stores its bit or zero.
 */
package com.telbevex.as62x0.services.ble;

public class SensorStatus {

    private int paired = 0x0000;
    private int ping = 0x0000;
    private int recording = 0x0000;
    /**
     * Because this default is on, a new object's getStatus returns 8.
     */
    private int led = 0x0008;                   // led on by default
    private int alert = 0x0000;

    public void setPaired(boolean enabled) {
        if (enabled) {
            paired = 0x0001;
        } else {
            paired = 0x0000;
        }
    }

    public void setPing(boolean enabled) {
        if (enabled) {
            ping = 0x0002;
        } else {
            ping = 0x0000;
        }
    }

    public void setRecording(boolean enabled) {
        if (enabled) {
            recording = 0x0004;
        } else {
            recording = 0x0000;
        }
    }

    public void setLed(boolean enabled) {
        if (enabled) {
            led = 0x0008;
        } else {
            led = 0x0000;
        }
    }

    public void setAlert(boolean enabled) {
        if (enabled) {
            alert = 0x0010;
        } else {
            alert = 0x0000;
        }
    }

    public int getStatus() {
        // Separate bits make XOR work like OR; paired and recording set with the default LED give
        // 1^4^8 = 13. Unlike SensorConfiguration, the bytes are not swapped.
        return paired ^ ping ^ recording ^ led ^ alert;
    }
}
