package com.brinofen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinofen.AppsBuilderApplication.ABResult;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The stand-in server up, the application, a plain activity for the jobs and what they report. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	
	protected AppsBuilderApplication app;
	protected Activity activity;
	protected final List<ABResult> results = new ArrayList<>();
	
	/**
	 * One server for the whole class, shared by its tests.
	 */
	@BeforeClass
	public static void startServer() throws IOException {
		StandInServer.start();
	}
	
	@Before
	public void setUp() {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// App id 1234 matches the served file /app/1234.json.
		app.setAppId(activity, 1234);
	}
	
	/** Runs the UI thread's tasks until the condition holds, for five seconds at the most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms make five seconds. The sleep lets download threads run, and idleFor
		// runs the tasks they post to the main looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}
	
	/** The message bar's text while it shows, else "". */
	static String message(Activity activity) {
		View bar = activity.findViewById(R.id.mbContainer);
		// A hidden bar gives "", so a bar closed by a tap no longer matches its old text.
		return bar == null || bar.getVisibility() != View.VISIBLE ? "" : ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString();
	}
	
	static void tapMessageBar(Activity activity) {
		activity.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
	}
	
	/** Fills the login panel's fields and taps one of its buttons. */
	static void answerLogin(Activity activity, String username, String password, int button) {
		((TextView) activity.findViewById(R.id.username)).setText(username);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(button).performClick();
	}
	
	/**
	 * Parsed anew on each call, so a test may change its copy without touching the served file.
	 */
	static JSONObject served() throws JSONException {
		return new JSONObject(new String(StandInServer.files.get("/app/1234.json"), UTF_8));
	}
}
