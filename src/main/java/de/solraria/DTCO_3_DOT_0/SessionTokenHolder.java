/*
 * Lazily created singleton whose store, isFresh and getToken are synchronized, so a token and its
 * time are always written and read together.
 */
package de.solraria.DTCO_3_DOT_0;

/**
 * Keeps the last token taken from a 62F90B reply and the time it was stored, so that a command
 * can be signed with it without asking the DTCO again.
 */
public class SessionTokenHolder {

	/**
	 * How long a stored token may be reused. The DTCO's limit is not known, so a stored token is
	 * never reused and every command asks for a new one.
	 */
	private static final long VALIDITY_MILLIS = 0L;

	private static SessionTokenHolder instance;

	private String token;

	private long storedAt;

	public static synchronized SessionTokenHolder getInstance() {
		if (instance == null) {
			instance = new SessionTokenHolder();
		}
		return instance;
	}

	public synchronized void store(String token, long nowMillis) {
		this.token = token;
		this.storedAt = nowMillis;
	}

	public synchronized boolean isFresh(long nowMillis) {
		// The age is now minus the store time: stored at 1000 and checked at 1500 gives 500, which
		// must be below VALIDITY_MILLIS. A holder that never stored a token is never fresh.
		return token != null && nowMillis - storedAt < VALIDITY_MILLIS;
	}

	public synchronized String getToken() {
		return token;
	}
}
