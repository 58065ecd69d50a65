// Replaces the kankan wheel widget (not on Maven Central): a vertical list of the visible items
// around the current one, moved by setCurrentItem or by a vertical drag.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
	private AbstractWheelTextAdapter adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private float dragStartY;
	private int dragStartItem;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		invalidateWheel(true);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Jumps straight to the item, unlike the library's wheel, which can animate the scroll there.
	 */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= adapter.getItemsCount() || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		invalidateWheel(false);
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
	}

	// Shows the visible items around the current one, the current one opaque.
	public void invalidateWheel(boolean clearCaches) {
		removeAllViews();
		for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
			if (i < 0 || i >= adapter.getItemsCount())
				continue;
			View item = adapter.getItem(i, null, this);
			item.setAlpha(i == currentItem ? 1f : 0.4f);
			addView(item);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragStartY = event.getY();
			dragStartItem = currentItem;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingStarted(this);
			break;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
			if (itemHeight > 0)
				setCurrentItem(dragStartItem + (int) ((dragStartY - event.getY()) / itemHeight));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingFinished(this);
			break;
		}
		return true;
	}
}
