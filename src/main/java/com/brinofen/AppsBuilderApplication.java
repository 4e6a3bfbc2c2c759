/*
 * Acts as the app-wide Application object: it picks the start mode at launch, keeps the downloaded
 * app definition JSON in a static cache backed by private shared preferences, and stores small
 * settings such as server URL, auth timeout, logout flags and user profile in the same preferences
 * file. The category tree inside that JSON is addressed by lists of indexes, read by getABCategory
 * and extended by addContentToTree. Startup steps such as checkAuthApp, mailingList, promoPopup
 * and beacons report back through listener interfaces and post their UI work to the activity's
 * main thread. Facebook login keeps the calling activity and listener in fields because results
 * arrive later through the Session.StatusCallback method call.
 */
package com.brinofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.brinofen.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	
	/**
	 * Start mode passed to the launch callback by init: PUSH when the launching intent carries a
	 * push message, otherwise DEMO or RELEASE from the demo string resource.
	 */
	public enum ABMode {
		DEMO,
		RELEASE,
		PUSH
	};
	
	public interface OnAsyncDownloadCompleteListener {
        void onAsyncDownloadComplete(DownloadData data);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
        void onAsyncDownloadComplete(Utilities.FileRequestQueue data);
	}
	
	public interface OnABAuthListener {
        void onAuthListener(ABResult result);
    }
	
	public interface ABSwipeToRefreshListener {
        void onRefresh();
    }
	
	public interface OnAsyncJSONDownloadCompleteListener {
		void onAsyncDownloadComplete(JSONObject result);
	}
	
	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}
	
	public enum ABResult {
		SUCCESS,
		FAILED
	}
	
	/**
	 * Last feed parsed by getFeed; getFeed returns it.
	 */
	private JSONObject feeds;
	/**
	 * Process-wide cache of the app definition, filled either by setJsonApp or lazily from the
	 * "json" preference by getJsonApp.
	 */
	private static JSONObject jsonApp;
	/**
	 * Stays 0 in demo mode, because init calls setAppId only on the release path.
	 */
	private static int APP_ID = 0;
	private static boolean demo = false;
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    /**
     * 4 * 1024 * 1024 = 4194304, the size handed to the image memory cache built in
     * getImageLoader.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4; 
    private static final String TAG = "AppsBuilderApplication";
    private static WebView advWebView;
    private String server;
    
    private MediaPlayer player;
    
    //STATIC INTENTS
    public static final String AB_BROADCAST = "com.brinofen.intent.action.broadcast";
    public static final String AB_SERVICES = "com.brinofen.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "com.brinofen.intent.action.beacons_services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SHARED_PREFERENCES = "com.brinofen.AB_SHARED_PREFERENCES";
	
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	
	public static LocationClient mLocationClient;
	
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.brinofen.PUSH_INTENT";

	/**
	 * Carries a download's response text plus the argument bundle back to an
	 * OnAsyncDownloadCompleteListener.
	 */
	static final class DownloadData {
	   public String _result;
	   public Bundle _args;
	}
	
	/**
	 * Must run at launch before the mode is used. The push check comes first, so a push launch
	 * skips all setup and gets ABMode.PUSH straight away.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		Intent intent = activity.getIntent();
		String message = intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
		if (message != null) {
			callback.callback(ABMode.PUSH);
		} else {
			//setup layout
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			
			// Demo mode holds only when the demo resource is exactly "1"; any other value means
			// release.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it.
			setServer(activity, null);
			
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			AppsBuilderExtra appsbuilderExtra = new AppsBuilderExtra();
			appsbuilderExtra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			
			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// Integer.parseInt throws NumberFormatException if the app_id resource is not a
				// whole number, so the RELEASE callback would not be reached.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * True only when the app JSON has a "beacons" entry that is a non-empty array.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean flag = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
			if (beacons.length() > 0)
				flag = true;
		}
		return flag;
	}
	
	public MessageBar getAbMessageBar(Activity activity, boolean noAnimate) {
		return new MessageBar(activity, noAnimate);
	}
	
	/**
	 * When the static client is unset, asks AppsBuilderExtra to set up location retrieval, then
	 * returns whatever the static field holds at that point.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context ctx) {
		if (mLocationClient == null) {
			AppsBuilderExtra appsbuilderExtra = new AppsBuilderExtra();
			appsbuilderExtra.setUserLocationRetrieve(ctx);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean val) {
		demo = val;
	}
	
	public static boolean isDemoApp() {
		return demo;
	}
	
	/**
	 * Created once per process. The cache directory, in the app's cache folder, is the path_cache
	 * pattern filled with the app id, plus "/images".
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
	    // The activity is only used on the first call, to find the cache directory and resources;
	    // later calls reuse the same queue.
	    if (requestImgQueue == null) {
	        String url = String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id));
	    	requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), url + "/images")), new BasicNetwork(new HurlStack()));
	    	// Started at once, so requests queued by addImageRequest or the image loader begin
	    	// processing without a further call.
	    	requestImgQueue.start();
	    }
	    return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	public static ImageLoader getImageLoader(Activity activity) {
	    // Built once and shares the single image request queue, so loaded images and plain image
	    // requests use one disk cache.
	    if (mImageLoader == null) {
	        mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	        mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
	    }
	    return mImageLoader;
	}
	
	private boolean noLandscape;
	public boolean noLandscape(){
		return noLandscape;
	}
	public void setNoLandscape(boolean set){
		noLandscape = set;
	}
	
	private boolean gpsEnabled;

	private void setGpsEnabled(Boolean set) {
		gpsEnabled = set;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	* Method to add a "Logout" functionality to Apps side menu
	* @param value
	*/
	
	public void setButtonLogout(Context context, boolean value, boolean isHome) {
		// Both flags go through one editor; each commit writes synchronously, so the first value
		// is saved even if the second write fails.
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", value).commit();
		
		editor.putBoolean("auth_buttonMenuLogoutHome", isHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	private boolean isLayoutTab;
	public boolean isAppLayoutTab(){
		return isLayoutTab;
	}
	
	private boolean isLayoutFixedMenu;
	public void setAppLayoutFixedMenu(Boolean value){
		isLayoutFixedMenu = value;
	}
	public boolean isAppLayoutFixedMenu(){
		return isLayoutFixedMenu;
	}
	public void setAppLayoutTab(Boolean value){
		isLayoutTab = value;
	}
	
	private boolean isLayoutTabSlide;
	public boolean isAppLayoutTabSlide(){
		return isLayoutTabSlide;
	}
	public void setAppLayoutTabSlide(Boolean value){
		isLayoutTabSlide = value;
	}
	
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 when
		// this has never been called.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only on the very first call across all launches, because the flag is flipped to
	 * false and saved on that call.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		boolean value = settings.getBoolean("first_start", true);
		if (value) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first_start", false).commit();
		}
		return value;
	}
	
	public static void setAppsBuilderId(Context context, String ABID) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("appsbuilderid", ABID).commit();
	}
	
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity activity, int app_id) {
		APP_ID = app_id;
	}
	
	/**
	 * Empty or null input falls back to the baseurl resource; the chosen value is also saved under
	 * "server" so getServer can restore it after a restart in demo mode.
	 */
	public void setServer(Activity activity, String serv) {
		if (serv == null || TextUtils.isEmpty(serv)) 
			server = activity.getString(R.string.baseurl);
		else
			server = serv;
		
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}
	
	/**
	 * Release apps always use the baseurl resource and ignore any stored server; demo apps keep
	 * the in-memory value or, when it is unset, read the saved "server" preference.
	 */
	public String getServer() {
		if (!isDemoApp())
			server = getString(R.string.baseurl);
		else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}
	
	public static int getAppId() {
		return APP_ID;
	}
	
	/**
	 * Hands a feed to another screen through preferences: the key is the current time in
	 * milliseconds, returned to the caller for getFeed. Two calls in the same millisecond share a
	 * key, and the later feed replaces the earlier one.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String position = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().
			putString(position, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return position;
	}
	
	public JSONObject getFeed(Activity activity, String position) {
		// Reads and then removes the entry, so each key returned by setNextFeed can be consumed
		// only once.
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(position, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(position).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}
	
	/**
	 * Updates the static cache and persists the JSON so getJsonApp can rebuild it in a new
	 * process.
	 */
	public void setJsonApp(JSONObject infos) {
		jsonApp = infos;
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}
	
	/**
	 * Only the first call with an empty cache touches preferences. When no JSON was saved, parsing
	 * fails, null is returned and the next call tries again.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String infos = settings.getString("json", "");
			try {
				jsonApp = new JSONObject(infos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonApp;
	}
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	public WebView getAdvWebView() {
		return advWebView;
	}
	public void setAdvWebView(WebView wv) {
		advWebView = wv;
	}
	public void setMailingListRegistered(boolean mailing) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", mailing).commit();
	}
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * Created lazily and kept for the life of the Application, so every caller shares one player.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null){
			player = new MediaPlayer();
		}
		return player;
	}
	
	/**
	* Method to verify if JsonApp has all mandatory values
	*/
	
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		boolean test = false;
		// Passes only when a "categories" array exists and holds at least one entry; a null
		// definition fails.
		if (jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {
			test = true;
		}
		return test ? ABResult.SUCCESS : ABResult.FAILED;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}
	
	public interface OnSuccessListener {
		public void callback(boolean success);
	}
	
	/**
	 * Auth is required only when feeds has pageoption.auth and its "enable" is true or absent. If
	 * pageoption is not an object, the NullPointerException is caught, auth stays undefined and
	 * the listener gets SUCCESS at once.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject feeds, final OnABAuthListener listener, final boolean isHome) {
		JSONObject authDefinition = null;
		boolean enable = false;
		try {
			if (feeds != null && feeds.has("pageoption"))
				authDefinition = feeds.optJSONObject("pageoption").optJSONObject("auth");
			
			//enable
			if (authDefinition != null)
				enable = authDefinition.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (authDefinition == null || !enable) {
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			// The auth check is posted to the UI thread; if the activity is null,
			// prepareRunnableMainThread drops it and the listener is never called.
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}});
		}
	}
	
	/**
	 * A null parent silently skips the runnable, so callbacks inside it are never delivered.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Turns the logout button off only when pageoption exists and has no "auth" key; with no
	 * pageoption nothing changes.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the mailing list prompt only when the feature is enabled and this device has not
	 * registered or declined before; otherwise the callback fires straight away with SUCCESS.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					EditText emailView = (EditText) activity.findViewById(R.id.username);
					String emailSet = emailView.getText().toString();
					boolean cancel = false;
					EmailValidator ev = EmailValidator.getInstance();
					// Empty input and anything Commons Validator rejects both count as invalid;
					// the dialog stays open so the user can retry.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}
					
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							public void onMessageClick() {}
						});
					} else {
						// Marked registered before the request is sent; the request is
						// fire-and-forget, with no listener, so a network failure still leaves the
						// device marked.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						
						// The callback runs only when the user taps the thanks message, so the
						// next startup step waits for that tap.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};
			final Runnable noClick = new Runnable() {
				public void run() {
					// Declining is also recorded as registered, so the prompt is not shown again.
					setMailingListRegistered(true);
					
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// Building and showing the dialog is posted to the UI thread; yesClick and noClick run
			// later from the dialog's buttons.
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.username);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
						
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		} else
			callback.callback(ABResult.SUCCESS);
	}
	
	/**
	 * Every path ends with SUCCESS: an empty message, any parse or UI exception, or the user
	 * tapping OK, so startup always continues.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		
		//local references
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		
		//get url and execute
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());
		// The URL is the server plus the get_promo_popup pattern filled with the app id.
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
	        public void onAsyncDownloadComplete(DownloadData data) {
	        	try {
	        		JSONObject jStatus = new JSONObject(data._result);
					final String content = jStatus.optString("message");
					
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
			    		final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
			    		// Posted to the content view so inflation happens on the UI thread, as the
			    		// download callback may arrive elsewhere.
			    		container.post(new Runnable() {
			    			public void run() {
			    				LayoutInflater inflater = activity.getLayoutInflater();
			    				// The popup layout is inflated into the activity's root content
			    				// view, over the current screen.
			    				final View mContainer = inflater.inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
			    				mContainer.setVisibility(View.VISIBLE);
			    				
			    				WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
			    				TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
			    				mButton.setText("OK");
			    				mButton.setOnClickListener(new View.OnClickListener() {
					    			public void onClick(View v) {
					    				mContainer.setVisibility(View.INVISIBLE);
					    				listener.callback(ABResult.SUCCESS);
					    			}
					    		});
			    				// The server is used as base URL so relative links and images in
			    				// the HTML resolve against it.
			    				mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
			    			}
			    		});
					}
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	listener.callback(ABResult.SUCCESS);
			    }
	        }
		}, false);
	}
	
	/**
	 * Walks the category tree by index: for positions [2, 0, 5] the loop descends
	 * categories[2].child then [0].child, leaving i = 2, and sets "child" on element 5 of that
	 * array. A null or empty path does nothing, and a bad index only logs the JSONException.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		if (position == null || position.size() == 0)
			return;

		try {
			JSONArray categories = getJsonApp(activity).getJSONArray("categories");
			int i;
			for(i = 0; i < position.size()-1; i++) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			}
			categories.getJSONObject(position.get(i)).put("child", childCategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same index walk as addContentToTree; a null or empty path returns the whole app definition,
	 * and a missing index or child array returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
		JSONObject json = getJsonApp(activity);

		if (positions != null && positions.size() != 0) {
			try {
				JSONArray categories = json.getJSONArray("categories");
				int i;
				for(i = 0; i < positions.size()-1; i++) {
					categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				json = categories.getJSONObject(positions.get(i));
			} catch (NullPointerException e) {
				e.printStackTrace();
				json = null;
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}
			
		return json;
	}
	
/**
 * Saved by facebookLoginClicked for facebookView, which runs later from the session callback; the
 * login call must come first.
 */
private Activity activity;
private OnABAuthListener authCallback;
/**
 * Set once a session open is attempted.
 */
public boolean facebookSessionStarted = false;
	
	/**
	 * If saved state is given, tries to restore the earlier session, otherwise builds a new one
	 * for facebookId, and makes it the active session. A session with a cached token is opened at
	 * once.
	 */
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback)
	{
	    this.activity = activity;
	    authCallback = callback;
	    
	    //resume the previous session
	    Session session = null;
	    if (session == null)
	        {
	        if (savedInstanceState != null)
	            session = Session.restoreSession(activity, null, this, savedInstanceState);

	        if (session == null)
	            session = new Session.Builder(activity).setApplicationId(facebookId).build();

	        Session.setActiveSession(session);

	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
	            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	        }

	    // A fresh, failed or closed session needs a new login, which runs only when the network is
	    // available; otherwise a message bar reports the missing connection.
	    if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED))
	      {
	        if(Utilities.isNetworkAvailable(activity)){
	          if (!session.isOpened() && !session.isClosed())
	          {
	            facebookSessionStarted = true;
	            session.openForRead(new Session.OpenRequest(activity).setCallback(this));

	          } else {
	              // The true argument allows the login UI to be shown.
	              Session.openActiveSession(activity, true, this);
	              facebookSessionStarted = true;
	          }
	        }
	        else {
	            AppsBuilderApplication application = (AppsBuilderApplication)activity.getApplication();
	            application.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
	        }
	      }
	}
	/**
	 * Once the session is open, the access token is posted to the facebook_register URL on a new
	 * thread and the returned "user_profile" is saved. The listener gets SUCCESS at once, without
	 * waiting for that request; a failed parse leaves the saved profile unchanged.
	 */
	private void facebookView(final Session session) {
		if(session.isOpened()){
	    	setFacebookPreferences(true);
	    	
	    	new Thread(new Runnable() {
                public void run() {
                	final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
			    	
        			HashMap<String, String> data = new HashMap<String, String>();
        			String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
        			data.put("token", session.getAccessToken());
        			Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
        				public void onAsyncDownloadComplete(DownloadData data) {
        					try {
        		       			JSONObject jResponse = new JSONObject(data._result);
        		       			app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
        			       	} catch (Exception e) {}
        				}
        			}, false);
                }
            }).start();

	    	authCallback.onAuthListener(ABResult.SUCCESS);
	    	
	    } else if(facebookSessionStarted){
	      if(session.isClosed()){
	      }
	    }
	}
	/**
	 * Closing also clears the cached token, so the next login goes back through the login flow.
	 */
	public void onClickLogout(Activity activity){
	    AppsBuilderApplication application = (AppsBuilderApplication)activity.getApplication();

	    Session session = Session.getActiveSession();
	    if (!session.isClosed()){
	      session.closeAndClearTokenInformation();
	      application.setFacebookPreferences(false);
	    }
	}
	
	/**
	 * Session.StatusCallback entry point, called on each session state change; every change goes
	 * through facebookView.
	 */
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
	
	
	/**
	 * Syncs the local beacon database with the app JSON, then checks Bluetooth. After
	 * disableAllBeacons, only rows whose id is in the JSON are rewritten, with their own enabled
	 * flag; ids not yet stored are added.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity))
			callback.callback(ABResult.SUCCESS);
		else {
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
	
			JSONArray ibeacons = json.optJSONArray("beacons");
			
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				List<Integer> ids = new ArrayList<Integer>();
				
				//signalize all as invalid
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				
				Cursor c = dbHelper.getAllBeacons();
				// Collects existing row ids first so each JSON beacon can be routed to update or
				// insert.
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				
				//update everything
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					}
				}
				
				dbHelper.close();
				
				// The job result is SUCCESS whatever the Bluetooth check reports.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					public void callback(boolean success) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}
	public void setUserProfile(Context context, String userProfile) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", userProfile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * A profile counts as present only when the stored text is longer than three characters; the
	 * empty default gives false.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3;
	}
}
