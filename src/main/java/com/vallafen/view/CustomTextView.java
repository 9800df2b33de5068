/*
 * A TextView that splits and paints its own text. AdaptableText measures each character with the
 * view's paint to break the string into lines, and onDraw draws those lines instead of using the
 * TextView's own drawing. The helper is rebuilt whenever the content width changes. Text or
 * max-lines changes only set textChanged, so the next onDraw pushes them into the existing helper.
 * getLineCount reports the helper's lines.
 */
package com.vallafen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomTextView extends TextView {

	boolean textChanged = false;
	AdaptableText adaptableText;

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTextView(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	private AdaptableText getAdaptableText() {
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// Before the first measure, getMeasuredWidth is 0, so the width can be negative. The text
		// then splits into one character per line until a measured width arrives.
		if (adaptableText == null || adaptableText.availableWidth != width) {
			TextPaint textPaint = getPaint();
			textPaint.setColor(getCurrentTextColor());
			textPaint.drawableState = getDrawableState();

			adaptableText = new AdaptableText(getText().toString(), textPaint, width, getLineHeight());
			adaptableText.setMaxLines(getMaxLines());
		}
		return adaptableText;

	}

	@Override
	public int getLineCount() {

		return getAdaptableText().getLineCount();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		getAdaptableText();

		if (textChanged) {
			textChanged = false;

			String text = getText().toString();
			int maxLines = getMaxLines();

			if (!adaptableText.getText().equals(text))
				adaptableText.setText(text);

			if (adaptableText.getMaxLines() != maxLines)
				adaptableText.setMaxLines(maxLines);
		}

		adaptableText.draw(canvas);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		textChanged = true;
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		textChanged = true;
	}

	private class AdaptableText {

		private TextPaint paint;
		private String text;
		int availableWidth;
		int lineSpacing;
		ArrayList<String> lines = new ArrayList<String>();
		int maxLines;

		public AdaptableText(String text, TextPaint paint, int availableWidth, int lineHeight) {

			lineSpacing = lineHeight;
			this.availableWidth = availableWidth;
			this.paint = paint;
			this.text = text;
			splitLines();
		}

		// Breaks the text into lines at '\n' and wherever the accumulated width exceeds availableWidth
		private void splitLines() {

			lines.clear();

			int index = 0;
			int lineStart = 0;
			int lineWidth = 0;

			while (index < text.length()) {

				char c = text.charAt(index);

				float w[] = new float[1];
				String s = String.valueOf(c);
				paint.getTextWidths(s, w);

				if (c == '\n') {

					lines.add(text.substring(lineStart, index));

					lineWidth = 0;

					lineStart = index + 1;

				} else if ((lineWidth += (int) Math.ceil(w[0])) > availableWidth && index > lineStart) {

					lines.add(text.substring(lineStart, index));
					// Stepping back one makes the loop's index++ revisit the overflowing character
					// as the first of the new line. The index > lineStart check keeps a single
					// character wider than the whole width on a line of its own; without it, the
					// loop would revisit that character forever. Example: with width 100 and
					// 30-pixel characters, the widths run 30, 60, 90, then 120 at the fourth
					// character, so the first three form a line.
					index--;
					lineStart = index + 1;
					lineWidth = 0;
				} else if (index == text.length() - 1) {
					// Only the last character flushes the final partial line, so a trailing
					// newline adds no empty line, and empty text gives no lines.
					lines.add(text.substring(lineStart, text.length()));
				}

				index++;
			}
		}

		public String getText() {
			return text;
		}

		public void setMaxLines(int maxLines) {
			this.maxLines = maxLines;

		}

		public void draw(Canvas canvas) {
			int linesToDraw;

			if (maxLines <= 0 || maxLines > lines.size()) {
				linesToDraw = lines.size();
			} else {
				linesToDraw = maxLines;
			}

			for (int i = 0; i < linesToDraw; i++) {

				String t = lines.get(i);

				if (i == linesToDraw - 1)

					if (i < lines.size() - 1) {
						t = t.substring(0, t.length());
					}

				// Baselines step by the line height. With padding top 10, text size 30 and line
				// height 40, the second line is drawn at y = 80.
				canvas.drawText(t, getPaddingLeft(), getPaddingTop() + paint.getTextSize() + (i * lineSpacing), paint);
			}
		}

		public void setText(String text) {
			this.text = text;
			splitLines();
		}

		public int getMaxLines() {

			return maxLines;
		}

		public int getLineCount() {
			return lines.size();
		}
	}

}
