/*
 * Holds the pairing values of the DTCO 3.0 screens in one lazily created, process-wide instance.
 * The card identifiers and the session secret are plain fields that the screens set. getCardId
 * reads the stored VRN from Preferences on every call, so it reflects the latest saved value
 * rather than a copy.
 */
package de.solraria.DTCO_3_DOT_0;

import de.solraria.application.ApplicationObject;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;

/**
 * In-memory pairing state of the DTCO 3.0 screens, shared by all of them. The same values are
 * kept per pairing by SessionDatabaseHelper (columns cardnumber, sessionid and vrn).
 */
public class SessionData {

	private static SessionData instance;

	/** Card identifier from the 62FE04 reply, 36 hex characters. */
	private String vehicleSerial;

	/** Card identifier that was paired; compared with vehicleSerial. */
	private String sessionKey;

	/** Session secret of the pairing (column sessionid). */
	private String driverCardNumber;

	/**
	 * Synchronized so that two threads cannot each create an instance; the getters and setters
	 * themselves are not synchronized.
	 */
	public static synchronized SessionData getInstance() {
		if (instance == null) {
			instance = new SessionData();
		}
		return instance;
	}

	public String getVehicleSerial() {
		return vehicleSerial;
	}

	public void setVehicleSerial(String vehicleSerial) {
		this.vehicleSerial = vehicleSerial;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getDriverCardNumber() {
		return driverCardNumber;
	}

	public void setDriverCardNumber(String driverCardNumber) {
		this.driverCardNumber = driverCardNumber;
	}

	/**
	 * The stored VRN of the vehicle, which a pairing is saved and looked up with (column vrn).
	 */
	public String getCardId() {
		return Preferences.getString2(ApplicationObject.getAppContext(), MessagingConstants.vrnKey);
	}
}
