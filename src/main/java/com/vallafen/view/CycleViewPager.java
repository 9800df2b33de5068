/*
 * A fragment showing a row of ImageViews in a BaseViewPager, with one dot per image below it,
 * optionally looping and auto-scrolling. onCreateView builds the pager, the dot row and the
 * ScrollHandler, so it must run before any setup call. The views go in through
 * getAdapter().setPageViews. setLooping or setAutoScrolling must come before setupPager, because
 * the dot count depends on looping. In looping mode the list carries one extra page at each end;
 * onPageSelected maps those to real pages, and the idle scroll state jumps there without
 * animation.
 */
package com.vallafen.view;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.geliapp.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener {

	private int currentPosition = 0;// 当前图片的索引号
	private boolean isDragging = false;// 滚动图片时表示拖动状态
	private List<ImageView> pageViews = new ArrayList<ImageView>();// 每个page的视图
	private ImageView[] indicators;// 底部小图片
	private BaseViewPager viewPager;
	private BaseViewPager scrollablePager;// 在scrollView内，用于设置开启与关闭滚动功能
	private LinearLayout indicatorLayout;// 显示索引的视图容器
	private ScrollHandler handler;
	private FrameLayout contentFrame;// 内容容器
	private OnPageClickListener clickListener;// 回调Listener
	private int intervalMillis = 5 * 1000;// 滚动时间间隔，毫秒
	private boolean isLooping = false;// 循环滚动
	private boolean isAutoScrolling = false;// 自动滚动
	private long lastScrollTime = 0;
	// 滚动message
	private int scrollMessage = 100;
	// 等待message
	private int scrollIdleMessage = 101;
	
	// 每条内容的点击接口
	public interface OnPageClickListener {
		/**
		 * 回调点击事件
		 * 
		 * @param position
		 *            点击的哪一个
		 * @param imageView
		 *            每一条的内容
		 */
		void onPageClick(int position, View imageView);
	}

	// **************************************************************//
	/**
	 * 设置当前外围指示器，为了让其在底部
	 */
	public void alignIndicatorBottom() {

		// Needs a RelativeLayout parent for the dot row, which then sits centered along the
		// bottom.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		indicatorLayout.setLayoutParams(lp);
	}

	/**
	 * 设置索引图片
	 */
	private void updateIndicator(int position) {
		// A negative position falls back to the first dot. A position past the last dot only
		// clears the highlight.
		int realPostion = 0;

		if (position >= 0) {
			realPostion = position;
		}

		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setBackgroundResource(R.drawable.icon_point);
		}

		if (indicators.length > realPostion)
			indicators[realPostion].setBackgroundResource(R.drawable.icon_point_pre);
	}

	// **************************************************************//
	@Override
	public void onPageSelected(int position) {
		// 设置索引显示
		int size = pageViews.size() - 1;
		// Example with looping and five pages holding three images at 1 to 3: selecting 4 maps to
		// 1, and selecting 0 maps to 3. The dot index is then one less, so page 2 lights dot 1.
		currentPosition = position;
		if (isLooping) {
			if (position == 0) {
				size--;
				currentPosition = size;
			} else if (position == size) {
				currentPosition = 1;
			}
			position = currentPosition - 1;
		}
		updateIndicator(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		case ViewPager.SCROLL_STATE_DRAGGING:
			isDragging = true;
			break;
		case ViewPager.SCROLL_STATE_IDLE:
			// 设置ViewPager的滚动事件
			if (scrollablePager != null)
				scrollablePager.setScrollable(true);
			// 计算上次滚动的时间
			lastScrollTime = System.currentTimeMillis();
			// Once scrolling stops, moving without animation from an end copy to the mapped real
			// page keeps the loop seamless. The recorded time is what the auto-scroll check
			// measures from.
			viewPager.setCurrentItem(currentPosition, false);
			isDragging = false;
			break;
		default:
			isDragging = false;
			break;
		}
	}

	// **************************************************************//
	/***
	 * 设置显示的View数量
	 * 
	 * @param viewPagerAdapter
	 *            视图的适配器
	 * @param clickListener
	 *            回调接口
	 */
	public void setupPager(CyclePagerAdapter viewPagerAdapter, OnPageClickListener clickListener) {
		this.setupPagerAt(viewPagerAdapter, clickListener, 0);
	}

	/***
	 * 设置显示的View数量
	 * 
	 * @param viewPagerAdapter
	 *            视图的适配器
	 * @param clickListener
	 *            回调接口
	 */
	public void setupPagerAt(CyclePagerAdapter viewPagerAdapter, OnPageClickListener clickListener, int location) {

		this.clickListener = clickListener;
		// With no views, the whole content frame is hidden and neither the pager nor the dots are
		// set up.
		if (pageViews.size() == 0) {
			contentFrame.setVisibility(View.GONE);
			return;
		} else {
			
			int size =pageViews.size();
			// 实例化小圆点
			indicators = new ImageView[size];
			
			if (isLooping) {
				indicators = new ImageView[size - 2];
			}
			// 删除视图容器内容，加上改变后的内容
			indicatorLayout.removeAllViews();
			for (int i = 0; i < indicators.length; i++) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_cycle_viewpager_indicator, null);
				indicators[i] = (ImageView) view.findViewById(R.id.image_indicator);
				indicatorLayout.addView(view);
			}

			// 设置翻页监听器
			viewPager.setOffscreenPageLimit(3);
			viewPager.setOnPageChangeListener(this);
			// 设置Adapter
			viewPager.setAdapter(viewPagerAdapter);
			// 默认显示第一项s
			if (location < 0 || location >= pageViews.size()) {
				// An out-of-range location falls back to the first image. In looping mode the
				// pager index is one higher, to skip the leading copy.
				location = 0;
			}
			int start = location;
			if (isLooping) {
				start++;
			}
			viewPager.setCurrentItem(start);
		}
	}

	/**
	 * Like setupPagerAt, but it lights the first dot directly and passes location to the pager
	 * without a range check.
	 */
	public void setupPagerAtStart(CyclePagerAdapter viewPagerAdapter, OnPageClickListener clickListener, int location) {

		this.clickListener = clickListener;
		if (pageViews.size() == 0) {
			contentFrame.setVisibility(View.GONE);
			return;
		} else {
			// 实例化小圆点
			int size = pageViews.size();

			indicators = new ImageView[size];

			if (isLooping) {
				indicators = new ImageView[size - 2];
			}

			// 删除视图容器内容，加上改变后的内容
			indicatorLayout.removeAllViews();
			for (int i = 0; i < indicators.length; i++) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_cycle_viewpager_indicator, null);
				indicators[i] = (ImageView) view.findViewById(R.id.image_indicator);
				indicatorLayout.addView(view);
			}
			updateIndicator(0);
			// 设置翻页监听器
			viewPager.setOffscreenPageLimit(3);
			viewPager.setOnPageChangeListener(this);
			viewPager.setAdapter(viewPagerAdapter);
			viewPager.setCurrentItem(isLooping ? location + 1 : location);
		}
	}

	/**
	 * 设置是否自动滚动
	 */

	public void setAutoScrolling(boolean isAutoScrool) {
		this.isAutoScrolling = isAutoScrool;
		// Auto-scroll turns looping on even when disabling. A true value queues the first run, so
		// the handler from onCreateView must already exist.
		this.isLooping = true;// 开启循环
		if (isAutoScrool)// 如果自动滚动
			handler.postDelayed(autoScrollRunnable, intervalMillis);
	}

	/**
	 * 循环滚动
	 */
	public void setLooping(boolean isLooping) {
		this.isLooping = isLooping;
	}

	
	/**
	 * 获得当前是否循环
	 */
	public boolean isLooping() {
		return this.isLooping;
	}

	// **************************************************************//
	// Handler处理循环滚动
	final Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// 如果当前是活动的，而且允许自己滚动
			if (getActivity() != null) {
				if (!getActivity().isFinishing()) {
					// A scroll is sent only if more than the interval minus 500 ms has passed
					// since the last scroll. With 5000 ms and a swipe 2000 ms ago, the idle
					// message just waits another interval.
					if (isAutoScrolling) {
						// 回到主线程中
						if (System.currentTimeMillis() - lastScrollTime > intervalMillis - 500) {
							handler.sendEmptyMessage(scrollMessage);
						} else {
							handler.sendEmptyMessage(scrollIdleMessage);
						}
					}
				}
			}
		}
	};

	/**
	 * 获得适配器
	 */
	public CyclePagerAdapter getAdapter() {
		if (viewPagerAdapter == null) {
			viewPagerAdapter = new CyclePagerAdapter();
		}
		return viewPagerAdapter;
	}

	/**
	 * 循环滚动的ViewPageAdapter
	 */
	private CyclePagerAdapter viewPagerAdapter;

	public class CyclePagerAdapter extends PagerAdapter {
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and recreate every page on
			// notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * 设置view的集合
		 * 
		 * @param views
		 */
		public void setPageViews(List<ImageView> views) {
			// Replaces the fragment's own list, which the adapter, the dots and the scroll handler
			// all read.
			pageViews = views;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v == object;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		public View createPageView(ViewGroup container, final int position) {
			ImageView imageView = pageViews.get(position);

			// 点击监听
			if (clickListener != null) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reports currentPosition, the pager index after mapping, not the dot
						// index; in looping mode the first image is 1.
						clickListener.onPageClick(currentPosition, v);
					}
				});
			}
			container.addView(imageView);
			return imageView;
		}

	}

	public void setIntervalMillis(int intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_cycle_viewpager_contet, null);
		viewPager = (BaseViewPager) view.findViewById(R.id.viewPager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.layout_viewpager_indicator);
		contentFrame = (FrameLayout) view.findViewById(R.id.layout_viewager_content);
		// ********************************************************//
		// Handler处理循环多长时间滚动
		handler = new ScrollHandler(getActivity()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// While the user drags, no page change is made, but the timer is still restarted
				// below.
				if (msg.what == scrollMessage && pageViews.size() != 0) {
					if (!isDragging) {
						// The next page wraps modulo the page count. With five looping pages and
						// currentPosition 3, it animates to the end copy at 4, which the idle
						// handling then swaps for page 1.
						int size = pageViews.size() + 1;
						// 改变ViewPage页数
						int page = (currentPosition + 1) % pageViews.size();
						// 当前显示的
						viewPager.setCurrentItem(page, true);

						// 到达跳转位置，默认跳到第二页
						if (page == size) {
							viewPager.setCurrentItem(1, false);
						}
					}
					// 重置下次滚动的时间
					lastScrollTime = System.currentTimeMillis();
					// Removing pending runs first keeps a single auto-scroll runnable queued,
					// however many messages arrive.
					handler.removeCallbacks(autoScrollRunnable);
					handler.postDelayed(autoScrollRunnable, intervalMillis);
				} else if (msg.what == scrollIdleMessage && pageViews.size() != 0) {
					// 只有闲逛的时候执行Runnable
					handler.removeCallbacks(autoScrollRunnable);
					handler.postDelayed(autoScrollRunnable, intervalMillis);
				}
			}
		};
		return view;
	}

	static class ScrollHandler extends android.os.Handler {
		ScrollHandler(android.app.Activity activity) {
			// Bound to the activity's main looper, so page changes run on the UI thread.
			super(activity.getMainLooper());
		}
	}
}
