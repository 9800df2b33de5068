/*
 * Side index view drawing 27 labels top to bottom in equal rows, the first being the hot-cities
 * title and the rest A to Z. A touch maps the finger's y to a row and passes that label to the
 * SideBarListener, then onHide when the gesture ends. setSideBarListener must be called before the
 * first touch.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.geliapp.R;

/**
 * The letter bar beside the city list: touching or dragging over it reports the letter under the
 * finger, and lifting the finger reports onHide.
 */
public class SeekBar_Right extends View {

	/**
	 * Entry 0 is a placeholder that the constructor replaces with a string resource.
	 */
	private String[] letters = { "", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SideBarListener listener;

	public SeekBar_Right(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The first entry is the hot-cities section title.
		letters[0] = context.getString(R.string.hot);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setSideBarListener(SideBarListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 540-pixel-high view gives rows of 20 pixels.
		float rowHeight = (float) getHeight() / letters.length;
		for (int i = 0; i < letters.length; i++) {
			// The baseline sits at each row's bottom minus the descent, so each label's lowest
			// stroke stays inside its own row.
			canvas.drawText(letters[i], getWidth() / 2f, rowHeight * (i + 1) - paint.descent(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// y = 250 on a 540-high view gives 250 / 540 * 27 = 12.5, truncated to 12, which is "L".
		int index = (int) (event.getY() / getHeight() * letters.length);
		// Clamping keeps a drag above or below the view, with negative y or y at or past the
		// height, on the first or last label.
		index = Math.max(0, Math.min(letters.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Fires on every move event, so the same letter can be reported many times in a row.
			listener.onLetterSelected(letters[index]);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onHide();
			break;
		}
		// Returning true claims the gesture, so the later MOVE, UP and CANCEL events keep coming
		// to this view.
		return true;
	}

	public interface SideBarListener {
		void onLetterSelected(String selected);

		void onHide();
	}
}
