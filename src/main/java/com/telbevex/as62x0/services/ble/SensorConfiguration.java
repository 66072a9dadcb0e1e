/*
 * Builds a 16-bit sensor configuration word from separate bit fields. Each setter stores either
 * its field's bit pattern or zero, and getConfiguration combines all fields and swaps the two
 * bytes. Every field starts at a default, so a new object gives a complete word without any setter
 * call. Setters can run in any order; only the last value set for a field counts.
 */
package com.telbevex.as62x0.services.ble;

import com.telbevex.as62x0.enums.AlertMode;
import com.telbevex.as62x0.enums.SampleMode;

public class SensorConfiguration {

    /**
     * dataWidth, polarity and general have no setters, so bits 0x0010, 0x0400 and 0x4000 are
     * always set.
     */
    private int dataWidth = 0x0010;
    private int alarm = 0x0000;                         // alarm bit off by default
    /**
     * 0x0080 is also what SAMPLE4 selects.
     */
    private int sampleRate = 0x0080;                    // default 128
    private int sleepMode = 0x0000;                     // disabled by default
    private int alertMode = 0x0200;                     // interrupt by default
    private int polarity = 0x0400;
    private int consecutiveFaults = 0x0000;
    private int general = 0x4000;
    private int singleShotConversion = 0x0000;          // disabled by default

    public void setAlarm(boolean enable) {
        if (enable) {
            alarm = 0x0020;
        } else {
            alarm = 0x0000;
        }
    }

    public void setSampleRate(SampleMode sampleRate) {
        // The field takes bits 6 and 7: SAMPLE14, SAMPLE1, SAMPLE4 and SAMPLE8 map to 0 to 3
        // shifted left by 6. Any other mode leaves the field unchanged, and a null mode throws
        // NullPointerException at the switch.
        switch (sampleRate) {
            case SAMPLE14:
                this.sampleRate = 0x0000;
                break;
            case SAMPLE1:
                this.sampleRate = 0x0040;
                break;
            case SAMPLE4:
                this.sampleRate = 0x0080;
                break;
            case SAMPLE8:
                this.sampleRate = 0x00C0;
                break;
        }
    }

    public void setSleepMode(boolean enable) {
        if (enable) {
            sleepMode = 0x0100;
        } else {
            sleepMode = 0x0000;
        }
    }

    public void setAlertMode(AlertMode mode) {
        if (mode == AlertMode.INTERRUPT) {
            alertMode = 0x0200;
        } else {
            alertMode = 0x0000;
        }
    }

    public void setConsecutiveFaults(int faults) {
        // Only 2, 4 and 6 set bits 11 and 12, as values 1 to 3. Any other count, including 1, 0 or
        // negative numbers, clears them.
        switch (faults) {
            case 2:
                consecutiveFaults = 0x0800;
                break;
            case 4:
                consecutiveFaults = 0x1000;
                break;
            case 6:
                consecutiveFaults = 0x1800;
                break;
            default:
                consecutiveFaults = 0x0000;
                break;
        }
    }

    public void setSingleShotConversion(boolean enable) {
        if (enable) {
            singleShotConversion = 0x8000;
        } else {
            singleShotConversion = 0x0000;
        }
    }

    // Combined 16-bit register value with its two bytes swapped
    public int getConfiguration() {
        // The fields use separate bits, so XOR works like OR. With the defaults the word is
        // 0x4690; swapping gives 0x9046 as a short, which sign-extends to -28602. The int is
        // negative whenever the original low byte has its top bit set.
        return Short.reverseBytes((short) (dataWidth ^
                alarm ^
                sampleRate ^
                sleepMode ^
                alertMode ^
                polarity ^
                consecutiveFaults ^
                general ^
                singleShotConversion));
    }


}
