/*
 * Runs a map screen that, after the user enters a phone number and taps the trace button, plays a
 * staged search animation and then marks the device's own location, labelled with the entered
 * number and a reverse-geocoded address. StartSearch registers network and GPS location listeners
 * and starts a loop of four sliding animations whose end callbacks start each other. Once a fix
 * sets MyFouned, a count of finished legs triggers worker threads that pause and post to UI-thread
 * handlers, which zoom in over three stages and restart the loop; the last stage adds the marker
 * overlay. StopSearch, also called from onPause, unregisters the listeners, interrupts the pending
 * pause, drops queued messages and resets the coordinates and counters. The activity also fills
 * the number from a contact picker, switches between map, satellite and hybrid views, and hosts ad
 * banners and interstitials driven by messages from the ad library.
 */
package com.zaldaren.CellPhoneTrackerLite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apperhand.device.android.AndroidSDKProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.adapters.ApplovinAdapter;
import com.zaldaren.adhandler.adapters.LeadboltAdapter;
import com.zaldaren.adhandler.adapters.PontiflexAdapter;
import com.zaldaren.cr.Market;
import com.zaldaren.cr.ZaldarenCRBanner;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Tracker extends MapActivity
{

	/**
	 * Request code passed to startActivityForResult for the contact picker and matched again in
	 * onActivityResult.
	 */
	final static int PICK_CONTACT = 0;

	private MapView myMapView;
	private MapController myMapController;
	private LocationManager myLocationManager;

	private GpsStatus myGpsStatus;

	private MyLocationOverlay myLocationOverlay;
	private LocationListener myLocationListener;
	private GpsStatus.Listener myGPSListener;

	private EditText myPhoneText;
	private Button myInitTraceBut;
	private Button myCancelTraceBut;
	private Button InitPhoneBookBtn;
	private Button myHelpBut;
	private CheckBox map_cb;
	private CheckBox sat_cb;
	private CheckBox hyb_cb;
	/**
	 * The four slide animations are static, so every instance of the activity shares them;
	 * initAnim replaces all four on each onCreate, and each one's end listener starts the next,
	 * Anim1 through Anim4 and back to Anim1.
	 */
	static private Animation Anim1;
	static private Animation Anim2;
	static private Animation Anim3;
	static private Animation Anim4;

	private ImageView AnimPric;

	private Boolean EndFlag = false;
	private Boolean SatFounded = false;
	/**
	 * Makes MyLocationListener keep only the first update after StartSearch, which clears it again
	 * for the next search.
	 */
	private Boolean PosUpdated = false;

	/**
	 * Position the marker overlay draws at; ShowMarker sets it before adding the overlay, and
	 * MyLocationOverlay.draw reads it.
	 */
	private GeoPoint Points = null;
	/**
	 * MapActivity asks whether a route is shown; false, since this screen draws only a single
	 * marker.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Fix coordinates in microdegrees, the integer form GeoPoint takes: a latitude of 51.5 becomes
	 * 51500000. While both are 0, centering goes to latitude 0, longitude 0.
	 */
	private int MyLat = 0;
	private int MyLong = 0;
	/**
	 * Set by either location listener; until it is true the animation end listeners keep sliding
	 * without counting legs.
	 */
	private boolean MyFouned = false;

	/**
	 * Legs finished since a fix was seen; the leg whose end finds FoundedCount equal to
	 * FoundedCountFix hands control to the zoom thread. StartSearch sets the threshold to 7, and
	 * handler sets the count to 1 and the threshold to 10 for each later round.
	 */
	private int FoundedCount = 0;
	private int FoundedCountFix = 3;
	/**
	 * Zoom stage 0, 1 or 2: handler1 picks its number of zoom steps from it, handler advances it,
	 * and stage 2 ends the search.
	 */
	private int ZoomCount = 0;

	/**
	 * True while myLocationOverlay is on the map, so StartSearch and StopSearch know to remove it.
	 */
	private boolean LocWasSet = false;
	/**
	 * Address text drawn under the phone number on the marker; both location listeners replace it
	 * with the result of ShowPoint.
	 */
	private String myLocAdd = "Not able to determine the exact location";
	/**
	 * Latest worker thread running mTask or mTask1; this is the thread StopSearch interrupts.
	 */
	private Thread thr;
	/**
	 * Timer that delays the start of the frame animation; stopSearchAnim cancels it.
	 */
	private Timer animTimer;

	private RelativeLayout rl1;
	private RelativeLayout moreLayout;

	private TextView text1;

	private ImageView mAnimationImage;

	private RelativeLayout popup_rl;
	private Button load_appb;

	private RelativeLayout adContainer;

	/**
	 * Current map type; each checkbox listener sets exactly one of the three true, and mHelpList
	 * ticks the matching checkbox when it opens the picker.
	 */
	private boolean mMap = true;
	private boolean mSat = false;
	private boolean mGib = false;

	/**
	 * Builds the contact-picker intent and reads the chosen number; onCreate chooses the
	 * implementation by platform level.
	 */
	private IVersion versionSdk;

	/**
	 * Registered with AdHandlerData.setListener in onCreate; each value of msg.what triggers a
	 * different ad action.
	 */
	private Handler interstitialHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// what 6 and what 5 ask two other adapters to show their push ads.
			if (msg.what == 6)
			{
				ApplovinAdapter.showPushAndSocialAds(Tracker.this);
			}
			// what 1 paired with this adapter's ID shows the interstitial prepared after a what 2
			// message, then writes the stored counter back.
			if (msg.what == 1 && msg.arg1 == PontiflexAdapter.ID)
			{
				System.out.println("PF! inside show pontiflex code");
				SharedPreferences prefs = getSharedPreferences("PhoneTracker", Context.MODE_PRIVATE);
				int cnt = prefs.getInt("pontiflex_counter", 2);
				AdBanner.pontiflexAdapter.showInterstitialAd();
				// Counter cycle starting from the default 2: 2 becomes 0, then 1, then 2, then 0
				// again, one step per show.
				if (cnt >= 2) { cnt = 0; } else cnt++;
				Editor editor = prefs.edit(); 
				editor.putInt("pontiflex_counter", cnt);
				editor.commit();
				System.out.println("PF! cnt=" + cnt);
			}
			if (msg.what == 5)
			{
				LeadboltAdapter.showPushAndIconAds(Tracker.this);
			}
			// Marks the ad config as loaded and fetches and prepares the interstitial adapter, so
			// a later what 1 message has something to show.
			if (msg.what == 2)
			{
				AdBanner.configReady = true;
				AdBanner.pontiflexAdapter = AdHandlerData.getInterstitialAdapter(Tracker.this, PontiflexAdapter.ID);
				if (AdBanner.pontiflexAdapter != null)
				{
					AdBanner.pontiflexAdapter.prepareInterstitialAd();
				}
			}
		}
	};

	public OnFocusChangeListener myList = new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			}
		}
	};

	/**
	 * Tapping the popup layout hides it.
	 */
	public OnClickListener popupList = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			popup_rl.setVisibility(View.GONE);

		}
	};

	/**
	 * Opens the store listing of the full app; if no activity handles the market scheme, the
	 * exception is swallowed and the tap does nothing.
	 */
	public OnClickListener load_appbList = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Uri marketUri = Uri.parse("market://market.android.com/details?id=com.zaldaren.CellPhoneTracker");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
			try
			{
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e)
			{
			}
		}
	};

	/**
	 * Opens the contact picker through versionSdk; the result comes back in onActivityResult under
	 * PICK_CONTACT.
	 */
	public OnClickListener InitPhoneBookBtnList = new OnClickListener()
	{
		// Вызываем внешнюю тел книгу
		public void onClick(View v)
		{
			Intent intent = versionSdk.createIntentPhones();
			startActivityForResult(intent, PICK_CONTACT);
		}
	};

	public OnClickListener mInitTraceList = new OnClickListener()
	{
		public void onClick(View v)
		{
			// With an empty number field, the tap does nothing.
			if (myPhoneText.getText().length() != 0)
			{
				// Zoom controls stay off during the staged search; handler's last stage or
				// StopSearch turns them back on.
				myMapView.setBuiltInZoomControls(false); // Запрещаем zoom
				StartSearch();
				
			}
		}
	};

	/**
	 * Turns zoom controls back on before StopSearch zooms out to 3 over (0,0).
	 */
	public OnClickListener mCancelTraceList = new OnClickListener()
	{
		// Отменяем поиск
		public void onClick(View v)
		{
			myMapView.setBuiltInZoomControls(true); // Разрешаем zoom
			StopSearch();
		}
	};

	/**
	 * Shows the map-type picker over the map with the current type ticked; if none of the three
	 * flags is true, the checkboxes keep their previous state.
	 */
	public OnClickListener mHelpList = new OnClickListener()
	{
		// Показываем выбор типа карты
		public void onClick(View v)
		{
			if (mMap)
			{
				map_cb.setChecked(true);
				map_cb.setEnabled(true);
				sat_cb.setChecked(false);
				sat_cb.setEnabled(true);
				hyb_cb.setChecked(false);
				hyb_cb.setEnabled(true);
			}
			else if (mSat)
			{
				map_cb.setChecked(false);
				map_cb.setEnabled(true);
				sat_cb.setChecked(true);
				sat_cb.setEnabled(true);
				hyb_cb.setChecked(false);
				hyb_cb.setEnabled(true);
			}
			else if (mGib)
			{
				map_cb.setChecked(false);
				map_cb.setEnabled(true);
				sat_cb.setChecked(false);
				sat_cb.setEnabled(true);
				hyb_cb.setChecked(true);
				hyb_cb.setEnabled(true);
			}
			moreLayout.setVisibility(View.VISIBLE);
			moreLayout.bringToFront();
		}
	};

	public OnClickListener myMapList = new OnClickListener()
	{
		public void onClick(View v)
		{
		}
	};

	/**
	 * Street map alone: satellite off, street view on, then the picker closes.
	 */
	public OnClickListener map_cbList = new OnClickListener()
	{
		// Обычная карта
		public void onClick(View v)
		{
			mMap = true;
			mSat = false;
			mGib = false;
			myMapView.setSatellite(false);
			myMapView.setStreetView(true);
			moreLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Satellite imagery alone, street view off.
	 */
	public OnClickListener sat_cbList = new OnClickListener()
	{
		// Спутник
		public void onClick(View v)
		{
			mMap = false;
			mSat = true;
			mGib = false;
			myMapView.setSatellite(true);
			myMapView.setStreetView(false);
			moreLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Hybrid turns on both the satellite and street view layers.
	 */
	public OnClickListener hyb_cbList = new OnClickListener()
	{
		// Гибрид
		public void onClick(View v)
		{
			mMap = false;
			mSat = false;
			mGib = true;
			myMapView.setSatellite(true);
			myMapView.setStreetView(true);
			moreLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Sleeps two seconds on a worker thread so the UI thread stays free, then posts to handler.
	 * Because handler was created with the activity, it runs on the UI thread. StopSearch
	 * interrupts the pause, and then nothing is posted.
	 */
	Runnable mTask = new Runnable()
	{
		public void run()
		{
			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException e)
			{
				return;
			}
			handler.sendEmptyMessage(0);
		}
	};

	// обработчик
	private Handler handler = new Handler()
	{
		// Runs on the UI thread after mTask's two-second pause. At stages 0 and 1 it advances
		// ZoomCount and restarts Anim1 for another round of legs; at stage 2 it ends the staged
		// search by hiding the sliding icon, stopping the frame animation and drawing the marker.
		@Override
		public void handleMessage(Message msg)
		{

			// Starting the count at 1 skips the re-centering branch for FoundedCount 0 in the end
			// listeners. The threshold of 10 makes each later round run ten legs: the ends see
			// counts 1, 2 and so on, and the tenth end sees 10 and hands off.
			FoundedCount = 1;
			FoundedCountFix = 10;

			if (ZoomCount == 0 )
			{
				ZoomCount++;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Zero margins undo the margins set when the leg loop stopped, so Anim1's slide
				// offsets start from the same origin as at StartSearch.
				lp.setMargins(0, 0, 0, 0);
				AnimPric.setLayoutParams(lp);
				AnimPric.startAnimation(Anim1);
			}
			else if ( ZoomCount == 1)
			{
				ZoomCount++;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 0);
				AnimPric.setLayoutParams(lp);
				AnimPric.startAnimation(Anim1);
			}
			else if (ZoomCount ==2)
			{
				AnimPric.setVisibility(View.GONE);
				stopSearchAnim();
				// Location updates stay registered after the marker is drawn, until StopSearch
				// runs.
				ShowMarker(MyLat, MyLong); // отрисовываем маркер!
				myMapView.setBuiltInZoomControls(true); // Разрешаем зум контролы
			}
		}
	};

	/**
	 * Pauses one second on a worker thread after the leg loop stops, then posts to handler1 on the
	 * UI thread; an interrupt from StopSearch ends it without posting.
	 */
	Runnable mTask1 = new Runnable()
	{
		public void run()
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				return;
			}
			handler1.sendEmptyMessage(0);
		}
	};

	private Handler handler1 = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Zooms in five steps at stages 0 and 1 and four steps at stage 2, re-centering on the
			// fix each time. From the starting zoom of 3, the map is asked for 3 + 5 + 5 + 4 = 17
			// by the end. Then mTask runs, and its message to handler advances the stage.
			if (ZoomCount == 0)
			{
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
				mCenterLocation(initGeoPoint); // центрируем

			}
			else if (ZoomCount == 1)
			{
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
				mCenterLocation(initGeoPoint); // центрируем
			}
			else if (ZoomCount == 2)
			{
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				myMapController.zoomIn();
				GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
				mCenterLocation(initGeoPoint); // центрируем
			}


			// thr now refers to the mTask thread, so a StopSearch during the two-second pause
			// interrupts this one.
			thr = new Thread(null, mTask);
			thr.start();

		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ZaldarenCRBanner.getInstance().initMarket(this, Market.ANDROID);
		ZaldarenCRBanner.getInstance().init(this, "android_phone_tracker");
		ZaldarenCRBanner.getInstance().showBanner();

		// Build.VERSION.SDK holds the platform level as a string; it is parsed and compared with
		// Eclair's level to choose the contact helper.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
		{
			versionSdk = new Vesion5();
		}
		else 
		{
			versionSdk = new Vesion1();
		}

		AdHandlerData.setListener(interstitialHandler);
		AdHandlerData.fetchConfig(this, AdBanner.SHORT_NAME);
		AdHandlerData.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xCC));		//Можно задать цвет фона банера
		AdHandlerData.setTextColor(Color.BLACK); 						//Можно задать цвет текста
		AdHandlerData.sendZaldarenInfo(this);

		// Используем mapview из XML
		myMapView = findViewById(R.id.mapview);
		myMapView.setSatellite(false);
		myMapView.setStreetView(false);

		// устанавливаем нач показ
		myMapController = myMapView.getController();
		// Starting view: zoom 3, centered on (0,0), since MyLat and MyLong are still 0.
		myMapController.setZoom(3);
		GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
		mCenterLocation(initGeoPoint);

		myMapView.setOnClickListener(myMapList);

		// включаем зум контролы
		myMapView.setBuiltInZoomControls(true);

		// ссылки на контролы
		myPhoneText = findViewById(R.id.PhoneInp);

		myInitTraceBut = findViewById(R.id.InitTraceBtn);
		myCancelTraceBut = findViewById(R.id.CancelTraceBtn);
		myHelpBut = findViewById(R.id.HelpBtn);
		InitPhoneBookBtn = findViewById(R.id.InitPhoneBookBtn);
		AnimPric = findViewById(R.id.AnimPric);

		// слушатели кнопок
		myInitTraceBut.setOnClickListener(mInitTraceList); // Найти
		myCancelTraceBut.setOnClickListener(mCancelTraceList); // Отмена
		myHelpBut.setOnClickListener(mHelpList);
		InitPhoneBookBtn.setOnClickListener(InitPhoneBookBtnList); //Список контактов
		// инициализируем локацоонные сервисы
		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both listeners are created here but only registered with the location manager in
		// StartSearch.
		myGPSListener = new myGPSListener();
		myLocationListener = new MyLocationListener();

		rl1 = findViewById(R.id.rl1);
		moreLayout = findViewById(R.id.moreLayout);
		// The map-type picker stays hidden until the help button opens it.
		moreLayout.setVisibility(View.GONE);

		map_cb = findViewById(R.id.map_cb);
		map_cb.setOnClickListener(map_cbList);

		sat_cb = findViewById(R.id.sat_cb);
		sat_cb.setOnClickListener(sat_cbList);

		hyb_cb = findViewById(R.id.hyb_cb);
		hyb_cb.setOnClickListener(hyb_cbList);

		text1 = findViewById(R.id.text1);
		String html1;
		html1 = "<b>Thank you for using \ufffdMobile Phone Tracker\ufffd!</b><br> <br>We hope that you have read the \ufffdApp\ufffds Description\ufffd and understand that its sole purpose is to have fun! The app will always track location of <b>your</b> phone and not your <b>friend\ufffds</b>, but since they\ufffdre likely to be next to you when you do this, they will think that you can always determine their location. Believe us\ufffd they\ufffdll be shocked and amazed, to say the least!<br><br>Here\ufffds how to use it:<br>1.\tEnter their phone number and select \ufffdLocate\ufffd<br>2.\tRealistic graphics and transitions will create the effect that you\ufffdre really tracing their number (well, it\ufffds actually yours!)<br>3.\tWatch, laugh and enjoy!<br><br>Oh, and don\ufffdt forget to trick your girlfriend or boyfriend\ufffd or show it to your kids and tell them that \ufffdYOU ALWAYS KNOW WHERE THEY ARE!\ufffd<br><br>We do respect other people privacy and, frankly, most country\ufffds laws and regulations wouldn\ufffdt allow us to track someone\ufffds real phone without their permission.<br><br>Have Fun!";
		// Html.fromHtml renders the bold and line-break tags, and LinkMovementMethod makes any
		// links in the text clickable.
		text1.setText(Html.fromHtml(html1));
		text1.setMovementMethod(LinkMovementMethod.getInstance());

		mAnimationImage = findViewById(R.id.loadingAnim);
		// initAnim must run after rl1 is found, because it reads rl1's tag to choose the slide
		// distances.
		initAnim();

		popup_rl = findViewById(R.id.popup_rl);
		popup_rl.setOnClickListener(popupList);
		load_appb = findViewById(R.id.load_appb);
		load_appb.setOnClickListener(load_appbList);
		myPhoneText.setOnFocusChangeListener(myList);
		prepareBanner();
		
		// Android SDK
		AndroidSDKProvider.initSDK(this);
		
	}


	/**
	 * Adds an auto-refreshing ad layout, given the default banner drawable, into the Ad container.
	 */
	private void prepareBanner()
	{
		adContainer = findViewById(R.id.Ad);
		AdHandlerLayout banner = new AdHandlerLayout(this, AdBanner.SHORT_NAME, R.drawable.default_banner);
		banner.setAutoRefresh(true);
		banner.setFirstAdDelayed(false);
		banner.setVisibility(View.VISIBLE);
		adContainer.addView(banner, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode)
		{
		case (PICK_CONTACT):
			// Only PICK_CONTACT results with RESULT_OK are used; a cancelled picker leaves the
			// number field unchanged.
			if (resultCode == Activity.RESULT_OK && versionSdk != null)
			{

				myPhoneText.setText(versionSdk.getPhone(data, this));
			}
			break;
		}
	}

	/**
	 * Reverse-geocodes one result and returns only its last address line, at index
	 * getMaxAddressLineIndex(). The comma-joined AddLine only tells whether any line was read.
	 * With no result, no address line, or an IOException, the fixed fallback text is returned,
	 * the same text myLocAdd starts with.
	 */
	private String ShowPoint(double mLatit, double mLong)
	{
		Geocoder geocoder;
		String AddLine = "";
		// Информация по местоположению
		String AddLine1 = "";
		geocoder = new Geocoder(getApplicationContext());
		// получаем список адрессов, но в списке всегда 1 запись!
		try
		{
			// At most one result is requested, so only addresses.get(0) is read.
			List<Address> addresses = geocoder.getFromLocation(mLatit, mLong, 1);
			if ((addresses != null) && (addresses.size() > 0))
			{
				// формируем String из фрагментов адреса
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
					if (i == addresses.get(0).getMaxAddressLineIndex())
					{
						AddLine1 = addresses.get(0).getAddressLine(i);
						AddLine = AddLine + addresses.get(0).getAddressLine(i);
					}
					else
						AddLine = AddLine + addresses.get(0).getAddressLine(i)
						+ ",";
			}
		} catch (IOException e)
		{
		}
		if (AddLine.length() > 0)
		{
			return AddLine1;
		}
		else
		{
			return "Not able to determine the exact location";
		}

	}

	/**
	 * Starts a staged search: clears the one-shot flags, listens for GPS status and for updates
	 * from both the network and GPS providers, resets the fix and counters, zooms out to 3 over
	 * (0,0), removes any marker left from an earlier search, then starts the first slide and the
	 * frame animation.
	 */
	private void StartSearch()
	{
		PosUpdated = false;
		SatFounded = false;
		// Minimum time and distance of 0 deliver updates as often as each provider sends them;
		// whichever provider reports first supplies the fix.
		myLocationManager.addGpsStatusListener(myGPSListener);
		myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				0, 0, myLocationListener);
		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0, 0, myLocationListener);

		// Listener callbacks arrive on this thread's looper, so none can run between the
		// registrations above and this reset.
		MyLat = 0;
		MyLong = 0;
		MyFouned = false;
		FoundedCount = 0;
		FoundedCountFix = 7;
		ZoomCount = 0;

		// устанавливаем зум в общее значение
		myMapController.setZoom(3);
		GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
		mCenterLocation(initGeoPoint); 

		if (LocWasSet)
		{
			List mapOverlays = myMapView.getOverlays();
			mapOverlays.remove(myLocationOverlay);
			LocWasSet = false;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		AnimPric.setLayoutParams(lp);
		// Anim1's end listener starts the loop of four slides, which keeps cycling without
		// counting until a fix sets MyFouned.
		AnimPric.startAnimation(Anim1);
		AnimPric.setVisibility(View.VISIBLE);

		// The frame animation itself starts 400 ms later, from a timer.
		startSearchAnim();
	}

	private void StopSearch()
	{
		// A zoom stage still pausing, or already posted, ends with the search.
		if (thr != null)
			thr.interrupt();
		handler.removeMessages(0);
		handler1.removeMessages(0);
		// Unregisters both listeners, so no fix arrives after the reset below.
		myLocationManager.removeGpsStatusListener(myGPSListener);
		myLocationManager.removeUpdates(myLocationListener);

		// These are the start values StartSearch uses; FoundedCountFix goes back to 7 after later
		// rounds set it to 10.
		MyLat = 0;
		MyLong = 0;
		MyFouned = false;
		FoundedCount = 0;
		FoundedCountFix = 7;
		ZoomCount = 0;

		if (LocWasSet)
		{
			List mapOverlays = myMapView.getOverlays();
			mapOverlays.remove(myLocationOverlay);
			LocWasSet = false;
		}
		myMapController.setZoom(3); // уменьшаем зум к общему значению
		GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
		mCenterLocation(initGeoPoint); // центрируем

		AnimPric.clearAnimation();
		AnimPric.setVisibility(View.GONE);
		stopSearchAnim();
	}

	/**
	 * Pans the map with animation to the point; every centering in this class goes through here.
	 */
	private void mCenterLocation(GeoPoint centerGeoPoint)
	{
		myMapController.animateTo(centerGeoPoint);

	}

	/**
	 * Any search in progress ends when the activity leaves the foreground, which also stops
	 * location updates and the pending worker thread.
	 */
	protected void onPause()
	{
		super.onPause();
		StopSearch();
	}

	/**
	 * Keeps only the first location after StartSearch: stores it in microdegrees, looks up its
	 * address and sets PosUpdated, so later updates are ignored. The GPS first-fix event in
	 * myGPSListener can still overwrite these values afterwards.
	 */
	private class MyLocationListener implements LocationListener
	{
		public void onLocationChanged(Location argLocation)
		{
			if (PosUpdated != true)
			{
				// Multiplying by 1E6 and casting truncates toward zero: -0.1234567 degrees becomes
				// -123456.
				MyLat = (int) (argLocation.getLatitude() * 1E6);
				MyLong = (int) (argLocation.getLongitude() * 1E6);
				MyFouned = true;

				// ShowPoint's geocoder lookup runs inside this callback, and its result replaces
				// the text drawn on the marker.
				myLocAdd = ShowPoint(argLocation.getLatitude(),
						argLocation.getLongitude());
				PosUpdated = true;

			}

		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{

		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

	}

	/**
	 * On the first GPS fix, reads the last known GPS location, falling back to (0,0) when there is
	 * none. It sets the fix fields unconditionally, so it overwrites a network fix that
	 * MyLocationListener stored earlier.
	 */
	private class myGPSListener implements GpsStatus.Listener
	{

		public void onGpsStatusChanged(int event)
		{

			if (event == GpsStatus.GPS_EVENT_FIRST_FIX)
			{

				Location mLoc = myLocationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				double mLatit = 0;
				double mLong = 0;
				if (mLoc != null)
				{
					mLatit = mLoc.getLatitude();
					mLong = mLoc.getLongitude();
				}

				MyLat = (int) (mLatit * 1E6);
				MyLong = (int) (mLong * 1E6);
				MyFouned = true;
				myLocAdd = ShowPoint(mLatit, mLong);
				SatFounded = true;

			}
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
			{
				if (!SatFounded)
				{

				}

			}
		}
	}

	/**
	 * Draws the marker bitmap, with the entered number and myLocAdd centered above the projected
	 * Points. The offsets and text size depend on which number string rl1's tag contains, tested
	 * in the order 854, 480, 800; a tag containing none of them draws nothing beyond the base
	 * overlay.
	 */
	protected class MyLocationOverlay extends Overlay
	{
		public boolean draw(android.graphics.Canvas canvas, MapView mapView,
				boolean shadow, long when)
		{
			Paint paint = new Paint();
			super.draw(canvas, mapView, shadow);

			// Переводим координаты в точку на экране
			Point myScreenCoords = new Point();
			// Projects Points to screen pixels for the current zoom and pan, so the marker moves
			// with the map.
			mapView.getProjection().toPixels(Points, myScreenCoords);

			// создаем 2 кисти, одна обычная второй текст
			Paint textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setTypeface(Typeface.DEFAULT);

			paint.setStrokeWidth(1);
			paint.setARGB(255, 255, 255, 255);
			paint.setStyle(Paint.Style.STROKE);
			//
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.marker);

			if (rl1.getTag().toString().indexOf("854") != -1)
			{
				textPaint.setTextSize(14);
				// Example: with Points projected at (300, 400) in the 854 layout, the bitmap's
				// top-left is at (154, 297), and the two text lines have baselines at y 325 and
				// 360, both centered on x 300.
				canvas.drawBitmap(bmp, myScreenCoords.x - 146,
						myScreenCoords.y - 103, paint);
				canvas.drawText(myPhoneText.getText().toString(),
						myScreenCoords.x, myScreenCoords.y - 75, textPaint);
				canvas.drawText(myLocAdd, myScreenCoords.x,
						myScreenCoords.y - 40, textPaint);
			}
			else if (rl1.getTag().toString().indexOf("480") != -1)
			{
				textPaint.setTextSize(10);
				canvas.drawBitmap(bmp, myScreenCoords.x - 98,
						myScreenCoords.y - 68, paint);
				canvas.drawText(myPhoneText.getText().toString(),
						myScreenCoords.x, myScreenCoords.y - 50,
						textPaint);
				canvas.drawText(myLocAdd, myScreenCoords.x,
						myScreenCoords.y - 25, textPaint);
			}

			else if (rl1.getTag().toString().indexOf("800") != -1)
			{
				textPaint.setTextSize(14);
				canvas.drawBitmap(bmp, myScreenCoords.x - 146,
						myScreenCoords.y - 103, paint);
				canvas.drawText(myPhoneText.getText().toString(),
						myScreenCoords.x, myScreenCoords.y - 75, textPaint);
				canvas.drawText(myLocAdd, myScreenCoords.x,
						myScreenCoords.y - 40, textPaint);
			}

			return true;

		}
	}

	/**
	 * Stores the fix as Points and adds a new overlay; LocWasSet lets the next StartSearch or
	 * StopSearch remove it.
	 */
	private void ShowMarker(int intLatitude, int intLongitude)
	{
		Points = new GeoPoint(intLatitude, intLongitude);

		// указыаем чем рисуем
		myLocationOverlay = new MyLocationOverlay();
		List mapOverlays = myMapView.getOverlays();
		mapOverlays.add(myLocationOverlay);
		LocWasSet = true;

	}

	/**
	 * Builds the four slide legs. TranslateAnimation takes fromX, toX, fromY, toY pixel offsets.
	 * In the 854 layout the icon moves (0,182) to (125,0) to (250,182) to (125,359) and back to
	 * (0,182), a closed diamond whose end matches Anim1's start, so the loop never jumps. Each leg
	 * lasts 450 ms and plays once.
	 */
	private void initAnim()
	{
		// Анимация движения значка поиска

		if (rl1.getTag().toString().indexOf("854") != -1)
		{
			Anim1 = new TranslateAnimation(0, 125, 182, 0);
		}
		else if (rl1.getTag().toString().indexOf("480") != -1)
		{
			Anim1 = new TranslateAnimation(0, 80, 70, 0);
		}
		else if (rl1.getTag().toString().indexOf("800") != -1)
		{
			Anim1 = new TranslateAnimation(0, 125, 155, 0);
		}

		Anim1.setDuration(450);
		Anim1.setRepeatCount(0);

		Anim1.setAnimationListener(new Anim1List(1));

		if (rl1.getTag().toString().indexOf("854") != -1)
		{
			Anim2 = new TranslateAnimation(125, 250, 0, 182);
		}
		else if (rl1.getTag().toString().indexOf("480") != -1)
		{
			Anim2 = new TranslateAnimation(80, 160, 0, 70);
		}
		else if (rl1.getTag().toString().indexOf("800") != -1)
		{
			Anim2 = new TranslateAnimation(125, 250, 0, 155);
		}

		Anim2.setDuration(450);
		Anim2.setRepeatCount(0);

		Anim2.setAnimationListener(new Anim2List(1));

		if (rl1.getTag().toString().indexOf("854") != -1)
		{
			Anim3 = new TranslateAnimation(250, 125, 182, 359);
		}
		else if (rl1.getTag().toString().indexOf("480") != -1)
		{
			Anim3 = new TranslateAnimation(160, 80, 70, 143);
		}
		else if (rl1.getTag().toString().indexOf("800") != -1)
		{
			Anim3 = new TranslateAnimation(250, 125, 155, 305);
		}

		Anim3.setDuration(450);
		Anim3.setRepeatCount(0);

		Anim3.setAnimationListener(new Anim3List(1));

		if (rl1.getTag().toString().indexOf("854") != -1)
		{
			Anim4 = new TranslateAnimation(125, 0, 359, 182);
		}
		else if (rl1.getTag().toString().indexOf("480") != -1)
		{
			Anim4 = new TranslateAnimation(80, 0, 143, 70);
		}
		else if (rl1.getTag().toString().indexOf("800") != -1)
		{
			Anim4 = new TranslateAnimation(125, 0, 305, 155);
		}
		Anim4.setDuration(450);
		Anim4.setRepeatCount(0);

		Anim4.setAnimationListener(new Anim4List(1));
	}

	/**
	 * With no fix yet, starts Anim2 without counting. With a fix: count 0 re-centers the map and
	 * continues; a count equal to FoundedCountFix stops the loop, pins the icon with margins and
	 * starts mTask1; any other count just continues. The count then goes up by one. With the
	 * first-round threshold of 7, counts 0 to 6 continue and count 7 hands off. The constructor's
	 * int argument is ignored, as in the other three listeners.
	 */
	private final class Anim1List implements AnimationListener
	{
		private Anim1List(int position)
		{
		}

		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{

			// Проверяем нашли ли мы спутники
			if (MyFouned)
			{

				if (FoundedCount == 0)
				{
					GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
					mCenterLocation(initGeoPoint); // центрируем
					AnimPric.clearAnimation(); // очищаем анимацию иконки
					AnimPric.startAnimation(Anim2); // запускаем следующую анимацию
				}
				else if (FoundedCount == FoundedCountFix)
				{
					AnimPric.clearAnimation();		
					// при достижении заданого кол-ва щелчков передаем управление на обработчик и удаляем анимацию				
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					// No slide is running during the zoom pause, so margins hold the icon at a
					// fixed spot chosen by the layout tag, (125, 217) for 854.
					if (rl1.getTag().toString().indexOf("854") != -1)
					{
						lp.setMargins(125, 217, 0, 0);
					}
					else if (rl1.getTag().toString().indexOf("480") != -1)
					{
						lp.setMargins(80, 95, 0, 0);
					}

					else if (rl1.getTag().toString().indexOf("800") != -1)
					{
						lp.setMargins(125, 190, 0, 0);
					}

					AnimPric.setLayoutParams(lp);
					// Запускаем таску
					thr = new Thread(null, mTask1);
					// If the search is cancelled during the one-second pause, StopSearch
					// interrupts this thread through thr.
					thr.start();
				}
				else
				{
					AnimPric.clearAnimation();
					AnimPric.startAnimation(Anim2);
				}
				// The increment also runs on the hand-off leg, leaving FoundedCount at
				// FoundedCountFix + 1 until handler sets it to 1.
				FoundedCount++;
			} else {
				AnimPric.clearAnimation();
				AnimPric.startAnimation(Anim2);
			}

		}

		public void onAnimationRepeat(Animation animation)
		{

		}
	}

	/**
	 * Same rules as Anim1List, continuing with Anim3.
	 */
	private final class Anim2List implements AnimationListener
	{
		private Anim2List(int position)
		{
		}

		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{
			// Проверяем нашли ли мы спутники
			if (MyFouned)
			{
				if (FoundedCount == 0)
				{
					GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
					mCenterLocation(initGeoPoint); // центрируем
					AnimPric.clearAnimation(); // очищаем анимацию иконки
					AnimPric.startAnimation(Anim3); // запускаем следующую анимацию
				}
				else if (FoundedCount == FoundedCountFix)
				{

					AnimPric.clearAnimation();

					// при достижении заданого кол-ва щелчков передаем управление на обработчик и удаляем анимацию
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					if (rl1.getTag().toString().indexOf("854") != -1)
					{
						lp.setMargins(125, 217, 0, 0);
					}
					else if (rl1.getTag().toString().indexOf("480") != -1)
					{
						lp.setMargins(80, 95, 0, 0);
					}

					else if (rl1.getTag().toString().indexOf("800") != -1)
					{
						lp.setMargins(125, 190, 0, 0);
					}

					AnimPric.setLayoutParams(lp);

					// Запускаем таску
					thr = new Thread(null, mTask1);
					thr.start();

				}
				else
				{
					AnimPric.clearAnimation();
					AnimPric.startAnimation(Anim3);
				}
				FoundedCount++;
			} else {
				AnimPric.clearAnimation();
				AnimPric.startAnimation(Anim3);
			}
		}

		public void onAnimationRepeat(Animation animation)
		{

		}
	}

	/**
	 * Same rules as Anim1List, continuing with Anim4.
	 */
	private final class Anim3List implements AnimationListener
	{
		private Anim3List(int position)
		{
		}

		public void onAnimationStart(Animation animation)
		{

		}

		public void onAnimationEnd(Animation animation)
		{
			// Проверяем нашли ли мы спутники
			if (MyFouned)
			{
				if (FoundedCount == 0)
				{
					GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
					mCenterLocation(initGeoPoint); // центрируем
					AnimPric.clearAnimation(); // очищаем анимацию иконки
					AnimPric.startAnimation(Anim4); // запускаем следующую анимацию
				}
				else if (FoundedCount == FoundedCountFix)
				{

					AnimPric.clearAnimation();

					// при достижении заданого кол-ва щелчков передаем управление на обработчик и удаляем анимацию
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					if (rl1.getTag().toString().indexOf("854") != -1)
					{
						lp.setMargins(125, 217, 0, 0);
					}
					else if (rl1.getTag().toString().indexOf("480") != -1)
					{
						lp.setMargins(80, 95, 0, 0);
					}

					else if (rl1.getTag().toString().indexOf("800") != -1)
					{
						lp.setMargins(125, 190, 0, 0);
					}

					AnimPric.setLayoutParams(lp);

					// Запускаем таску
					thr = new Thread(null, mTask1);
					thr.start();

				}
				else
				{
					AnimPric.clearAnimation();
					AnimPric.startAnimation(Anim4);
				}
				FoundedCount++;
			} else {
				AnimPric.clearAnimation();
				AnimPric.startAnimation(Anim4);
			}

		}

		public void onAnimationRepeat(Animation animation)
		{

		}
	}

	/**
	 * Same rules as Anim1List, continuing with Anim1, which closes the four-leg loop.
	 */
	private final class Anim4List implements AnimationListener
	{
		private Anim4List(int position)
		{
		}

		public void onAnimationStart(Animation animation)
		{

		}

		public void onAnimationEnd(Animation animation)
		{
			// Проверяем нашли ли мы спутники
			if (MyFouned)
			{

				if (FoundedCount == 0)
				{

					GeoPoint initGeoPoint = new GeoPoint(MyLat, MyLong);
					mCenterLocation(initGeoPoint); // центрируем
					AnimPric.clearAnimation(); // очищаем анимацию иконки
					AnimPric.startAnimation(Anim1); // запускаем следующую анимацию

				}
				else if (FoundedCount == FoundedCountFix)
				{

					AnimPric.clearAnimation();

					// при достижении заданого кол-ва щелчков передаем управление на обработчик и удаляем анимацию
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					if (rl1.getTag().toString().indexOf("854") != -1)
					{
						lp.setMargins(125, 217, 0, 0);
					}
					else if (rl1.getTag().toString().indexOf("480") != -1)
					{
						lp.setMargins(80, 95, 0, 0);
					}

					else if (rl1.getTag().toString().indexOf("800") != -1)
					{
						lp.setMargins(125, 190, 0, 0);
					}
					AnimPric.setLayoutParams(lp);

					// Запускаем таску
					thr = new Thread(null, mTask1);
					thr.start();
				}
				else
				{
					AnimPric.clearAnimation();
					AnimPric.startAnimation(Anim1);
				}
				FoundedCount++;	
			}else {
				AnimPric.clearAnimation();
				AnimPric.startAnimation(Anim1);			
			}
			

		}

		public void onAnimationRepeat(Animation animation)
		{

		}
	}

	/**
	 * Shows the loading image above the other views and schedules MyAnimationRoutine once, after
	 * 400 ms, on a non-daemon timer thread.
	 */
	private void startSearchAnim()
	{
		mAnimationImage.setVisibility(View.VISIBLE);
		mAnimationImage.bringToFront();
		MyAnimationRoutine mar = new MyAnimationRoutine();
		animTimer = new Timer(false);
		animTimer.schedule(mar, 400);
	}

	private void stopSearchAnim()
	{
		mAnimationImage.setVisibility(View.GONE);
		// Cancels a frame animation not yet started, and ends the timer's thread.
		if (animTimer != null)
			animTimer.cancel();
		// Stopping the drawable as well as cancelling the timer covers both cases: the frame
		// animation has already started, or it has not started yet.
		AnimationDrawable frameAnimation = (AnimationDrawable) mAnimationImage.getBackground();
		frameAnimation.stop();					
	}

	/**
	 * Runs on the Timer's own thread, 400 ms after startSearchAnim, and starts the frame
	 * animation on the UI thread. The view's background must be an AnimationDrawable or the cast
	 * fails.
	 */
	class MyAnimationRoutine extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					ImageView img = findViewById(R.id.loadingAnim);
					AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
					frameAnimation.start();
				}
			});
		}
	}
}
