/*
 * Runs the app's launch activity. onCreate hands the activity to the application's init, and
 * init's mode callback either shows a push notification's text from the launching intent or
 * downloads the app definition. The download answers on a worker thread, so a runnable handed to
 * prepareRunnableMainThread parses the definition, checks it and, once it is accepted, chains the
 * start-up jobs so that each one starts only when the one before has called back. The options menu
 * is rebuilt from the application's logout and profile flags, and its two items end the login or
 * show the profile through the shared message bar.
 */
package com.brinofen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brinofen.AppsBuilderApplication.ABResult;
import com.brinofen.AppsBuilderApplication.DownloadData;
import com.brinofen.AppsBuilderApplication.OnABAuthListener;
import com.brinofen.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.brinofen.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

public class AppsBuilderMain extends Activity {
	
	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	}
	
	private AppsBuilderApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		// init decides the mode: only PUSH reads the intent's extra, and any other mode downloads
		// the definition.
		app.init(this, new OnABModeListener() {
			public void callback(AppsBuilderApplication.ABMode mode) {
				if (mode == AppsBuilderApplication.ABMode.PUSH)
					showMessage(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT));
				else
					downloadApp();
			}
		});
	}
	
	private void showMessage(String message) {
		app.getAbMessageBar(this, false).show(message, "OK", -1, null);
	}
	
	/**
	 * Downloads the app definition; once it passes checkForIntegrity it is stored and the start-up
	 * jobs run: the page login, then the mailing list, the promo popup and the beacons.
	 */
	private void downloadApp() {
		final Activity activity = this;
		// get_app is a format string that takes the app id, and the result is appended to the
		// server address.
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(final DownloadData data) {
				AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
					public void run() {
						JSONObject json = null;
						try {
							// A failed download leaves _result null, so this constructor throws.
							// The catch below swallows it and json stays null, which
							// checkForIntegrity then receives.
							json = new JSONObject(data._result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The definition is stored and the auth checks run only after the
						// integrity check passes. A FAILED result ends start-up here with the
						// message, as happens when the server has no definition.
						if (app.checkForIntegrity(activity, json) == ABResult.FAILED) {
							showMessage("The app could not be loaded.");
							return;
						}
						app.setJsonApp(json);
						app.checkForAuth(activity);
						// The jobs chain only on SUCCESS, so a declined page login leaves the
						// mailing list, promo popup and beacons unstarted. Each later job ignores
						// its predecessor's result and starts the next one anyway.
						app.checkAuthApp(activity, findViewById(android.R.id.content), json, new OnABAuthListener() {
							public void onAuthListener(ABResult result) {
								if (result == ABResult.SUCCESS)
									app.mailingList(activity, new OnJobCompleteListener() {
										public void callback(ABResult result) {
											app.promoPopup(activity, new OnJobCompleteListener() {
												public void callback(ABResult result) {
													app.beacons(activity, new OnJobCompleteListener() {
														public void callback(ABResult result) {}
													});
												}
											});
										}
									});
							}
						}, true);
					}
				});
			}
		}, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up, because this runs each time the menu is
		// prepared.
		menu.clear();
		if (app.getButtonLogoutEnabled(this))
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		if (app.enabledUserProfile(this))
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			app.logout(this, new OnAsyncDownloadCompleteListener() {
				public void onAsyncDownloadComplete(final DownloadData data) {
					AppsBuilderApplication.prepareRunnableMainThread(AppsBuilderMain.this, new Runnable() {
						public void run() {
							// A null _result means the download failed or the server answered with
							// something other than 200.
							showMessage(data._result != null ? "You are logged out." : "Check your internet connection");
						}
					});
				}
			});
			return true;
		}
		if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			showMessage(app.getUserProfile(this));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
