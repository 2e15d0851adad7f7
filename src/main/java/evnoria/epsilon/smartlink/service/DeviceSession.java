/*
 * Client handle onto one shared SmartLinkManager. Builder methods create packets sized to the
 * manager's packet size and tagged with this session, sendPacket and sendTagged pass them to the
 * manager, and the manager calls the notify methods that fan events out to listeners. Builders
 * also set the global SharedState.readCount, so the last one called decides it. After close the
 * device is null and builders return null.
 */
package evnoria.epsilon.smartlink.service;

import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.state.SharedState;

import java.util.ArrayList;

public class DeviceSession {

	private SmartLinkManager device = null;

	private ArrayList<SessionListener> listeners = null;

	private boolean autoNotify = true;

	/**
	 * Registering with the manager lets it call the notify methods; close undoes this.
	 */
	DeviceSession(SmartLinkManager mDevice, boolean notify) {
		device = mDevice;
		autoNotify = notify;

		device.addListener(this);
	}

	private Packet attachSession(Packet aPacket) {
		aPacket.setCallback(DeviceSession.this);
		return aPacket;
	}

	/**
	 * SharedState is written even when the session is closed and null is returned.
	 */
	public Packet request(int countErrors) {
		SharedState.readCount = 2;
		SharedState.errorCount = countErrors;

		if (device != null) {
			return attachSession(Packet.ackPacket(device.getPacketSize(),
					countErrors));
		} else {
			return null;
		}
	}

	/**
	 * SharedState keeps the caller's array itself, and readCount 0 marks a raw packet of the
	 * buffer's length.
	 */
	public Packet write(byte[] buffer) {
		SharedState.buffer = buffer;
		SharedState.readCount = 0;
		if (device != null) {
			Packet aPacket = Packet.rawPacket(device.getPacketSize(),
					buffer.length);
			aPacket.setBytesAt(0, buffer);
			return attachSession(aPacket);
		} else {
			return null;
		}
	}

	public void close() {
		if (device != null) {
			device.removeListener(this);
		}
		device = null;
	}

	void notifyStatus(int flags) {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				listener.onStatus(this, flags);
			}
		}
	}

	void notifyDisconnected() {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				listener.onDisconnected(this);
			}
		}
	}

	void notifyConnected() {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				listener.onConnected(this);
			}
		}
	}

	void notifyConnectionLost() {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				listener.onConnectionLost(this);
			}
		}
	}

	void notifyClosed() {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				listener.onClosed(this);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void sendPacket(Packet btPacket) {
		if (device != null) {
			device.enqueue(btPacket);
		}
	}

	public void sendTagged(Packet btPacket, int ref) {
		if (device != null) {
			device.resend(btPacket, ref);
		}

	}

	public void setNotifying(boolean notifyOnError) {
		if (device != null) {
			device.setAutoReconnect(notifyOnError);
		}
	}

	/**
	 * With autoNotify each listener gets onError; otherwise each gets a new request packet built
	 * from the error's two codes through onPacket.
	 */
	void notifyReceived(SmartLinkError error) {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				if (autoNotify) {
					listener.onError(this, error);
				} else {
					listener.onPacket(
							this,
							Packet.requestPacket(error.getCode(),
									error.getErrorCode()));
				}
			}
		}
	}

	public void addListener(SessionListener sessionListener) {
		if (listeners == null) {
			listeners = new ArrayList<SessionListener>();
		}
		listeners.add(sessionListener);

		// State 2 or 3 replays onConnected to the new listener only, and state 3 also sends the
		// packet size through onStatus, so late listeners catch up.
		if (device.getState() == 2
				|| device.getState() == 3) {
			sessionListener.onConnected(this);
		}
		if (device.getState() == 3) {
			sessionListener.onStatus(this, device.getPacketSize());
		}
	}

	public Packet read(int byteRead) {
		if (device != null) {
			return attachSession(Packet.eventPacket(device.getPacketSize(),
					byteRead));
		} else {
			return null;
		}
	}

	public void removeListener(SessionListener sessionListener) {
		try {
			if (listeners != null) {
				// onClosed goes only to the removed listener and only in state 3; exceptions, such
				// as a null device after close, are printed, not thrown.
				if (device.getState() == 3) {
					sessionListener.onClosed(this);
				}

				listeners.remove(sessionListener);

				// An empty list is dropped, so the notify methods see null and do nothing.
				if (listeners.size() == 0) {
					listeners = null;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Packet send(byte[] buffer) {
		SharedState.readCount = 1;
		if (device != null) {
			Packet aPacket = Packet.eventPacket(device.getPacketSize(),
					buffer.length);
			aPacket.setBytesAt(0, buffer);
			return attachSession(aPacket);
		} else {
			return null;
		}
	}

	void notifyPacket(Packet btPacket) {
		if (listeners != null) {
			for (SessionListener listener : listeners) {
				listener.onPacket(this, btPacket);
			}
		}
	}

	public void disconnect() {
		if (device != null) {
			device.sendLogin();
		}
	}

	public void connect() {
		if (device != null) {
			device.sendHeartbeat();
		}
	}

	/**
	 * readCount 3; the buffer goes to dataPacket and is also written at offset 0.
	 */
	public Packet transmit(byte[] buffer) {
		SharedState.readCount = 3;
		if (device != null) {
			Packet aPacket = Packet.dataPacket(device.getPacketSize(), buffer);
			aPacket.setBytesAt(0, buffer);
			return attachSession(aPacket);
		} else {
			return null;
		}
	}

}
