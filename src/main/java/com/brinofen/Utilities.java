/*
 * Gathers the static helpers the start-up jobs share: background HTTP downloads, device
 * registration, the login panel and its page-login flow, logout, and network, keyboard and
 * Bluetooth checks. Network work goes through getRemoteFile, which answers on its own thread, so
 * the callbacks here hand view work to prepareRunnableMainThread. The login panel is a single view
 * per activity. inflateLoginView reuses it, and prepareRunnableAuth wires its buttons to two
 * runnables. Login state lives in the application's shared preferences, and logout removes the
 * auth_timeout entry.
 */
package com.brinofen;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brinofen.AppsBuilderApplication.ABResult;
import com.brinofen.AppsBuilderApplication.DownloadData;
import com.brinofen.AppsBuilderApplication.OnABAuthListener;
import com.brinofen.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.brinofen.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Utilities {
	
	static class FileRequestQueue {
	}
	
	/**
	 * Downloads off the UI thread: a form POST of data, or a GET when data is null. The listener,
	 * if any, runs on the download thread and always gets a DownloadData, whose _result stays null
	 * when the download failed.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean last) {
		new Thread(new Runnable() {
			public void run() {
				DownloadData download = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						// This builds a form-encoded body with each key and value UTF-8 encoded.
						// The '&' goes in only when the builder is not empty, so there is no
						// leading separator. For {username=ann, password=a b} the body is
						// username=ann&password=a+b, with pairs in HashMap order.
						StringBuilder body = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet())
							body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						// setDoOutput turns the request into a POST. Writing the body before
						// asking for the response code means the request is sent with it.
						connection.setDoOutput(true);
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// Only a 200 response fills _result. Any other status, or an IOException,
					// leaves it null, and callers read that as failure.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
						download._result = new String(connection.getInputStream().readAllBytes(), "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (listener != null)
					listener.onAsyncDownloadComplete(download);
			}
		}).start();
	}
	
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as unavailable.
		return info != null && info.isConnected();
	}
	
	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token to close the keyboard from, so nothing is
		// done.
		if (focus != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
	
	/**
	 * Gives this install its AppsBuilder id on the first start and sends it with the app id.
	 */
	public static void registerDevice(Activity activity) {
		// A new id is made only when the stored one is null or empty. Later starts therefore
		// resend the same id, as the registration test checks.
		if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity)))
			AppsBuilderApplication.setAppsBuilderId(activity, UUID.randomUUID().toString());
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		data.put("app_id", activity.getString(R.string.app_id));
		String url = ((AppsBuilderApplication) activity.getApplication()).getServer() + activity.getString(R.string.device_register);
		// No listener is passed, so the server's answer, or a failure, is dropped.
		getRemoteFile(activity, url, data, null, false);
	}
	
	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when the definition has no mailinglist object, rather than
		// throwing.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailinglist");
	}
	
	/**
	 * The activity holds one login panel: the one already there is shown again.
	 */
	public static View inflateLoginView(Activity activity) {
		View view = activity.findViewById(R.id.login);
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.login, (ViewGroup) activity.findViewById(android.R.id.content)).findViewById(R.id.login);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		return view;
	}
	
	public static void prepareDialogStyle(Activity activity, View view) {
		// Alpha 160 of 255 gives a translucent black. Making the view clickable lets the panel
		// take touches, so the views underneath don't get them.
		view.setBackgroundColor(Color.argb(160, 0, 0, 0));
		view.setClickable(true);
	}
	
	/**
	 * Yes runs yes, which itself decides whether the panel closes; no hides the panel and runs no.
	 * The password field shows only when password is true.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
		view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.loginYes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.loginNo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}
	
	/**
	 * The page login: SUCCESS at once while a login time is stored, otherwise the panel asks for
	 * username and password and the server checks them.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Any stored value other than -1 skips the panel; no time comparison is made here.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		((TextView) login.findViewById(R.id.message)).setText("Please log in.");
		final EditText username = (EditText) login.findViewById(R.id.username);
		final EditText password = (EditText) login.findViewById(R.id.password);
		// The fields are cleared each time because the panel view is reused and may still hold the
		// last attempt.
		username.setText("");
		password.setText("");
		Runnable yesClick = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				// This is checked before any request. If either field is empty the message bar
				// shows and the panel stays open for another try.
				if (TextUtils.isEmpty(username.getText()) || TextUtils.isEmpty(password.getText())) {
					app.getAbMessageBar(activity, false).show("Please insert username and password.", "OK", -1, null);
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", username.getText().toString());
				data.put("password", password.getText().toString());
				data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
				String url = app.getServer() + String.format(activity.getString(R.string.login_app), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(final DownloadData data) {
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							public void run() {
								boolean right = false;
								try {
									// A null _result or bad JSON throws; both are caught and leave
									// right false, so they read as a wrong login.
									right = new JSONObject(data._result).optBoolean("login");
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (right) {
									// The login time and logout flag are stored before the menu is
									// invalidated, so the rebuilt menu shows Logout. The listener
									// runs last, after the panel is hidden.
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									activity.invalidateOptionsMenu();
									login.setVisibility(View.GONE);
									listener.onAuthListener(ABResult.SUCCESS);
								} else
									app.getAbMessageBar(activity, false).show("Wrong username or password.", "RETRY", -1, null);
							}
						});
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {
			public void run() {
				// Declining reports FAILED. The click handler in prepareRunnableAuth has already
				// hidden the panel before this runs.
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, login, yesClick, noClick, true);
	}
	
	/**
	 * Ends the page login here and on the server, which answers to callback.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// commit writes synchronously, and the entry is gone before the request is sent. The app
		// therefore counts as logged out even if the server call fails.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
		activity.invalidateOptionsMenu();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.logout_app), AppsBuilderApplication.getAppId());
		getRemoteFile(activity, url, data, callback, false);
	}
	
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A device without Bluetooth has a null adapter, which reports false just as a disabled
		// adapter does.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
