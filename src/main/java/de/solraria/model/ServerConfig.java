/*
 * Mutable description of a server entry with a type, title, summary, detail, url and note.
 */
package de.solraria.model;

public class ServerConfig {
	int type;
	String title;
	String summary;
	String detail;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	String url;
	String note;

	/**
	 * Sets type to 0 and every text field to an empty string except url, which stays null until
	 * setUrl is called.
	 */
	public ServerConfig() {
		type = 0;
		title = "";
		summary = "";
		detail = "";
		note = "";
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getUrl() {
		return url;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
