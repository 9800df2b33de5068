/*
 * A list row that slides left to reveal a fixed-width delete button. It has three states. DEFAULT
 * shows only the main content, MODIFY also shows a small delete icon inside the content, and
 * DELETE scrolls the whole row left by DEL_WIDTH to expose the red delete text. slide moves
 * between states, slideIn and slideOut start the Scroller, and computeScroll applies its offsets
 * each frame. addMainView places the icon and content into the container.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.android.geliapp.R;

public class SlideView extends LinearLayout {
	public static final int DEFAULT = 1;
	public static final int MODIFY = 2;
	public static final int DELETE = 3;

	private int state = DEFAULT;

	private Scroller scroller;// 滚动，可实现水平和竖直滚动
	private static final int SLIDE_DISTANCE = 60;
	/**
	 * Width in px of the delete text, and the exact scroll distance used by slideIn and slideOut,
	 * so the button is revealed fully.
	 */
	private static final int DEL_WIDTH = 100;

	private FrameLayout container;
	private ImageView del;
	private TextView tv;

	private int last_x;

	public SlideView(Context context) {
		super(context);
		init(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private onDelListener deleteListener;
	private onSlideListener slideListener;

	public void setonDelListener(onDelListener l) {
		deleteListener = l;
	}

	public void setonSlideListener(onSlideListener l) {
		slideListener = l;
	}

	private void init(Context context) {
		setBackgroundColor(context.getResources().getColor(R.color.main_gray));
		setOrientation(HORIZONTAL);
		scroller = new Scroller(context);
		container = new FrameLayout(context);
		del = new ImageView(context);
		del.setImageResource(R.drawable.del_icon);
		del.setPadding(0, 10, 10, 10);
		// Tapping the icon acts only in MODIFY: it animates the row open and tells the slide
		// listener the row is now in DELETE.
		del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state == MODIFY) {
					SlideView.this.slideIn(true);
					if (slideListener != null) {
						slideListener.onslide(DELETE);
					}
				}
			}
		});
		tv = new TextView(context);
		tv.setText(R.string.delete);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(context.getResources().getColor(R.color.del_red));
		tv.setGravity(Gravity.CENTER);
		// The delete text only reports the tap. Removing the row is left to the listener.
		tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deleteListener != null) {
					deleteListener.ondel();
				}
			}
		});
		LayoutParams params_tv = new LayoutParams(DEL_WIDTH,
				LayoutParams.MATCH_PARENT);
		// Zero width with weight 1 lets the container take all width left after the 100px delete
		// text.
		LayoutParams params_container = new LayoutParams(0,
				LayoutParams.MATCH_PARENT);
		params_container.weight = 1;
		addView(container, params_container);
		addView(tv, params_tv);
	}

	/**
	 * Moving to MODIFY shows the icon and, coming from DELETE, snaps the row back. Moving to
	 * DELETE snaps it open, showing the icon first when coming from DEFAULT. Moving to DEFAULT
	 * hides the icon and snaps back from DELETE. A request for the current state changes nothing,
	 * and the final assignment overrides the state set by slideIn or slideOut.
	 */
	public void slide(int state) {
		if (state == MODIFY && this.state != MODIFY) {
			if (this.state == DELETE) {
				slideOut(false);
				del.setVisibility(View.VISIBLE);
			} else if (this.state == DEFAULT) {
				del.setVisibility(View.VISIBLE);
			}
		} else if (state == DELETE && this.state != DELETE) {
			if (this.state == DEFAULT) {
				del.setVisibility(View.VISIBLE);
				slideIn(false);
			} else if (this.state == MODIFY) {
				slideIn(false);
			}
		} else if (state == DEFAULT && this.state != DEFAULT) {
			if (this.state == MODIFY) {
				del.setVisibility(View.GONE);
			} else if (this.state == DELETE) {
				slideOut(false);
				del.setVisibility(View.GONE);
			}
		}
		this.state = state;
	}

	public void slideIn(boolean animation) {
		int dx = DEL_WIDTH;
		if (animation) {
			// Starting from getFinalX rather than the current x chains scrolls even if one is
			// still running: from 0, slideIn ends at 100 and a following slideOut ends back at 0.
			scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx,
					0, 500);// getFinalX最终x的值
		} else {
			// A duration of 0 finishes the scroll on the first computeScroll, so the row jumps
			// without animating.
			scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx,
					0, 0);// getFinalX最终x的值
		}
		// invalidate schedules a draw, and drawing calls computeScroll, which starts applying the
		// scroller's position.
		invalidate();
		state = DELETE;
	}

	public void slideOut(boolean animation) {
		int dx = -DEL_WIDTH;
		if (animation) {
			scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx,
					0, 500);
		} else {
			scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx,
					0, 0);
		}
		invalidate();
		state = MODIFY;
	}

	public int getState() {
		return state;
	}

	/**
	 * Screen width plus DEL_WIDTH. On a 1080px screen the row is 1180px, so the container fills
	 * the screen and the delete text sits just past the right edge until slid in.
	 */
	public static int getExactlyWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		return width + DEL_WIDTH;
	}

	/**
	 * The content fills the container. The icon is added after it so it draws on top, at the left
	 * and vertically centred, and stays hidden until MODIFY.
	 */
	public void addMainView(View v) {
		container.addView(v, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		p.leftMargin = 20;
		del.setVisibility(View.GONE);
		container.addView(del, p);
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame scrolls the row to its current x and requests
		// another frame. Once the scroll finishes, no further redraw is requested here.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());// 获得当前x,y的值
			postInvalidate();
		}
		super.computeScroll();
	}

	public interface onDelListener {
		void ondel();
	}

	public interface onSlideListener {
		void onslide(int state);
	}

}
