/*
 * Public-field record of an attachment's title, selection flag, timestamp and path.
 */
package de.solraria.model;

public class Attachment {
	public String title;

	public boolean selected;
	public long timestamp;
	public String path;
}
