/*
 * Full-screen dialog around a ViewPager whose adapter builds one ImageView per url when the pager
 * asks for a page and removes it when the pager lets it go. The adapter returns the view itself as
 * the page key, which is why isViewFromObject compares by identity.
 */
package com.vallafen.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Full-screen pager over the product images, opened at position; tapping an image closes it.
 */
public class ImageGalleryDialog extends Dialog {

	public ImageGalleryDialog(Context context, final ArrayList<String> urls, int position,
			final ImageLoader imageLoader, final DisplayImageOptions options) {
		// This theme gives the dialog the whole screen with a black background and no title bar.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ViewPager viewPager = new ViewPager(context);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The position parameter here is the page being built, not the constructor's
				// starting position.
				ImageView imageView = new ImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				// Each rebuilt page loads its image again through the loader, so paging back
				// depends on the loader's options for caching.
				imageLoader.displayImage(urls.get(position), imageView, options);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Called after setAdapter so the pager knows the page count; ViewPager clamps a position
		// past the end to the last page.
		viewPager.setCurrentItem(position);
		setContentView(viewPager);
	}
}
