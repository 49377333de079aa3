/*
 * Stand-in for the phone's mount service (android.os.storage.IMountService), which SDK 35 and the
 * host lack. It is not a rebuild: it holds only what MountUsbManager reaches by reflection, keeps
 * the USB cable's state in a field and shares or mounts the storage through Robolectric's
 * ShadowEnvironment, as the phone would.
 */
package android.os.storage;

import android.os.Environment;
import android.os.IBinder;

import org.robolectric.shadows.ShadowEnvironment;

public class IMountService {

    /** Whether a USB cable is in, as plugging it would set; out by default. */
    public static boolean usbCableConnected = false;

    public static class Stub {
        public static IMountService asInterface(IBinder binder) {
            // Ignores the binder and always returns a new instance; generated AIDL asInterface
            // returns null for a null binder.
            return new IMountService();
        }
    }

    public boolean isUsbMassStorageConnected() {
        return usbCableConnected;
    }

    /** Shares the storage with the computer, or takes it back. */
    public void setUsbMassStorageEnabled(boolean enable) {
        ShadowEnvironment.setExternalStorageState(
                enable ? Environment.MEDIA_SHARED : Environment.MEDIA_MOUNTED);
    }
}
