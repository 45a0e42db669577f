/*
 * Holds one image row: its content URI, id, file path, MIME type and orientation, all set once by
 * the constructor, with getters only and no setters.
 */
package com.htc.photo.widgets.album;

import android.net.Uri;

public class ImageCursorRow {

	private String mId = null;
	private String mImagePath = null;
	private String mMimeType=null;
	private Uri mUri=null;
	private int mOrientation = 0;
	
	public ImageCursorRow(Uri uri, String Id, String imagePath,String mimeType, int orientation) {
		mUri=uri;
		mId = Id;
		mImagePath = imagePath;
		mMimeType=mimeType;
		mOrientation = orientation;
	}

	public Uri getUri(){
		return mUri;
	}
	public String getId() {
		return mId;
	}

	public String getImagePath() {
		return mImagePath;
	}
	public String getMimeType(){
		return mMimeType;
	}

	public int getOrientation() {
	    return mOrientation;
	}
}
