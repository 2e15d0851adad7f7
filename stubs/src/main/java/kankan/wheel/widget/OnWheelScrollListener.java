// Stand-in (own code, written from its callers) for the wheel picker's scroll listener of a
// third-party wheel widget that no registry serves.
package kankan.wheel.widget;

/**
 * Told by a {@link WheelView} when it starts scrolling ({@link #onScrollingStarted}) and when it has stopped on a
 * row ({@link #onScrollingFinished}).
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
