package com.brinofen.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinofen.R;

/**
 * A bar over the bottom of the activity's content with a message and one button. Every
 * MessageBar of an activity shows in the same bar, so one bar shows at a time.
 */
public class MessageBar {
	
	public interface OnMessageClickListener {
		void onMessageClick();
	}
	
	private final View mContainer;
	private final boolean noAnimate;
	
	public MessageBar(Activity activity, boolean noAnimate) {
		this.noAnimate = noAnimate;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Reuses the bar already inflated into the content. Every MessageBar of the activity
		// therefore shares one view, and the last show wins.
		View bar = content.findViewById(R.id.mbContainer);
		if (bar == null)
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content).findViewById(R.id.mbContainer);
		mContainer = bar;
	}
	
	/**
	 * An icon of -1 is no icon. A tap on the button hides the bar, then calls the listener if any.
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		TextView mMessage = (TextView) mContainer.findViewById(R.id.mbMessage);
		mMessage.setText(message);
		// An icon of 0 means no drawable on that side.
		mMessage.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
		mButton.setText(button);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bar is hidden before the listener runs, so a listener that calls show again
				// leaves the new bar visible.
				mContainer.setVisibility(View.GONE);
				if (listener != null)
					listener.onMessageClick();
			}
		});
		mContainer.setVisibility(View.VISIBLE);
		// Keeps the bar above panels inflated after it, such as the login panel.
		mContainer.bringToFront();
		if (!noAnimate) {
			mContainer.setAlpha(0);
			mContainer.animate().alpha(1);
		}
	}
}
