// Stand-in for the FTDI D2xx driver: one cable, wired to the receiver stand-in held in receiver.
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;

import receiver.Receiver;

public class D2xxManager {
    public static final byte FT_BITMODE_RESET = 0x00;
    public static final byte FT_BITMODE_CBUS_BITBANG = 0x20;
    public static Receiver receiver = new Receiver();

    public static class D2xxException extends IOException {
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        return new D2xxManager();
    }

    public boolean setVIDPID(int vendorId, int productId) {
        return true;
    }

    public int createDeviceInfoList(Context context) {
        // This is always 1; the real driver counts devices.
        return 1;
    }

    public FT_Device openByIndex(Context context, int index) {
        return new FT_Device();
    }
}
