/*
 * Reports which storage volumes the device has (external, phone and internal), their mount states,
 * their media-store content URIs and the camera, download and thumbnail folders under each root.
 * Everything is static. Support flags, root paths and URIs are fixed at class load, while the
 * storage states are cached and re-read from Environment whenever a caller passes a refresh flag.
 * The state getters feed the mounted, checking, error and ready predicates. getStorageStateByType
 * picks which volume's state applies to an album folder type, and getFolderErrorMsg turns that
 * state into a message resource id or a sentinel code.
 */
package com.htc.photo.widgets.album;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.htc.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.htc.photo.widgets.R;

public class DeviceStorageManager {

	/**
	 * Folder-type keys; getStorageStateByType tests them with contains, so a longer type string
	 * that embeds one of these keys still matches.
	 */
	public static final String PHONE_STORAGE = "com.htc.HTCAlbum.PHONE_STORAGE";
	public static final String CAMERA_SHOTS = "com.htc.HTCAlbum.CAMERA_SHOTS";
	public static final String LOCAL_FOLDER = "com.htc.HTCAlbum.LOCAL_FOLDER";
	public static final String ALL_DOWNLOADS = "com.htc.HTCAlbum.ALL_DOWNLOADS";
	public static final String ALL_PHOTOS = "com.htc.HTCAlbum.ALL_PHOTOS";
	public static final String ALL_VIDEOS = "com.htc.HTCAlbum.ALL_VIDEOS";
	public static final String MY_FAVORITES = "com.htc.HTCAlbum.MY_FAVORITES";
	
	/**
	 * Suffixes appended directly to a storage root path to form the lazily cached folder paths.
	 */
	public static final String FOLDER_DOWNLOAD = "/download";
	public static final String FOLDER_CAMERA = "/dcim";
	public static final String FOLDER_THUMBNAIL  = "/.thumbnails";
	public static final String FOLDER_FROYO_PREFIX = "/mnt";
	
	private static final boolean m_bSupportInternalStorage = true;
	/**
	 * Bitmask read once at class load; the two flags below are derived from it and never change
	 * afterwards.
	 */
	private static final int m_nSupportedStorages = Environment.getSupportedStorages();
	// bit 2: phone storage, bit 1: external storage
	private static final boolean m_bSupportPhoneStorage = (m_nSupportedStorages & 2) != 0;
	private static final boolean m_bSupportExternalStorage = (m_nSupportedStorages & 1) != 0;
	
	private static final String m_szDefaultStoragePath = Environment.getDefaultStorageDirectory().getPath();
	private static final String m_szExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Falls back to an empty string when the platform has no phone storage directory, so the path
	 * getters never return null.
	 */
	private static final String m_szPhoneStoragePath = Environment.getPhoneStorageDirectory() != null ? Environment.getPhoneStorageDirectory().getPath() : "";
	/**
	 * Lazily built folder paths, filled on first use and never reset; they are built from roots
	 * that are fixed at class load.
	 */
	private static String m_szExternalCameraPath = null;
	private static String m_szExternalDownloadPath = null;
	private static String m_szExternalThumbnailPath = null;
	private static String m_szPhoneCameraPath = null;
	private static String m_szPhoneDownloadPath = null;
	private static String m_szPhoneThumbnailPath = null;
	
	/**
	 * Cached states, seeded at class load and replaced either by a refreshing getter or by the
	 * setters below.
	 */
	private static String m_szExternalStorageState = Environment.getExternalStorageState();
	private static String m_szPhoneStorageState = Environment.getPhoneStorageState();
	
	private static final Uri m_uriExternalPhotos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri m_uriExternalPhotosThumbs = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	private static final Uri m_uriExternalVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	private static String TAG = "DeviceStorageManager";
	
	private static final Uri m_uriPhonePhotos = MediaStore.Images.Media.getContentUri("phoneStorage");
	private static final Uri m_uriPhonePhotosThumbs = MediaStore.Images.Thumbnails.getContentUri("phoneStorage");
	private static final Uri m_uriPhoneVideos = MediaStore.Video.Media.getContentUri("phoneStorage");
	
	/**
	 * The internal-storage flag is the constant true, so these three resolve to the platform's
	 * internal content URIs.
	 */
	private static final Uri m_uriInternalPhotos = (m_bSupportInternalStorage) ? 
		MediaStore.Images.Media.INTERNAL_CONTENT_URI : m_uriExternalPhotos;
	private static final Uri m_uriInternalPhotosThumbs = (m_bSupportInternalStorage) ?
		MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI : m_uriExternalPhotosThumbs;
	private static final Uri m_uriInternalVideos = (m_bSupportInternalStorage) ?
		MediaStore.Video.Media.INTERNAL_CONTENT_URI : m_uriExternalVideos;
	
	// If there's a built-in non-removable storage in addition to the removable SDCARD,
	// then you should query the phone storage only when m_bSupportPhoneStorage is true

public static boolean isSupportInternalStorage() {
		return m_bSupportInternalStorage;
	}
	
	public static boolean isSupportPhoneStorage() {
		return m_bSupportPhoneStorage;
	}
	
	public static boolean isSupportExternalStorage(){
		return m_bSupportExternalStorage;
	}
	
	public static Uri getExternalPhotosUri() {
		return m_uriExternalPhotos;
	}
	
	public static Uri getExternalPhotosThumbsUri() {
		return m_uriExternalPhotosThumbs;
	}
	
	public static Uri getExternalVideosUri() {
		return m_uriExternalVideos;
	}
	
	public static Uri getPhonePhotosUri() {
		return m_uriPhonePhotos;
	}
	
	public static Uri getPhonePhotosThumbsUri() {
		return m_uriPhonePhotosThumbs;
	}
	
	public static Uri getPhoneVideosUri() {
		return m_uriPhoneVideos;
	}
	
	public static Uri getInternalPhotosUri() {
		return m_uriInternalPhotos;
	}
	
	public static Uri getInternalPhotosThumbsUri() {
		return m_uriInternalPhotosThumbs;
	}
	
	public static Uri getInternalVideosUri() {
		return m_uriInternalVideos;
	}
	
	public static String getDefaultStoragePath() {
		return m_szDefaultStoragePath;
	}
	
	public static String getExternalStoragePath() {
		return m_szExternalStoragePath;
	}
	
	public static String getPhoneStoragePath() {
		return m_szPhoneStoragePath;
	}
		
	/**
	 * Built under the camera folder, not directly under the root: a root of "/sdcard" gives
	 * "/sdcard/dcim/.thumbnails".
	 */
	public static String getExternalStorageThumbnailPath(){
		if (m_szExternalThumbnailPath == null)
			m_szExternalThumbnailPath = getExternalStorageCameraPath() + FOLDER_THUMBNAIL;
		return m_szExternalThumbnailPath;
	}
	
	public static String getPhoneStorageThumbnailPath(){
		if (m_szPhoneThumbnailPath == null)
			m_szPhoneThumbnailPath = getPhoneStorageCameraPath() + FOLDER_THUMBNAIL;
		return m_szPhoneThumbnailPath;
	}
	
	public static void setPhoneStorageState(String state)
	{
		m_szPhoneStorageState = state;
	}
	
	/**
	 * If the phone volume is mounted, this queries the media scanner URI. When its first row's
	 * first column names "phoneStorage", the cached state is overwritten with "checking" to show a
	 * scan is in progress. The final non-refreshing read returns that override instead of asking
	 * Environment again.
	 */
	public static String getPhoneStorageState(boolean bRefresh, ContentResolver cr) {
		if(isPhoneMediaMounted(bRefresh))
		{
	        Uri muri = MediaStore.getMediaScannerUri();
	        Cursor c = cr.query(muri, null,
	                null, null, null);
	        if(c!=null)
	        {
		        if(c.moveToFirst())
		        {
		            String vol = c.getString(0);
		            Log.i("mediaTag", "scanner state " + vol);
		            if(vol.equals("phoneStorage"))
		            {
		            	setPhoneStorageState("checking");
		            }
		        }
		        c.close();
	        }
		}
		return getPhoneStorageState(false);
	}
	
	/**
	 * Asks Environment only when nothing is cached or bRefresh is true; otherwise it returns the
	 * cached value, which may come from setPhoneStorageState.
	 */
	public static String getPhoneStorageState(boolean bRefresh) {
		if (m_szPhoneStorageState == null || bRefresh)
			m_szPhoneStorageState = Environment.getPhoneStorageState();
		return m_szPhoneStorageState;
	}

	public static void setExternalStorageState(String state)
	{
		m_szExternalStorageState = state;
	}
	
	/**
	 * Same flow as the phone variant, but it matches the scanner volume name "external" and
	 * overrides the external cached state.
	 */
	public static String getExternalStorageState(boolean bRefresh, ContentResolver cr) {
		if(isExternalMediaMounted(bRefresh))
		{
	        Uri muri = MediaStore.getMediaScannerUri();
	        Cursor c = cr.query(muri, null,
	                null, null, null);
	        if(c!=null)
	        {
		        if(c.moveToFirst())
		        {
		            String vol = c.getString(0);
		            Log.i("mediaTag", "scanner state " + vol);
		            if(vol.equals("external"))
		            {
		            	setExternalStorageState("checking");
		            }
		        }
		        c.close();
	        }
		}
		return getExternalStorageState(false);
	}
	
	public static String getExternalStorageState(boolean bRefresh) {
		if (m_szExternalStorageState == null || bRefresh)
			m_szExternalStorageState = Environment.getExternalStorageState();
		return m_szExternalStorageState;
	}
	
	private static boolean isStorageMediaMounted(String State) {
		return Environment.MEDIA_MOUNTED.equals(State);
	}
	
	private static boolean isStorageMediaReadOnly(String State) {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(State);
	}
	
	private static boolean isStorageMediaShared(String State) {
		return Environment.MEDIA_SHARED.equals(State);
	}
	
	public static boolean isExternalMediaMounted(boolean bRefresh) {
		return isStorageMediaMounted(getExternalStorageState(bRefresh));
	}
	
	/**
	 * The no-argument forms always refresh the cached state before testing it.
	 */
	public static boolean isExternalMediaMounted() {
		return isStorageMediaMounted(getExternalStorageState(true));
	}
	
	public static boolean isPhoneMediaMounted(boolean bRefresh) {
		return isStorageMediaMounted(getPhoneStorageState(bRefresh));
	}
	
	public static boolean isPhoneMediaMounted() {
		return isStorageMediaMounted(getPhoneStorageState(true));
	}
	
	/**
	 * True if either volume is currently being checked; with bRefresh true, the external state is
	 * refreshed first and the phone state only when external is not checking.
	 */
	public static boolean isStorageChecking(boolean bRefresh) {
		return isExternalStorageChecking(bRefresh) ||
			isPhoneStorageChecking(bRefresh);
	}
	
	public static boolean isPhoneStorageChecking(boolean bRefresh) {
		return Environment.MEDIA_CHECKING.equals(getPhoneStorageState(bRefresh));
	}
	
	public static boolean isExternalStorageChecking(boolean bRefresh) {
		return Environment.MEDIA_CHECKING.equals(getExternalStorageState(bRefresh));
	}
	
	/**
	 * Checking, mounted and mounted-read-only are not errors, so a volume that is still being
	 * prepared does not count as failed.
	 */
	public static boolean isStorageStateError(String State) {
		return Environment.MEDIA_SHARED.equals(State) ||
			Environment.MEDIA_BAD_REMOVAL.equals(State) ||
			Environment.MEDIA_NOFS.equals(State) ||
			Environment.MEDIA_REMOVED.equals(State) ||
			Environment.MEDIA_UNMOUNTABLE.equals(State) ||
			Environment.MEDIA_UNMOUNTED.equals(State);
	}
	
	public static boolean isPhoneStorageStateError(boolean bRefresh) {
		return isStorageStateError(getPhoneStorageState(bRefresh));
	}
	
	public static boolean isExternalStorageStateError(boolean bRefresh) {
		return isStorageStateError(getExternalStorageState(bRefresh));
	}
	
	/**
	 * True only when external is in an error state and, on devices with phone storage, phone is
	 * too. The && short-circuits, so the phone state is refreshed only when external has already
	 * failed.
	 */
	public static boolean noActiveStorage(boolean bRefresh) {
		boolean bRes = isExternalStorageStateError(bRefresh);
		if (m_bSupportPhoneStorage) {
			bRes = bRes && isPhoneStorageStateError(bRefresh);
		}
		return bRes;
	}
	
	/**
	 * A mounted volume is always ready; a read-only one is ready only when the caller does not
	 * need to write.
	 */
	private static boolean isStorageReady(String state, boolean requireWriteAccess) {
		return isStorageMediaMounted(state) ||
			(!requireWriteAccess && isStorageMediaReadOnly(state));
	}
	
	public static boolean isAllStorageReady() {
		return isAllStorageReady(true);
	}
	
	/**
	 * An OR across volumes: any single ready volume makes this true. Both states are refreshed
	 * each call.
	 */
	public static boolean isAllStorageReady(boolean requireWriteAccess) {
		boolean bRes = isExternalStorageReady(requireWriteAccess);
		if (m_bSupportPhoneStorage) {
			bRes |= isPhoneStorageReady(requireWriteAccess);
		}
		return bRes;
	}
	
	public static boolean isExternalStorageReady(boolean requireWriteAccess) 
	{
		return isStorageReady(getExternalStorageState(true), requireWriteAccess);
	}
	
	public static boolean isPhoneStorageReady(boolean requireWriteAccess) 
	{
		return isStorageReady(getPhoneStorageState(true), requireWriteAccess);
	}
	
	/**
	 * Substring tests on the roots. A path containing the external root is rejected before the
	 * phone root is checked, so a file under the external root never counts as phone storage, even
	 * if the phone root also appears in it.
	 */
	public static boolean isFileOnPhoneStorage(String path) {
		return m_bSupportPhoneStorage && 
			path != null &&
			!path.contains(getExternalStoragePath()) &&
			path.contains(getPhoneStoragePath());
	}
	
	public static String getExternalStorageCameraPath(){
		if (m_szExternalCameraPath == null)
			 m_szExternalCameraPath = getExternalStoragePath() + FOLDER_CAMERA;
		return m_szExternalCameraPath;
	}
	
	public static String getExternalStorageDownloadPath(){
		if (m_szExternalDownloadPath == null)
			m_szExternalDownloadPath = getExternalStoragePath() + FOLDER_DOWNLOAD;
		return m_szExternalDownloadPath;
	}
	
	public static String getPhoneStorageCameraPath(){
		if (m_szPhoneCameraPath == null)
			m_szPhoneCameraPath = getPhoneStoragePath() + FOLDER_CAMERA;
		return m_szPhoneCameraPath;
	}
	
	public static String getPhoneStorageDownloadPath(){
		if (m_szPhoneDownloadPath == null)
			m_szPhoneDownloadPath = getPhoneStoragePath() + FOLDER_DOWNLOAD;
		return m_szPhoneDownloadPath;
	}
	
	// Picks the storage state that applies to the given folder type
	public static String getStorageStateByType(String folderType)
	{
		String status = getExternalStorageState(true);
		if (DeviceStorageManager.isSupportPhoneStorage()) {
			if (folderType.contains(DeviceStorageManager.CAMERA_SHOTS)
					|| folderType.contains(DeviceStorageManager.ALL_DOWNLOADS)
					|| folderType.contains(DeviceStorageManager.ALL_PHOTOS)
					|| folderType.contains(DeviceStorageManager.ALL_VIDEOS)
					|| folderType.contains(DeviceStorageManager.MY_FAVORITES)) {
					// Either branch leaves the phone state freshly read. If noActiveStorage
					// returns true, it has already refreshed phone; if it returns false,
					// isPhoneStorageReady refreshes it. The non-refreshing read after this is
					// therefore current.
					if (DeviceStorageManager.noActiveStorage(true) || DeviceStorageManager.isPhoneStorageReady(false)) {
						status = DeviceStorageManager.getPhoneStorageState(false);
					} 
			} else if (folderType.contains(DeviceStorageManager.PHONE_STORAGE)) {
				status = DeviceStorageManager.getPhoneStorageState(true);
			}
		}
		
		return status;
	}
	
	/**
	 * Returns a string resource id for shared, removed, bad-removal, unmounted or unmountable
	 * states; -2 when the chosen volume is mounted; and -1 for anything else, such as checking or
	 * read-only.
	 */
	public static int getFolderErrorMsg(String folder)
    {
    	int nMsgResId = -1;

    	String status = getStorageStateByType(folder);
		if (isStorageMediaShared(status)) {
			nMsgResId = R.string.sdcard_shared;
		} else if (Environment.MEDIA_REMOVED.equals(status)
				|| Environment.MEDIA_BAD_REMOVAL.equals(status)) {
			nMsgResId =  R.string.sdcard_removed;
		} else if (Environment.MEDIA_UNMOUNTED.equals(status)) {
			nMsgResId =  R.string.sdcard_ejected;
		} else if (Environment.MEDIA_UNMOUNTABLE.equals(status)) {
			// Unmountable reuses the removed message rather than having one of its own.
			nMsgResId =  R.string.sdcard_removed;
		} else if (DeviceStorageManager.isStorageMediaMounted(status)) {
			// -2 marks a mounted volume that needs no message, distinct from the -1 used for
			// unrecognised states.
			nMsgResId = -2;
		} else {
			Log.d("PhotoWidgets", "Storage status: " + status);
			nMsgResId =  -1;
		}
		return nMsgResId;
    }
}
