/*
 * Exercises the application's start-up jobs and helpers one at a time on the plain activity from
 * ServerTest, answering the login panel and message bar the way a user would. The jobs report
 * through results::add, so each test checks the ABResult list, the state of the panel and bar, and
 * what StandInServer recorded. Answers that come from the network arrive on worker threads, so
 * tests that need them poll with await, while local steps are asserted at once. The last tests
 * check the category tree, the read-once feed and first-start values, the beacon table and the
 * image cache.
 */
package com.brinofen;

import static com.brinofen.AppsBuilderApplication.ABResult.FAILED;
import static com.brinofen.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.StandInServer;

public class JobsTest extends ServerTest {
	
	@Test
	public void messageBarButtonHidesItAndCallsTheListener() {
		// The one-element array lets the lambda set a flag even though captured locals must be
		// effectively final.
		boolean[] tapped = {false};
		app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, () -> tapped[0] = true);
		View bar = activity.findViewById(R.id.mbContainer);
		tapMessageBar(activity);
		assertTrue(tapped[0]);
		assertEquals(View.GONE, bar.getVisibility());
		
		app.getAbMessageBar(activity, true).show("Again", "OK", -1, null);
		assertEquals("Again", message(activity));
		// The second bar, made with noAnimate, reuses the first bar's view instead of adding one,
		// so the content view still holds one child.
		assertSame(bar, activity.findViewById(R.id.mbContainer));
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
	
	@Test
	public void mailingListTakesOnlyAValidEmailAndAsksOnce() throws Exception {
		app.setJsonApp(served());
		app.mailingList(activity, results::add);
		// The mailing list reuses the login panel: the username field carries the email and the
		// password is left empty.
		answerLogin(activity, "not-an-email", "", R.id.loginYes);
		assertEquals("Please insert a valid email.", message(activity));
		
		answerLogin(activity, "ann@example.com", "", R.id.loginYes);
		await(() -> StandInServer.emails.contains("ann@example.com"));
		// The rejected address never reached the server; only the valid one did.
		assertFalse(StandInServer.emails.contains("not-an-email"));
		assertEquals("Thank you for joining!", message(activity));
		tapMessageBar(activity);
		// The job calls back only after the thank-you bar is tapped.
		assertEquals(List.of(SUCCESS), results);
		
		app.mailingList(activity, results::add);
		// Once registered, a second call succeeds at once and leaves the panel hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertEquals(List.of(SUCCESS, SUCCESS), results);
	}
	
	@Test
	public void decliningTheMailingListSucceeds() throws Exception {
		app.setJsonApp(served());
		app.mailingList(activity, results::add);
		activity.findViewById(R.id.loginNo).performClick();
		assertEquals(List.of(SUCCESS), results);
		// Declining still counts as SUCCESS and marks the mailing list as registered.
		assertTrue(app.getMailingListRegistered());
	}
	
	@Test
	public void pageLoginAsksTheServer() throws Exception {
		app.checkAuthApp(activity, null, served(), results::add, true);
		// An empty password is rejected locally, before any request is made.
		answerLogin(activity, "demo", "", R.id.loginYes);
		assertEquals("Please insert username and password.", message(activity));
		answerLogin(activity, "demo", "wrong", R.id.loginYes);
		await(() -> message(activity).equals("Wrong username or password."));
		// A wrong password keeps the panel open and reports nothing, so the user can try again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		assertTrue(results.isEmpty());
		
		answerLogin(activity, "demo", "secret", R.id.loginYes);
		await(() -> !results.isEmpty());
		assertEquals(List.of(SUCCESS), results);
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
	}
	
	@Test
	public void declinedPageLoginFails() throws Exception {
		app.checkAuthApp(activity, null, served(), results::add, true);
		activity.findViewById(R.id.loginNo).performClick();
		assertEquals(List.of(FAILED), results);
	}
	
	@Test
	public void appWithoutPageLoginSucceedsAtOnce() throws Exception {
		// A definition whose pageoption is empty needs no page login: SUCCESS comes at once and no
		// panel is inflated.
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {}}"), results::add, true);
		assertEquals(List.of(SUCCESS), results);
		assertNull(activity.findViewById(R.id.login));
	}
	
	@Test
	public void promoPopupShowsTheServersMessage() throws Exception {
		app.promoPopup(activity, results::add);
		await(() -> activity.findViewById(R.id.promopopupContainer) != null);
		WebView content = (WebView) activity.findViewById(R.id.content);
		// The popup loads the server's HTML with loadDataWithBaseURL, so the test reads the data
		// back from the WebView's shadow.
		assertEquals("<b>Spring sale</b>: 20% off", shadowOf(content).getLastLoadDataWithBaseURL().data);
		assertTrue(results.isEmpty());
		// The button is looked up inside the popup's own container. SUCCESS arrives only after it
		// is tapped.
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		assertEquals(List.of(SUCCESS), results);
	}
	
	@Test
	public void noPromoSucceedsWithoutPopup() throws Exception {
		// App 999 has no promo on the server, so the job succeeds without inflating the popup.
		app.setAppId(activity, 999);
		app.promoPopup(activity, results::add);
		await(() -> !results.isEmpty());
		assertEquals(List.of(SUCCESS), results);
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}
	
	@Test
	public void facebookLoginStoresTheServersProfile() throws Exception {
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		assertEquals(List.of(SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		await(() -> app.enabledUserProfile(activity));
		// The stored profile's id must be fb- followed by the active session's access token.
		assertEquals("fb-" + Session.getActiveSession().getAccessToken(), new JSONObject(app.getUserProfile(activity)).getString("id"));
		
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
	}
	
	@Test
	public void facebookLoginWithoutNetworkSaysSo() {
		// With no active network, the login shows the connection message and reports no result.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		assertEquals("Check your internet connection", message(activity));
		assertTrue(results.isEmpty());
	}
	
	@Test
	public void categoryTreeTakesChildrenAtAnIndexPath() throws Exception {
		app.setJsonApp(served());
		// The index path [0, 0] picks a child index at each level, and the added array becomes
		// that node's children. So [0, 0, 0] reaches Sports, while [5], past the top level, gives
		// null.
		app.addContentToTree(activity, new ArrayList<>(List.of(0, 0)), new JSONArray("[{\"title\": \"Sports\"}]"));
		assertEquals("Sports", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(List.of(0, 0, 0))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(List.of(5))));
	}
	
	@Test
	public void feedAndFirstStartAreReadOnce() throws Exception {
		String position = app.setNextFeed(activity, new JSONObject("{\"page\": 2}"));
		assertEquals(2, app.getFeed(activity, position).getInt("page"));
		// The feed entry is removed once read, and isFirstStart is true only on its first call.
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(position));
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
	}
	
	private String beaconRows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		StringBuilder rows = new StringBuilder();
		Cursor c = db.getAllBeacons();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
		db.close();
		return rows.toString();
	}
	
	@Test
	public void beaconsSyncIntoTheTable() throws Exception {
		JSONObject json = served();
		JSONArray beacons = json.getJSONArray("beacons");
		// Beacon 8 gives only id, enabled and uuid, so the other columns fall back: 0 for major,
		// minor and timeout, null for the coordinates, and empty text for message, URL and
		// distance.
		beacons.put(new JSONObject("{\"id\": 8, \"enabled\": true, \"uuid\": \"u8\"}"));
		app.setJsonApp(json);
		app.beacons(activity, results::add);
		assertEquals(List.of(SUCCESS), results);
		String first = "7|1|f7826da6-4fa2-4e98-8024-bc5b71e0893e|1|2|9.19|45.46|Welcome in|http://localhost:18080/welcome|near|60\n";
		assertEquals(first + "8|1|u8|0|0|null|null||||0\n", beaconRows());
		
		// This sync drops beacon 8 from the definition and edits 7's message. Row 7 is rewritten
		// whole, while row 8 stays with enabled set to 0.
		json.put("beacons", new JSONArray().put(beacons.getJSONObject(0).put("message", "Hello again")));
		app.setJsonApp(json);
		app.beacons(activity, results::add);
		assertEquals(first.replace("Welcome in", "Hello again") + "8|0|u8|0|0|null|null||||0\n", beaconRows());
		
		// Without a beacons array the job still reports SUCCESS.
		json.remove("beacons");
		app.setJsonApp(json);
		app.beacons(activity, results::add);
		assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS), results);
	}
	
	@Test
	public void imageLoaderLoadsAndCachesTheServersImage() throws Exception {
		String url = app.getServer() + "/images/logo.png";
		Bitmap[] loaded = {null};
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		loader.get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				loaded[0] = response.getBitmap();
			}
			
			public void onErrorResponse(VolleyError error) {
			}
		});
		await(() -> loaded[0] != null);
		// The server's image is 16 pixels wide. isCached with 0, 0 asks about the entry stored
		// with no size limit.
		assertEquals(16, loaded[0].getWidth());
		assertTrue(loader.isCached(url, 0, 0));
	}
}
