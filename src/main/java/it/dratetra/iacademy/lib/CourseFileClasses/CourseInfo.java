/*
 * Holds one catalog entry for a course read from a JSON object, with its title, author, price,
 * identifiers, URLs and similar fields. SetThumbNail shows the course thumbnail from a static
 * cache keyed by the course UUID. On a cache miss it downloads the image on a background thread
 * and posts it back to the calling thread.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class CourseInfo {

	public Boolean mAcquired = false;
	public String mAuthor;
	public int mCourseSize;
	public String mCopyright;
	public Boolean mFree;
	public UUID mIdentifier;
    public String mIdentifierString;
	public float mPrice;
	public Boolean mOwned;
	public String mSubtitle;
	public String mTitle;
	public String mVersion;
    public String mProductIdentifier;
    public String mScreenshotLarge;
    public String mThumbURLOriginal;
	public String mSummary;
	public Boolean mShowScreenshot;
	String mThumbURL;
	String mFileURL;
	String Password;
	List<String> tagList;
	String mReleaseDate;
	String mCustomer;
	
	/**
	 * Weak keys: a cached bitmap can be dropped once its UUID key is no longer referenced
	 * elsewhere. Synchronized, as download threads write it while the UI thread reads it.
	 */
	private static final Map<UUID, Bitmap> imageMap = Collections.synchronizedMap(new WeakHashMap<UUID, Bitmap>()); 
	
	public CourseInfo(JSONObject courseObject){
        mThumbURL = Utilities.StringFromJsonObject(courseObject, "thumburl");
        mTitle = Utilities.StringFromJsonObject(courseObject, "title");
        mAuthor = Utilities.StringFromJsonObject(courseObject, "author");
        // An absent or unparsable price counts as 0, which makes the course free.
        try {
            mPrice = Float.parseFloat(Utilities.StringFromJsonObject(courseObject, "price"));
        } catch (Exception e) {
            mPrice = 0;
        }

        // Prices below 0.01 count as free, so 0.005 is free and 0.01 is not.
        mFree = (mPrice < .01 ? true : false);
        mReleaseDate = Utilities.StringFromJsonObject(courseObject, "created_at") ;
        mCopyright = Utilities.StringFromJsonObject(courseObject, "copyright");
        mCourseSize = Utilities.IntegerFromJsonObject(courseObject, "course_size");
        mVersion = Utilities.StringFromJsonObject(courseObject, "version");

        mIdentifierString = Utilities.StringFromJsonObject(courseObject, "course_identifier");
        // A missing or malformed course_identifier makes UUID.fromString throw, so the object is
        // not built.
        mIdentifier = UUID.fromString(mIdentifierString);

        mSubtitle = Utilities.StringFromJsonObject(courseObject, "subtitle");
        // Only the exact string "true" marks the course as owned.
        mOwned = Utilities.StringFromJsonObject(courseObject, "owned").equals("true");
        mProductIdentifier = Utilities.StringFromJsonObject(courseObject, "product_identifier");
        mThumbURLOriginal = Utilities.StringFromJsonObject(courseObject, "thumburl_original");
        mScreenshotLarge = Utilities.StringFromJsonObject(courseObject, "screenshot_large");
        mSummary = Utilities.StringFromJsonObject(courseObject, "summary");
        mShowScreenshot = Utilities.BoolFromJsonObject(courseObject, "show_screenshot", true);
	}


	/**
	 * The caller should set the view's tag to this course's UUID. The downloaded image is applied
	 * only while the tag still matches, so a view reused for another course keeps that course's
	 * image.
	 */
	public void SetThumbNail(final ImageView destImageView){
		
		if (imageMap.containsKey(mIdentifier))
		{ 
			destImageView.setImageBitmap(imageMap.get(mIdentifier));
		}
		else
		{
			// Created on the calling thread so that the posted runnable runs there; call this from
			// the UI thread.
			final Handler handler = new Handler();
			new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						final Bitmap thumbnail = Webrequest.getImageBitmap(mThumbURL);
						
						if (thumbnail!=null) 
						{
							// Cached before posting, so later calls for this course skip the
							// download. A null bitmap is neither cached nor shown.
							imageMap.put(mIdentifier, thumbnail);
							
							handler.post(new Runnable() {
								public void run() {
									if (destImageView.getTag().equals(mIdentifier))
										destImageView.setImageBitmap(thumbnail);
								}
							});
						}
						
					} catch (Exception e) {
						// Download failures are only logged, and the view keeps whatever image it
						// had.
						e.printStackTrace();
					}
				}
				
			}).start();
		}
	}

}
