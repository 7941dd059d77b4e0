package com.zaldaren.adhandler;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.zaldaren.ad.utils.AdUtils;
import com.zaldaren.adhandler.adapters.AdHandlerAdapter;
import com.zaldaren.adhandler.adapters.PontiflexAdapter;
import com.zaldaren.adhandler.obj.Contact;
import com.zaldaren.adhandler.obj.Extra;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Process-wide ad settings and the app's handler. Messages to the handler: 3 before every ad
 * attempt, 2 when the app's config has loaded, 1 (arg1 = network id) when an interstitial is
 * ready, 5 and 6 when the config turns Leadbolt or Applovin push ads on.
 */
public class AdHandlerData {
	private static final String INFO_URL = "https://opt.adserver.example/sdk/info/?platform=android&app=%s&version=%s&lib=%s&hid=%s";
	private static final int BANNER_WIDTH = 320;
	private static final int BANNER_HEIGHT = 50;
	private static final int SOCIAL_PLACE_HEIGHT = 24;

	private static Handler adHandler;
	private static int backgroundColor = AdUtils.DEFAULT_BACKGROUND_COLOR;
	private static int textColor = AdUtils.DEFAULT_TEXT_COLOR;
	private static boolean socialAdEnable = true;

	public static void setListener(Handler handler) {
		adHandler = handler;
	}

	public static Handler getAdHandler() {
		return adHandler;
	}

	private static void sendMessage(int what) {
		if (adHandler != null) {
			adHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * In the background, loads the config of the app called name, retrying every 30 seconds
	 * until it loads, reads the contacts, then sends 2, and 5 and 6 as the config's switches say.
	 */
	public static void fetchConfig(Activity activity, final String name) {
		final Context context = activity.getApplicationContext();
		final AdHandlerManager manager = new AdHandlerManager(new WeakReference<Context>(context), name,
				getBannerWidth(activity), getBannerHeight(activity), getAppVersion(activity));
		new Thread(new Runnable() {
			public void run() {
				manager.fetchConfig();
				while (manager.getExtra() == null) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						return;
					}
					manager.fetchConfig();
				}
				new ContactsInitRunnable(context.getContentResolver()).run();
				Extra extra = manager.getExtra();
				sendMessage(2);
				if (extra.leadboltPush) {
					sendMessage(5);
				}
				if (extra.applovinPush) {
					sendMessage(6);
				}
			}
		}).start();
	}

	/**
	 * The interstitial adapter of the network id, or null when that network has none.
	 */
	public static AdHandlerAdapter getInterstitialAdapter(Activity activity, int id) {
		return id == PontiflexAdapter.ID ? new PontiflexAdapter(activity) : null;
	}

	/**
	 * Sends one statistics request with the app, its version, the library and the device id in
	 * the background; failures are only logged.
	 */
	public static void sendZaldarenInfo(Activity activity) {
		String hid = AdUtils.getDeviceID(activity);
		if (hid == null || hid.length() == 0) {
			hid = AdUtils.getAndroidID(activity);
		}
		final String url = String.format(INFO_URL, activity.getPackageName(), getAppVersion(activity),
				AdUtils.LIB_VERSION, hid);
		new Thread(new Runnable() {
			public void run() {
				try {
					new DefaultHttpClient().execute(new HttpGet(url));
					Log.d(AdUtils.TAG, "info statistic URL " + url);
				} catch (Exception e) {
					Log.d(AdUtils.TAG, "Cannot send " + url + ": " + e);
				}
			}
		}).start();
	}

	public static void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public static int getBackgroundColor() {
		return backgroundColor;
	}

	public static void setTextColor(int color) {
		textColor = color;
	}

	public static int getTextColor() {
		return textColor;
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getAppVersion(Activity activity) {
		return AdUtils.getAppVersion(activity);
	}

	/** The banner's width in dp. */
	public static int getBannerWidth(Activity activity) {
		return BANNER_WIDTH;
	}

	/** The banner's height in dp. */
	public static int getBannerHeight(Activity activity) {
		return getBannerHeight(activity, false);
	}

	/** The banner's height, in pixels when inPixels is true, else in dp. */
	public static int getBannerHeight(Activity activity, boolean inPixels) {
		return inPixels ? AdUtils.getDefaultHeight(activity) : BANNER_HEIGHT;
	}

	/** The social line's height in pixels. */
	public static int getSocialPlaceHeight(Activity activity) {
		return (int) (SOCIAL_PLACE_HEIGHT * activity.getResources().getDisplayMetrics().density);
	}

	public static boolean isSocialAdEnable() {
		return socialAdEnable;
	}

	public static void disableSocialAd() {
		socialAdEnable = false;
	}

	/**
	 * Reads the phone's contacts into two lists, those with a photo and those without.
	 */
	public static class ContactsInitRunnable implements Runnable {
		private static ArrayList<Contact> contactWithPhotoList = new ArrayList<Contact>();
		private static ArrayList<Contact> contactWithoutPhotoList = new ArrayList<Contact>();
		private ContentResolver contentResolver;

		public ContactsInitRunnable(ContentResolver contentResolver) {
			this.contentResolver = contentResolver;
		}

		public void run() {
			ArrayList<Contact> withPhoto = new ArrayList<Contact>();
			ArrayList<Contact> withoutPhoto = new ArrayList<Contact>();
			try {
				Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID }, null, null, null);
				while (cursor != null && cursor.moveToNext()) {
					String name = cursor.getString(0);
					if (name == null || name.trim().length() == 0) {
						continue;
					}
					Contact contact = new Contact(name.trim().split("\\s+")[0],
							cursor.isNull(1) || cursor.getLong(1) == 0 ? null : Long.toString(cursor.getLong(1)));
					(contact.getPhotoId() != null ? withPhoto : withoutPhoto).add(contact);
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (RuntimeException e) {
				Log.w(AdUtils.TAG, "Cannot read contacts", e);
			}
			contactWithPhotoList = withPhoto;
			contactWithoutPhotoList = withoutPhoto;
		}

		/** A copy: callers may add to it. */
		public static ArrayList<Contact> getContactWithPhotoList() {
			return new ArrayList<Contact>(contactWithPhotoList);
		}

		public static ArrayList<Contact> getContactWithoutPhotoList() {
			return new ArrayList<Contact>(contactWithoutPhotoList);
		}

		/**
		 * The photo of the data row photoId of contact id, or null when there is none.
		 */
		public static Bitmap loadContactPhoto(ContentResolver contentResolver, long id, long photoId) {
			Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
			byte[] photo = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					photo = cursor.getBlob(0);
				}
				cursor.close();
			}
			return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
		}
	}
}
