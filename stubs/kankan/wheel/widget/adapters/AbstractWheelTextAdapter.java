// Replaces the kankan wheel widget's text adapter (the wheel is not on Maven Central): each item
// is the item layout inflated, with its text view set to getItemText.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	private final LayoutInflater inflater;
	private final int itemResourceId;
	private int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		inflater = LayoutInflater.from(context);
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * No range check; kankan returns null for an out-of-range index.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = cachedView != null ? cachedView : inflater.inflate(itemResourceId, parent, false);
		((TextView) view.findViewById(itemTextResourceId)).setText(getItemText(index));
		return view;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);
}
