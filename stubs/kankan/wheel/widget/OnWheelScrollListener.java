/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.OnWheelScrollListener, which can't be had here.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
