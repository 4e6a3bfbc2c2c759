/*
 * Drives AppsBuilderMain through Robolectric against the StandInServer that the base class starts,
 * checking the launch paths end to end. Each test builds the activity through its full lifecycle
 * and then polls with await, because downloads answer on worker threads and reach the views only
 * through the main looper. The tests cover the stored definition, a missing definition, a push
 * launch, device registration, the location client, and a login followed by logout.
 */
package com.brinofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class AppsBuilderMainTest extends ServerTest {
	
	/** Starts as Android does and waits for the page login that the served app definition asks for. */
	private AppsBuilderMain start() throws InterruptedException {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The login panel appears only after the download, the integrity check and checkAuthApp,
		// so its presence marks start-up as done up to the page login.
		await(() -> main.findViewById(R.id.login) != null);
		return main;
	}
	
	@Test
	public void releaseStartStoresTheServedAppDefinition() throws Exception {
		AppsBuilderMain main = start();
		assertEquals(1234, AppsBuilderApplication.getAppId());
		assertFalse(AppsBuilderApplication.isDemoApp());
		String stored = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
		assertEquals(served().toString(), new JSONObject(stored).toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.password).getVisibility());
	}
	
	@Test
	public void nothingServedShowsTheError() throws Exception {
		// With the definition removed, the download gets nothing usable. The finally block puts it
		// back because the files map is static and shared across tests.
		byte[] definition = StandInServer.files.remove("/app/1234.json");
		try {
			AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
			await(() -> message(main).equals("The app could not be loaded."));
		} finally {
			StandInServer.files.put("/app/1234.json", definition);
		}
	}
	
	@Test
	public void pushShowsItsText() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New offers");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		// The push path downloads nothing, so the message is already showing once setup returns.
		assertEquals("New offers", message(main));
	}
	
	@Test
	public void startRegistersTheInstallOnce() throws Exception {
		start();
		String id = AppsBuilderApplication.getAppsBuilderId(app);
		// Registration sends its request with no listener, so the test waits until the server
		// records the id against app 1234. The second start must keep the same id.
		await(() -> "1234".equals(StandInServer.devices.get(id)));
		start();
		assertEquals(id, AppsBuilderApplication.getAppsBuilderId(app));
	}
	
	@Test
	public void startConnectsTheLocationClient() throws Exception {
		AppsBuilderApplication.mLocationClient = null;
		AppsBuilderMain main = start();
		// The field was nulled above, so a connected client here must have come from this start.
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertSame(AppsBuilderApplication.mLocationClient, AppsBuilderApplication.getGoogleServicesLocationClient(main));
	}
	
	@Test
	public void logoutEndsTheLoginOnTheServer() throws Exception {
		AppsBuilderMain main = start();
		answerLogin(main, "demo", "secret", R.id.loginYes);
		await(() -> app.getButtonLogoutEnabled(main));
		// The server records a login as the app id and the install id joined by a slash.
		String login = "1234/" + AppsBuilderApplication.getAppsBuilderId(app);
		assertTrue(StandInServer.logins.contains(login));
		
		shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		await(() -> message(main).equals("You are logged out."));
		assertFalse(StandInServer.logins.contains(login));
		assertEquals(-1, app.getTimeoutAuthentication(main));
		// With the login removed, checkAuthApp must show the panel again instead of calling back,
		// so results stays empty.
		app.checkAuthApp(main, null, served(), results::add, true);
		assertTrue(results.isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.password).getVisibility());
	}
}
