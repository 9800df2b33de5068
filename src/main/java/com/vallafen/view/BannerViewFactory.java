/*
 * Builds one banner page as an ImageView that the given loader fills from url; FIT_XY stretches
 * the picture to the view's bounds without keeping its aspect ratio.
 */
package com.vallafen.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BannerViewFactory {

	/**
	 * A full-bleed banner page whose image loads from url.
	 */
	public static ImageView createBanner(Context context, String url, ImageLoader imageLoader) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The loader fills the view asynchronously, so the view is returned before its image
		// arrives.
		imageLoader.displayImage(url, imageView);
		return imageView;
	}
}
