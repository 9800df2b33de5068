package com.c.a.loader.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.imageloader.core.loader.model.ImageScaleType;
import com.c.a.util.ErrorLogger;

import java.lang.reflect.Field;

/**
 * Wraps an ImageView. When the view has no positive measured size, it falls back to the view's
 * maximum width or height.
 */
public class ImageViewTarget extends ViewAware {

	public ImageViewTarget(ImageView imageView) {
		super(imageView);
	}

	@Override
	protected void setBitmapToView(Bitmap bitmap, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void setDrawableToView(Drawable drawable, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageDrawable(drawable);
	}

	@Override
	public int getWidth() {
		int width = super.getWidth();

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
				height = readIntField(imageView, "mMaxHeight");
			}
		}
		return height;
	}

	@Override
	public ImageScaleType getScaleType() {
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			// The scale type comes from the live view. Once the view has been collected, the
			// superclass value is used.
			return ImageScaleType.fromView(imageView);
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
			Field field = ImageView.class.getDeclaredField(name);
			field.setAccessible(true);
			int value = (Integer) field.get(target);
			if (value > 0 && value < Integer.MAX_VALUE) {
				return value;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return 0;
	}
}
