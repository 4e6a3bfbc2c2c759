/*
 * Stand-in for the Facebook SDK's SessionState (Facebook sign-in is not rebuilt here): the
 * states that the app names.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
