/*
 * A horizontal quantity picker laid out as minus button, divider, count text, divider, plus
 * button. Clicks change number and rewrite the text. Number and the shown text stay in step only
 * through these handlers and setNumber.
 */
package com.vallafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;

public class NumberView extends LinearLayout {

	private TextView numberText;
	private ImageView minusButton;
	private ImageView plusButton;
	private int number = 1;
	
	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NumberView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setBackgroundResource(R.drawable.number_bg);
		setGravity(Gravity.CENTER_VERTICAL);
		// One params object with zero width and weight 1 is shared by the two buttons and the
		// text, so the three split the free width equally after the 4-pixel dividers.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		
		setOrientation(HORIZONTAL);
		minusButton = new ImageView(context);
		minusButton.setImageResource(R.drawable.minus);
		minusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				number --;
				// Minus stops at 1. A value set lower by setNumber, such as -5, becomes -6 and is
				// then raised to 1 on the next click.
				if (number < 1) {
					number = 1;
				}
				numberText.setText(number + "");
			}
		});
		addView(minusButton, params);
		
		View divider1 = new View(context);
		divider1.setBackgroundColor(context.getResources().getColor(R.color.number_linecolor));
		divider1.setLayoutParams(new LinearLayout.LayoutParams(4, LayoutParams.MATCH_PARENT));
		addView(divider1);
		
		numberText = new TextView(context);
		numberText.setText(number + "");
		numberText.setGravity(Gravity.CENTER);
		numberText.getPaint().setFakeBoldText(true);
		addView(numberText, params);

		View divider2 = new View(context);
		divider2.setBackgroundColor(context.getResources().getColor(R.color.number_linecolor));
		divider2.setLayoutParams(new LinearLayout.LayoutParams(4, LayoutParams.MATCH_PARENT));
		addView(divider2);
		
		plusButton = new ImageView(context);
		plusButton.setImageResource(R.drawable.plus);
		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus has no upper bound, so repeated clicks grow the count without limit.
				number ++;
				numberText.setText(number + "");
			}
		});
		addView(plusButton, params);
	}

	/**
	 * @return the minus
	 */
	public ImageView getMinus() {
		return minusButton;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @return the plus
	 */
	public ImageView getPlus() {
		return plusButton;
	}

	/**
	 * @param minus the minus to set
	 */
	public void setMinus(ImageView minus) {
		// Only swaps the reference returned by getMinus; the button in the layout and its click
		// handler are unchanged.
		this.minusButton = minus;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(int number) {
		// Stores any value, without clamping it to 1.
		this.number = number;
		numberText.setText(number + "");
	}

	/**
	 * @param plus the plus to set
	 */
	public void setPlus(ImageView plus) {
		this.plusButton = plus;
	}
}
