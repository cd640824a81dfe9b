/*
 * Two-digit numeric text that steps up and down with wrap-around between 0 and a maximum.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IntTextView extends TextView {
	/**
	 * -1 means unset; the first add or sub then takes the current text as the maximum, or 0 if it
	 * is not a number.
	 */
	private int max = -1;

	public IntTextView(Context context) {
		super(context);
	}

	public IntTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * Wraps past the maximum to 0, e.g. max 23 and text "23" become "00"; unparsable text counts
	 * as 0, so it becomes "01".
	 */
	public void add() {
		if (max == -1)
			try {
				max = Integer.parseInt(getText().toString());
			} catch (Exception e) {
				max = 0;
			}
		int intText = 0;
		try {
			intText = Integer.parseInt(getText().toString());
		} catch (Exception e) {

		}
		intText++;
		if (intText > max)
			intText = 0;
		setText(String.format("%02d", intText));
	}

	/**
	 * Wraps below 0 to the maximum, e.g. "00" with max 23 becomes "23".
	 */
	public void sub() {
		if (max == -1)
			try {
				max = Integer.parseInt(getText().toString());
			} catch (Exception e) {
				max = 0;
			}
		int intText = 0;
		try {
			intText = Integer.parseInt(getText().toString());
		} catch (Exception e) {

		}
		intText--;
		if (intText < 0)
			intText = max;
		setText(String.format("%02d", intText));
	}
	
	/**
	 * Returns 0 when the text is not an integer.
	 */
	public int getValue() {
		int intText = 0;
		try {
			intText = Integer.parseInt(getText().toString());
		} catch (Exception e) {
		}
		return intText;
	}
}
