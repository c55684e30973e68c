/*
 * Shows a slot's items as an auto-advancing image pager with a dot indicator and a name overlay.
 * bind must run after the layout is inflated: it looks up the child views, installs a pager
 * adapter over slot.items, and posts a runnable on a new Handler that moves one page every 4000
 * ms, wrapping to the first page. Touches pause the advance through a shared flag, and page
 * changes refresh the overlay text. Detaching from the window removes the posted runnable.
 */
package com.cyrelor.reader.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.ItemListAdapter;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.concurrent.atomic.AtomicBoolean;

import me.relex.circleindicator.CircleIndicator;

public class CarouselView extends FrameLayout {

	private CarouselSlot slot;
	private TextView nameView;
	private TextView subNameView;
	private ItemListAdapter.OnItemSelectedListener listener;
	private CircleIndicator indicator;
	private Handler handler;
	/**
	 * Written by the pager's touch listener and read by the scroller; true skips a step without
	 * stopping the loop.
	 */
	private AtomicBoolean userTouching = new AtomicBoolean(false);
	private View overlay;
	private View overlayBar;

	public CarouselView(Context context) {
		super(context);
	}

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(CarouselSlot slot, ItemListAdapter.OnItemSelectedListener listener) {
		this.slot = slot;
		this.listener = listener;
		this.handler = new Handler();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		this.overlay = findViewById(R.id.overlay);
		this.nameView = (TextView)findViewById(R.id.name);
		this.subNameView = (TextView)findViewById(R.id.subName);
		this.overlayBar = findViewById(R.id.overlayBar);

		pager.setAdapter(new CarouselPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				setUpOverlay(slot.items.get(position));
			}
		});

		this.indicator = (CircleIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		Runnable scroller = new Runnable() {
			@Override
			public void run() {
				// Example: with 3 pages, current 2 gives current + 1 == 3, so the pager returns to
				// page 0; otherwise it moves one page forward.
				if (!userTouching.get()) {
					int current = pager.getCurrentItem();
					int count = pager.getAdapter().getCount();
					if (current + 1 == count) {
						pager.setCurrentItem(0, true);
					} else {
						pager.setCurrentItem(current + 1, true);
					}
				}
				// Reposts itself even when a step is skipped, so the cycle keeps running until
				// onDetachedFromWindow clears the handler.
				handler.postDelayed(this, 4000);
			}
		};
		handler.post(scroller);

		pager.setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move pause auto-advance, and up or cancel resumes it.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						userTouching.set(true);
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						userTouching.set(false);
						break;
				}
				// Returning false leaves the event to the ViewPager, so manual swipes still work.
				return false;
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (handler != null) {
			// Passing null removes every callback and message on this handler, which stops the
			// scroller.
			handler.removeCallbacksAndMessages(null);
		}
	}

	private void setUpOverlay(Item item) {
		// Empty or missing names keep whatever text the previous page set.
		if (item.name != null && !item.name.isEmpty())
			nameView.setText(item.name);
		if (item.subName != null && !item.subName.isEmpty())
			subNameView.setText(item.subName);
		// Only a slot whose overlay is exactly "none" gets the overlay hidden, the bar background
		// cleared and the indicator centered on its own background; any other value returns here.
		if (slot.overlay == null || !slot.overlay.equals("none"))
			return;
		overlay.setVisibility(View.GONE);
		overlayBar.setBackground(null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		indicator.setLayoutParams(params);
		indicator.setBackground(
				ResourcesCompat.getDrawable(getResources(), R.drawable.circle_indicator_bg, null));
	}

	public class CarouselPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return slot.items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			Context context = getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			final Item item = slot.items.get(position);
			ImageView imageView = (ImageView) inflater.inflate(R.layout.view_carousel_page, container, false);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					listener.onItemSelected(item, 0, position);
				}
			});
			// Inverts the slot's ratio before the size lookup; a slot.ratio of 2 becomes 0.5.
			double ratio = 1.0f / slot.ratio;
			String url = BestSizeFinder.findBestSize(item.cover, ratio, slot.width);
			Picasso.with(context).load(url).fit().centerCrop().into(imageView);
			imageView.setContentDescription(item.fullName);
			// The page view itself is returned as the key object, which is why isViewFromObject
			// compares by identity and destroyItem removes it as a View.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}
	}

}
