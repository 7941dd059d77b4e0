/*
 * Shows HTML ad markup inside a WebView that fills this RelativeLayout. The constructor stores
 * targeting values, builds the WebView and queues a first load. checkAndLoadAd gates every load on
 * window focus and visibility, then queues manager setup and a load task on a one-thread
 * scheduler. showReceivedAd renders the markup and tells the AdListener. A first link tap grows
 * the container given through setAdContainer to fill its parent and sends a click-tracking request
 * two seconds later. Back shrinks the container again and reloads.
 */
package com.zaldaren.ad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zaldaren.ad.utils.AdUtils;
import com.zaldaren.ad.utils.LocationUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Views of this class display advertisements in an embedded WebView.
 */
public class AdLayout extends RelativeLayout {

	/**
	 * One worker thread: tasks due at the same time run in submission order, so manager setup runs
	 * before a zero-delay load queued in the same call. Click requests also run here, off the UI
	 * thread.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private WebView mWebView;

	/**
	 * Weak references keep this view from holding the Activity alive; get() may return null, which
	 * init checks.
	 */
	private WeakReference<Activity> activityReference;
	private WeakReference<RelativeLayout> superViewReference;
	private AdManager adManager;

	/**
	 * Only loadAdDelayed reads this; loadAd loads regardless.
	 */
	private boolean autoRefresh;

	public ProgressDialog progressDialog;

	private AdListener listener;

	private String userAgent;
	private String mVersion, responseUrl, network, zaldarenAd;
	private int mOrder;
	private String mUserID = "", mAppID = "";
	private int mBgColor, mTextColor;

	/**
	 * Sent with each load as strings, and empty until a location is known or set.
	 */
	private String mLongtitude = "", mLatitude = "";
	private String mGender = "";
	private int mAge = 0;
	private boolean mAllowLocation = false;
	private boolean mTestMode;
	private int mWidth;
	private int mHeight;
	/**
	 * Boolean is checking if ad view is already on view stack
	 */
	private boolean hasWindow;
	/**
	 * Cleared when a load is skipped because the view is hidden; onWindowFocusChanged uses it to
	 * restart loading once focus returns.
	 */
	private boolean isDisplayed;

	/**
	 * Container size saved when an ad expands and restored when Back collapses it.
	 */
	private int initial_height, initial_width;
	private boolean expandableMode = false;

	/**
	 * Set by the first tap and cleared by Back; the delayed click handler sends tracking only
	 * while it is still true.
	 */
	protected boolean clicked = false;

	private long clickTime;

	/**
	 * Both expanding and collapsing resize this, so it must be set before a link is tapped.
	 */
	private ViewGroup adContainer;

	public AdLayout(Activity context, String name, String userId, int width, int height, int bgColor, int textColor,
			int order, int mAge, String mGender, boolean allowLocation, boolean testMode) {
		super(context);
		this.mAge = mAge;
		this.mGender = mGender;
		this.autoRefresh = true;
		this.mOrder = order;
		this.mAppID = name;
		this.mUserID = userId;
		this.mTestMode = testMode;
		this.mWidth = width;
		this.mHeight = height;
		// init must run first: it creates the activity reference that setAllowLocation reads, and
		// it sets the hasWindow flag that loadAd checks.
		init(context, bgColor, textColor);
		setAllowLocation(allowLocation);
		loadAd();
		initProgressDialog();
	}

	private void initProgressDialog() {
		// Dismissed by the WebView client when a page finishes loading.
		progressDialog = new ProgressDialog(activityReference.get());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
	}

	/**
	 * Returns the last ad markup received from the ad server
	 */
	public String getZaldarenAd() {
		return zaldarenAd;
	}

	private void doClickRequest() {
		// Each call makes its own client, so the finally block shuts down its connection manager
		// whether the request succeeds or fails; failures are only logged. The URL carries the app
		// ID, app version, library version and the network parsed from the last ad.
		HttpClient client = new DefaultHttpClient();
		String TrackURL = String.format(
				"http://opt.tracker.example/internal/click/?platform=android&app=%s&version=%s&lib=%s&network=%s", mAppID,
				mVersion, AdUtils.LIB_VERSION, network);
		HttpGet get = new HttpGet(TrackURL);
		get.setHeader("User-Agent", getUserAgent());
		try {
			client.execute(get);
			Log.d("adlib", "internal click statistic URL " + TrackURL);
		} catch (ClientProtocolException e) {
			Log.d("adlib", "ClientProtocolException " + e);
		} catch (IOException e) {
			Log.d("adlib", "IOException " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/*
	 * Non-public methods.
	 */
	private void init(Context context, int bgColor, int textColor) {
		superViewReference = new WeakReference<RelativeLayout>(this);
		activityReference = new WeakReference<Activity>((Activity) context);
		mTextColor = textColor;
		mBgColor = bgColor;
		Activity activity = activityReference.get();
		AdLayout superView = (AdLayout) superViewReference.get();
		// Returns before the WebView is built if either reference is already gone.
		if (activity == null || superView == null) {
			return;
		}

		mVersion = AdUtils.getAppVersion(activity);

		// Subclassed so Back can be caught while an ad is expanded.
		mWebView = new WebView(activity) {

			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				boolean res = true;
				// back key collapses an expanded ad and reloads the banner
				if (keyCode == KeyEvent.KEYCODE_BACK && expandableMode) {
					// Acts only on key-up, so one press restores the size once; key-down is still
					// consumed because res stays true.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						clicked = false;
						expandableMode = false;

						ViewGroup.LayoutParams params = adContainer.getLayoutParams();
						params.height = initial_height;
						params.width = initial_width;
						adContainer.setLayoutParams(params);
						mWebView.clearView();
						loadAd();
					}
				} else
					res = super.onKeyPreIme(keyCode, event);
				return res;
			}
		};
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setSaveEnabled(true);
		mWebView.setFocusable(true);
		// Fills the whole AdLayout, aligned to its top.
		LayoutParams webViewParms = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webViewParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new ZaldarenWebViewClient());

		superView.addView(mWebView, webViewParms);

		// Read once here and reused as the User-Agent header of click requests.
		userAgent = mWebView.getSettings().getUserAgentString();
		Log.d("AdLayout", "User-Agent = " + userAgent);
		isDisplayed = true;
		hasWindow = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		hasWindow = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing focus sets hasWindow false, so the next checkAndLoadAd stops the cycle and clears
		// isDisplayed. Regaining focus calls loadAd only when that happened, which avoids a second
		// load cycle.
		hasWindow = hasWindowFocus;
		if (hasWindow) {
			// start refreshing ads when we regain control
			if (!isDisplayed) {
				isDisplayed = true;
				loadAd();
			}
		} else {
			// stop refreshing ads when we lose control so we don't get ads
			// while hidden
			mWebView.removeAllViews();
		}
	}

	public void stopAds() {
		// The next checkAndLoadAd returns early; tasks already on the scheduler are not cancelled.
		hasWindow = false;
	}

	public void loadAd() {
		checkAndLoadAd(false);
	}

	public void loadAdDelayed() {
		// Refresh path: waits one cycle before loading, and does nothing when autoRefresh is off.
		if (autoRefresh)
			checkAndLoadAd(true);
	}

	private void checkAndLoadAd(boolean delay) {
		// A skipped load clears isDisplayed so that regaining focus can resume it.
		if (!hasWindow || getVisibility() != View.VISIBLE) {
			isDisplayed = false;
			return;
		}
		if (adManager == null) {
			// Manager creation is queued on the scheduler with no delay instead of being done
			// here.
			scheduler.schedule(new ManagerInitRunnable(this, mUserID, mAppID, mVersion, mTextColor, mOrder, mTestMode), 0,
					TimeUnit.SECONDS);
		}
		long timeCycle = 0;
		if (delay)
			timeCycle = adManager.mTimeCycle > 0 ? adManager.mTimeCycle : 30;
		if (mAllowLocation) {
			// When no location is available, the previous coordinates are sent again.
			Location location = LocationUtil.getCurrentLocation();
			if (location != null) {
				mLatitude = Double.toString(location.getLatitude());
				mLongtitude = Double.toString(location.getLongitude());
			}
		}
		// Colors, age, gender and coordinates are passed by value now, so setters called later
		// affect only the next load.
		scheduler.schedule(new LoadAdRunnable(this, mTextColor, mBgColor, mAge, mGender, mLatitude, mLongtitude), timeCycle,
				TimeUnit.SECONDS);

	}

	/*
	 * Displays the received ad markup and notifies the listener.
	 */
	void showReceivedAd(String ad) {

		AdLayout superView = (AdLayout) superViewReference.get();
		if (superView == null) {
			return;
		}

		Log.d("adlib", "Showing Ad. " + (autoRefresh ? " New ad will be automatically loaded shortly." : ""));
		// Parsed before rendering; click requests send it later.
		network = getNetworkFromResponse(ad);

		mWebView.clearView();
		// A null base URL loads the markup as data; when it finishes, the client dismisses the
		// progress dialog.
		mWebView.loadDataWithBaseURL(null, ad, "text/html", "utf-8", null);

		zaldarenAd = ad;
		// Success or failure comes from the static AdManager.isResponseNull flag, not from the
		// markup, which is rendered either way.
		if (!AdManager.isResponseNull) {
			if (listener != null) {
				listener.onReceivedAd(superView);
			}
		} else {
			if (listener != null) {
				listener.onFailedToReceiveAd(superView);
			}
		}

	}

	// extracts the value of the "network" key from the response
	private String getNetworkFromResponse(String response) {
		response = response.replace(" ", "");
		String method = "network";
		// Spaces are stripped first so { "network" : "abc" } and {"network":"abc"} both match;
		// either yields abc, read up to the next quote. Spaces inside the value are removed too.
		int index = response.indexOf("{" + '"' + method + '"' + ":" + '"');
		// Markup without the key names no network.
		if (index < 0) {
			return "";
		}
		// Moves past the matched prefix so reading starts at the value's first character.
		index += ("{" + '"' + method + '"' + ":" + '"').length();
		StringBuilder builder = new StringBuilder("");
		char current = response.charAt(index);
		while (current != '"') {
			builder.append(current);
			index++;
			current = response.charAt(index);
		}
		return builder.toString();
	}

	// Public setters.

	/**
	 * Sets the <code>autoRefresh</code> property of this control. If
	 * <code>true</code>, ads will automatically refresh as ad events permit. If
	 * <code>false</code>, ads will not refresh, and the calling activity will
	 * be responsible for calling AdLayout's {@link #loadAd()} method
	 * periodically. The default value is <code>true</code>.
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	/**
	 * Sets an AdListener to receive notifications when ads are received.
	 * 
	 * @param listener
	 *            An AdListener instance.
	 */
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Set the color of the background
	 * 
	 */
	public void setBGColor(int BGcolor) {
		mBgColor = BGcolor;
	}

	/**
	 * Set the color of the ad text
	 * 
	 */
	public void setFontColor(int fontColor) {
		mTextColor = fontColor;
	}

	void setActivityReference(WeakReference<Activity> activityReference) {
		this.activityReference = activityReference;
	}

	WeakReference<Activity> getActivityReference() {
		return activityReference;
	}

	void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}

	AdManager getAdManager() {
		return adManager;
	}

	public void setUserID(String newUserID) {
		mUserID = newUserID;
	}

	public void setAppID(String newAppID) {
		mAppID = newAppID;
	}

	public void setGender(String gender) {
		if ((gender != null) && (gender.length() > 0)) {
			// Keeps only the lowercase first letter, e.g. "Male" becomes "m"; null or empty input
			// keeps the previous value.
			mGender = gender.toLowerCase().substring(0, 1);
		}
	}

	public void setAge(int age) {
		// Ages outside 1 to 99 are ignored and the previous age kept.
		if ((age > 0) && (age < 100)) {
			mAge = age;
		}
	}

	public void setAllowLocation(boolean allowLocation) {
		// Enabling starts location updates with the current activity; disabling stops them and
		// clears the coordinates so none are sent.
		mAllowLocation = allowLocation;
		if (allowLocation) {
			Activity activity = activityReference.get();
			LocationUtil.init(activity);
		} else {
			LocationUtil.removeAllLocationListeners();
			mLatitude = "";
			mLongtitude = "";
		}
	}

	public void setLocation(double lat, double lon) {
		// if you set the location to some other than null value
		// allowLocation stays turned off;
		setAllowLocation(false);
		// Must come after setAllowLocation(false), which clears both coordinates.
		mLatitude = Double.toString(lat);
		mLongtitude = Double.toString(lon);
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getResponseUrl() {
		return responseUrl;
	}

	void setResponseUrl(String responseUrl) {
		this.responseUrl = responseUrl;
	}

	public boolean isExtendableMode() {
		return expandableMode;
	}

	public ViewGroup getAdContainer() {
		return adContainer;
	}

	public void setAdContainer(ViewGroup adContainer) {
		this.adContainer = adContainer;
	}

	/**
	 * Handles page-finished events and link taps for the ad WebView.
	 */
	private class ZaldarenWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			// The dialog may never have been shown, so dismiss only when it is.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Created with no Looper argument, so messages run on the thread that built the client,
		 * the one running init.
		 */
		private Handler clickHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Runs 2 seconds after the first click; skipped if back collapsed the ad in the
				// meantime. The request goes out on the worker thread, as Android refuses network
				// calls on the main thread.
				if (clicked) {
					scheduler.execute(new Runnable() {
						public void run() {
							doClickRequest();
						}
					});
				}

			}
		};

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean res = true;

			// Expansion happens only when this layout has a View parent; otherwise default WebView
			// handling decides.
			if (getParent() instanceof View) {

				// first click expands the ad container to full size
				if (!expandableMode) {
					expandableMode = true;
					clicked = true;
					// Tracking is sent 2000 ms later, and only if Back has not collapsed the ad by
					// then.
					clickHandler.sendEmptyMessageDelayed(0, 2000);
					ViewGroup.LayoutParams params = adContainer.getLayoutParams();
					// Saved so Back can restore the banner size.
					initial_height = params.height;
					initial_width = params.width;
					params.height = ViewGroup.LayoutParams.FILL_PARENT;
					params.width = ViewGroup.LayoutParams.FILL_PARENT;
					adContainer.setLayoutParams(params);
					view.requestFocus();
					view.bringToFront();

				}

				// Loads the target in this WebView; returning true tells WebView the load was
				// handled here.
				view.loadUrl(url);

			} else {

				res = super.shouldOverrideUrlLoading(view, url);
			}

			return res;
		}

	}

}
