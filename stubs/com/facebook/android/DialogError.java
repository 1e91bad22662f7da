/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.DialogError, which can't be had here.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
