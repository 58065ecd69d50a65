// Replaces the kankan wheel widget's scroll listener (the wheel is not on Maven Central).
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
