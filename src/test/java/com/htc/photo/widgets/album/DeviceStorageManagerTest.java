/*
 * Checks how DeviceStorageManager reads storage state under Robolectric. It covers the folder
 * message for each external-storage state and which storage a folder type follows. It also covers
 * which paths count as phone storage and the internal thumbnails uri. Folder types are built as
 * kind, bucket id and name, taken from the class's own constants.
 */
package com.htc.photo.widgets.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.MediaStore;

import com.htc.photo.widgets.Photos;
import com.htc.photo.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageManagerTest {
    /**
     * One folder type for each kind, so each storage rule can be checked separately.
     */
    private static final String LOCAL = DeviceStorageManager.LOCAL_FOLDER + " 1 Pictures";
    private static final String CAMERA = DeviceStorageManager.CAMERA_SHOTS + " 2 Camera";
    private static final String PHONE = DeviceStorageManager.PHONE_STORAGE + " 3 Notes";

    @Test
    public void eachStorageStateHasItsFolderMessage() {
        String[] states = {Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED, Environment.MEDIA_UNMOUNTED,
                Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_MOUNTED, Environment.MEDIA_CHECKING};
        // Removed and unmountable share one message and unmounted uses the ejected one; mounted
        // and checking expect the codes -2 and -1 rather than a string resource.
        int[] messages = {R.string.sdcard_shared, R.string.sdcard_removed, R.string.sdcard_ejected,
                R.string.sdcard_removed, -2, -1};
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            // The state is passed as the assertion message, so a failure names the state that
            // broke.
            assertEquals(states[i], messages[i], DeviceStorageManager.getFolderErrorMsg(LOCAL));
        }
    }

    @Test
    public void theFolderTypeChoosesTheStorageWhoseStateCounts() {
        // The phone storage directory has not been created yet, so the phone folder reads as
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // phone storage removed: aggregate and local folders read the card, the phone folder the phone
        assertEquals(Environment.MEDIA_MOUNTED, DeviceStorageManager.getStorageStateByType(CAMERA));
        assertEquals(Environment.MEDIA_MOUNTED, DeviceStorageManager.getStorageStateByType(LOCAL));
        assertEquals(Environment.MEDIA_REMOVED, DeviceStorageManager.getStorageStateByType(PHONE));
        assertFalse(DeviceStorageManager.noActiveStorage(true));

        // With the card shared, the camera folder reads removed while the local folder reports the
        // card's own state, and no storage counts as active.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertEquals(Environment.MEDIA_REMOVED, DeviceStorageManager.getStorageStateByType(CAMERA));
        assertEquals(Environment.MEDIA_SHARED, DeviceStorageManager.getStorageStateByType(LOCAL));
        assertTrue(DeviceStorageManager.noActiveStorage(true));

        // Creating the phone storage directory is enough to mount it, after which the camera
        // folder follows the phone.
        Photos.mountPhoneStorage();
        assertEquals(Environment.MEDIA_MOUNTED, DeviceStorageManager.getStorageStateByType(CAMERA));
        assertEquals(Environment.MEDIA_MOUNTED, DeviceStorageManager.getStorageStateByType(PHONE));
        assertFalse(DeviceStorageManager.noActiveStorage(true));
    }

    @Test
    public void onlyPathsOutsideTheCardAndOnThePhoneAreOnPhoneStorage() {
        String phone = DeviceStorageManager.getPhoneStoragePath();
        String card = DeviceStorageManager.getExternalStoragePath();
        assertTrue(DeviceStorageManager.isFileOnPhoneStorage(phone + "/DCIM/a.jpg"));
        assertFalse(DeviceStorageManager.isFileOnPhoneStorage(card + "/DCIM/a.jpg"));
        // A card path that contains the phone path later on is still not on phone storage.
        assertFalse(DeviceStorageManager.isFileOnPhoneStorage(card + phone + "/a.jpg"));
        // A null path is not on phone storage.
        assertFalse(DeviceStorageManager.isFileOnPhoneStorage(null));
    }

    @Test
    public void theInternalThumbnailsAreOnTheInternalVolume() {
        assertEquals(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, DeviceStorageManager.getInternalPhotosThumbsUri());
    }
}
