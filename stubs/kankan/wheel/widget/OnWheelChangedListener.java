// Replaces the kankan wheel widget's change listener (the wheel is not on Maven Central).
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
