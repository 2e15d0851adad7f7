// Stand-in (own code, written from its callers) for the wheel picker's item-changed listener of a
// third-party wheel widget that no registry serves.
package kankan.wheel.widget;

/**
 * Told by a {@link WheelView} each time its current item changes.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
