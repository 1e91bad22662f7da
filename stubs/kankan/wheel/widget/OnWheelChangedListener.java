/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.OnWheelChangedListener, which can't be had here.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
