/*
 * Shows a text view with the given text, or hides it with GONE when there is nothing to show; a
 * null view is ignored.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class TextViewUtils {
	public static void setTextOrHide(TextView view, String text) {
		if (view == null)
			return;

		boolean isEmpty = TextUtils.isEmpty(text);

		if (isEmpty)
			view.setVisibility(View.GONE);
		else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	public static void setTextOrHide(TextView view, int stringResourceId) {
		if (view == null)
			return;

		// Zero or negative ids count as no text.
		boolean isEmpty = (stringResourceId <= 0);

		if (isEmpty)
			view.setVisibility(View.GONE);
		else {
			view.setVisibility(View.VISIBLE);
			view.setText(stringResourceId);
		}
	}
}
