// Stand-in (own code, written from its callers) for the wheel picker's scroll listener of a
// third-party wheel widget that no registry serves.
package kankan.wheel.widget;

/**
 * Told by a {@link WheelView} when it starts scrolling ({@link #a}) and when it has stopped on a
 * row ({@link #b}).
 */
public interface d {

	void a(WheelView wheel);

	void b(WheelView wheel);
}
