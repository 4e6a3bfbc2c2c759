/*
 * Stand-in for the Facebook SDK's Session (Facebook sign-in is not rebuilt here): opening a
 * session for read opens it at once with a token made here, and closing clears that token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
	
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
	
	public static class Builder {
		private final Session session = new Session();
		
		public Builder(Context context) {
		}
		
		public Builder setApplicationId(String applicationId) {
			return this;
		}
		
		public Session build() {
			return session;
		}
	}
	
	public static class OpenRequest {
		private StatusCallback callback;
		
		public OpenRequest(Activity activity) {
		}
		
		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
	
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	
	/**
	 * The stand-in saves no session in a bundle, so there is none to restore: the app then builds
	 * a new one.
	 */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		return null;
	}
	
	public static void setActiveSession(Session session) {
		activeSession = session;
	}
	
	public static Session getActiveSession() {
		return activeSession;
	}
	
	/**
	 * allowLoginUI is ignored, so this always opens; the SDK opens without login UI only from a
	 * cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}
	
	public SessionState getState() {
		return state;
	}
	
	public boolean isOpened() {
		return state == SessionState.OPENED;
	}
	
	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public void openForRead(OpenRequest request) {
		accessToken = UUID.randomUUID().toString();
		state = SessionState.OPENED;
		request.callback.call(this, state, null);
	}
	
	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}
}
