package com.calmenia.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

public class SpannableUtil {

	/** The two texts one after the other, spans kept; either may be null. */
	public static Spannable mergeSpanna(Spannable first, Spannable second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		SpannableStringBuilder b = new SpannableStringBuilder(first);
		b.append(second);
		return b;
	}

	/** The text linked to the url; the url itself where there is no text. */
	public static Spannable getHyperLink(String url, String text) {
		if (text == null || text.length() == 0) {
			text = url == null ? "" : url;
		}
		SpannableStringBuilder b = new SpannableStringBuilder(text);
		if (url != null && text.length() > 0) {
			b.setSpan(new URLSpan(url), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return b;
	}
}
