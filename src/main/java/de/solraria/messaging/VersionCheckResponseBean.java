package de.solraria.messaging;

/**
 * Reply of the firmware version check, filled by Gson. The field names are the JSON keys.
 */
public class VersionCheckResponseBean {

	/** Latest firmware version, a decimal number. */
	public String Key;

	/** Base address of the firmware file. */
	public String Path;
}
