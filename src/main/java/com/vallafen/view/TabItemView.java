/*
 * The tab shows icon_selected_id while selected and icon_id otherwise, with the same title in both
 * cases.
 */
package com.vallafen.view;

import android.content.Context;

/**
 * A BottomTab that also swaps its icon when selected.
 */
public class TabItemView extends BottomTab {

	private int icon_id, icon_selected_id, title_id;

	public TabItemView(Context context, int icon_id, int icon_selected_id, int title_id) {
		super(context, icon_id, title_id);
		this.icon_id = icon_id;
		this.icon_selected_id = icon_selected_id;
		this.title_id = title_id;
		// Sets the unselected icon from the start, through the override below.
		setSelected(false);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setContent(selected ? icon_selected_id : icon_id, title_id);
	}
}
