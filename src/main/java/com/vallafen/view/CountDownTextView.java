/*
 * A TextView that shows a number of seconds as hours, minutes and seconds through the
 * text_countdown format string, and can count it down by one each second. setTime stores and
 * renders the value. startCountdown schedules the first tick on a Handler, and each tick
 * decrements, re-renders and schedules the next until zero is reached.
 */
package com.vallafen.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.geliapp.R;

public class CountDownTextView extends TextView {

	private Handler handler;
	private Context context;
	private int remainingSeconds;
	
	public CountDownTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CountDownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
	}

	public CountDownTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				remainingSeconds--;
				if (remainingSeconds < 0) {
					remainingSeconds = 0;
				}
				setTime(remainingSeconds);
				if (remainingSeconds > 0) {
					handler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		};
	}
	
	public void startCountdown() {
		handler.sendEmptyMessageDelayed(1, 1000);
	}
	
	public void setTime(int seconds) {
		remainingSeconds = seconds;
		int hour, minute, second;
		String text = "";
		// For 3725 seconds: hour is 3725/3600 = 1, minute is (3725%3600)/60 = 2, second is 125%60
		// = 5.
		hour = seconds / 3600;
		minute = (seconds % 3600) / 60;
		second = (seconds % 3600) % 60;
		
		text = context.getString(R.string.text_countdown, hour, minute, second);
		setText(text);
	}
}
