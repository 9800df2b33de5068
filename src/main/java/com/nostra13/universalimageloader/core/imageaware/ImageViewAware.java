/*
 * Adapts an ImageView to the ViewAware base so that a loaded Bitmap or Drawable can be set into it
 * and its target size and scale type can be read. Width and height come from the superclass first.
 * When that gives 0 or less, readIntField reads the view's private maximum by reflection. The view
 * is reached through viewRef, so each method checks for a collected view before using it.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Field;

/**
 * Wraps an ImageView. When the view has no positive measured size, it falls back to the view's
 * maximum width or height.
 */
public class ImageViewAware extends ViewAware {

	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}

	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageDrawable(drawable);
	}

	@Override
	public int getWidth() {
		int width = super.getWidth();

		// Example: an ImageView not yet laid out measures 0, so the width becomes its maxWidth,
		// say 300. With no maximum set, the result stays 0.
		if (width <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				// The maximum is read by reflection from the private ImageView field. It stays 0
				// when the field is unset or can't be read.
				width = readIntField(imageView, "mMaxWidth");
			}
		}

		return width;
	}

	@Override
	public int getHeight() {
		int height = super.getHeight();

		if (height <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				// Same fallback as getWidth, using the maximum height field instead.
				height = readIntField(imageView, "mMaxHeight");
			}
		}
		return height;
	}

	@Override
	public ViewScaleType getScaleType() {
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			// The scale type comes from the live view. Once the view has been collected, the
			// superclass value is used.
			return ViewScaleType.fromImageView(imageView);
		}
		return super.getScaleType();
	}

	@Override
	public View getWrappedView() {
		return getImageView();
	}

	public ImageView getImageView() {
		return (ImageView) super.getWrappedView();
	}

	/**
	 * Returns the field only when it is above 0 and below Integer.MAX_VALUE, otherwise 0. Any
	 * reflection exception is logged and also gives 0.
	 */
	private static int readIntField(Object target, String name) {
		try {
			// The field is looked up on ImageView.class rather than target.getClass(), so
			// instances of ImageView subclasses still resolve it. setAccessible is needed because
			// the field is private.
			Field field = ImageView.class.getDeclaredField(name);
			field.setAccessible(true);
			int value = (Integer) field.get(target);
			// Example: 300 is returned as is, while 0 and Integer.MAX_VALUE both fall through to
			// 0.
			if (value > 0 && value < Integer.MAX_VALUE) {
				return value;
			}
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}
}
