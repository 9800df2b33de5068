/*
 * A countdown that draws hours, minutes and seconds as seven digit images inside a layout picked
 * by the countdownLayout attribute, or countdown_layout1 when none is given. Each constructor
 * settles layoutId before calling init, which inflates that layout and looks up the seven
 * ImageViews by id, so the layout must contain all of them. setTime splits the seconds into digits
 * and maps each one through digitResource. startCountdown starts a one-second Handler loop that
 * decrements, redraws and reschedules until zero.
 */
package com.vallafen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.geliapp.R;

public class CountdownView extends FrameLayout {

	private Handler handler;
	private int remainingSeconds;
	private ImageView hourDigit1, hourDigit2, hourDigit3;
	private ImageView minuteDigit1, minuteDigit2;
	private ImageView secondDigit1, secondDigit2;
	private int layoutId;
	
	public CountdownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Countdown);
		layoutId = ta.getResourceId(R.styleable.Countdown_countdownLayout, R.layout.countdown_layout1);
		ta.recycle();
		init(context);
	}

	public CountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Countdown);
		layoutId = ta.getResourceId(R.styleable.Countdown_countdownLayout, R.layout.countdown_layout1);
		ta.recycle();
		init(context);
	}

	public CountdownView(Context context) {
		super(context);
		layoutId = R.layout.countdown_layout1;
		init(context);
	}

	/**
	 * Maps a single digit from 0 to 9 to its drawable. Any other value, such as a negative digit
	 * or an hour hundreds digit above 9, is shown as the zero image.
	 */
	private int digitResource(int digit) {
		int resId;
		
		switch (digit) {
		case 0:
			resId = R.drawable.zero;
			break;
		case 1:
			resId = R.drawable.one;
			break;
		case 2:
			resId = R.drawable.two;
			break;
		case 3:
			resId = R.drawable.three;
			break;
		case 4:
			resId = R.drawable.four;
			break;
		case 5:
			resId = R.drawable.five;
			break;
		case 6:
			resId = R.drawable.six;
			break;
		case 7:
			resId = R.drawable.seven;
			break;
		case 8:
			resId = R.drawable.eight;
			break;
		case 9:
			resId = R.drawable.nine;
			break;
		default:
			resId = R.drawable.zero;
			break;
		}
		return resId;
	}
	
	private void init(Context context) {
		// Inflated without a parent and then added, so layout attributes on the XML root are not
		// applied here.
		View layout = LayoutInflater.from(context).inflate(layoutId, null);
		addView(layout);
		
		hourDigit1 = (ImageView) layout.findViewById(R.id.hour1);
		hourDigit2 = (ImageView) layout.findViewById(R.id.hour2);
		hourDigit3 = (ImageView) layout.findViewById(R.id.hour3);
		minuteDigit1 = (ImageView) layout.findViewById(R.id.minute1);
		minuteDigit2 = (ImageView) layout.findViewById(R.id.minute2);
		secondDigit1 = (ImageView) layout.findViewById(R.id.second1);
		secondDigit2 = (ImageView) layout.findViewById(R.id.second2);
		
		
		// Each message is one tick: the count drops by one, is clamped at zero and is redrawn. The
		// next tick is queued only while time remains, so the loop ends by itself at zero.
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
		hour = seconds / 3600;
		minute = (seconds % 3600) / 60;
		second = (seconds % 3600) % 60;
			
		int hourDigit1Value = 0, hourDigit2Value = 0, hourDigit3Value = 0;
		int minuteDigit1Value = 0, minuteDigit2Value = 0;
		int secondDigit1Value = 0, secondDigit2Value = 0;
		int hundred = 100, ten = 10;
		
		// Hours get three digits: 125 hours gives 1, 2, 5. From 1000 hours on, the first digit is
		// 10 or more and is drawn as zero.
		hourDigit1Value = hour / hundred;
		hourDigit2Value = (hour % hundred) / ten;
		hourDigit3Value = hour % ten;
		
		minuteDigit1Value = minute / ten;
		minuteDigit2Value = minute % ten;
		
		secondDigit1Value = second / ten;
		secondDigit2Value = second % ten;
		
		hourDigit1.setImageResource(digitResource(hourDigit1Value));
		hourDigit2.setImageResource(digitResource(hourDigit2Value));
		hourDigit3.setImageResource(digitResource(hourDigit3Value));
		
		minuteDigit1.setImageResource(digitResource(minuteDigit1Value));
		minuteDigit2.setImageResource(digitResource(minuteDigit2Value));

		secondDigit1.setImageResource(digitResource(secondDigit1Value));
		secondDigit2.setImageResource(digitResource(secondDigit2Value));
	}
}
