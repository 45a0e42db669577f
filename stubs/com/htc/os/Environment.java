/*
 * Stand-in for the vendor's storage additions to android.os.Environment that
 * DeviceStorageManager calls; every other member stays the platform's.
 */
package com.htc.os;

import java.io.File;

public class Environment extends android.os.Environment {
    private static final int EXTERNAL_STORAGE = 1;
    private static final int PHONE_STORAGE = 2;

    public static int getSupportedStorages() {
        return EXTERNAL_STORAGE | PHONE_STORAGE;
    }

    public static File getDefaultStorageDirectory() {
        return getExternalStorageDirectory();
    }

    /** The phone's built-in storage: a folder beside the external storage folder. */
    public static File getPhoneStorageDirectory() {
        return new File(getExternalStorageDirectory().getParentFile(), "phone_storage");
    }

    public static String getPhoneStorageState() {
        return getPhoneStorageDirectory().isDirectory() ? MEDIA_MOUNTED : MEDIA_REMOVED;
    }
}
