/*
 * An image slot with a small delete button in its top-right corner. The button stays hidden until
 * setImageBitmap shows a picture. Pressing it hides the picture and the button and clears
 * hasPicture. imageId and filename are plain values stored for callers and are not read by the
 * view.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.geliapp.R;

public class DeletableImageView extends RelativeLayout {

	private ImageView imageView;
	private ImageView deleteButton;
	private boolean hasPicture;
	private String imageId;
	private String filename;
	
	public DeletableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DeletableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DeletableImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		
		imageView = new ImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(180, 180);
		params.addRule(CENTER_IN_PARENT);
		imageView.setLayoutParams(params);
		// The margins go on the params object already attached to imageView, so they are in effect
		// when it is added below. The size is 180 by 180 pixels.
		params.rightMargin = 10;
		params.topMargin = 10;
		addView(imageView);
		
		deleteButton = new ImageView(context);
		deleteButton.setImageResource(R.drawable.comment_del);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(ALIGN_PARENT_TOP);
		params2.addRule(ALIGN_PARENT_RIGHT);
		deleteButton.setVisibility(View.GONE);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the image; its bitmap stays set until the next setImageBitmap
				// replaces it.
				imageView.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				hasPicture = false;
			}
		});
		addView(deleteButton, params2);
	}
	
	public void setDeleteHidden(boolean hidden) {
		deleteButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * @return the hasPicture
	 */
	public boolean isHasPicture() {
		return hasPicture;
	}

	/**
	 * @return the del
	 */
	public ImageView getDel() {
		return deleteButton;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @return the imageId
	 */
	public String getImageId() {
		return imageId;
	}

	/**
	 * @return the iv
	 */
	public ImageView getIv() {
		return imageView;
	}

	/**
	 * @param del the del to set
	 */
	public void setDel(ImageView del) {
		// Only swaps the reference used by later calls. The button already in the layout stays,
		// and the new view is not added.
		this.deleteButton = del;
	}

	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @param hasPicture the hasPicture to set
	 */
	public void setHasPicture(boolean hasPicture) {
		this.hasPicture = hasPicture;
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(VISIBLE);
		deleteButton.setVisibility(VISIBLE);
		hasPicture = true;
	}

	/**
	 * @param imageId the imageId to set
	 */
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * @param iv the iv to set
	 */
	public void setIv(ImageView iv) {
		// As with setDel, later calls act on the new view while the one in the layout stays.
		this.imageView = iv;
	}
	
}
