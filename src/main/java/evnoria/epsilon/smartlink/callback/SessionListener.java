/*
 * Callbacks through which DeviceSession reports connection changes, status values, errors and
 * incoming packets to each registered listener; addListener replays onConnected and onStatus for
 * an already connected device.
 */
package evnoria.epsilon.smartlink.callback;

import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;

public interface SessionListener {

	public void onConnected(DeviceSession deviceSession);

	public void onStatus(DeviceSession deviceSession, int packetSize);

	public void onError(DeviceSession deviceSession, SmartLinkError scerror);

	public void onPacket(DeviceSession deviceSession, Packet packet);

	public void onDisconnected(DeviceSession deviceSession);

	public void onConnectionLost(DeviceSession deviceSession);

	public void onClosed(DeviceSession deviceSession);

}
