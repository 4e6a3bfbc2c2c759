package com.brinofen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {
	
	/**
	 * Starts the location client only when the app's gps flag is on.
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
		if (application.getGpsEnabled())
			setUserLocationRetrieve(activity);
	}
	
	/**
	 * Stores the client in the application's static field for later readers; each call replaces
	 * the one stored before.
	 */
	public void setUserLocationRetrieve(Context ctx) {
		LocationClient client = new LocationClient(ctx);
		client.connect();
		AppsBuilderApplication.mLocationClient = client;
	}
}
