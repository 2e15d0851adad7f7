/*
 * Holds a code, title and value for a summary entry, plus a timestamp that can only be set.
 * Equality and hashing both use only code. Two entries with the same code, including two with a
 * null code, are therefore equal and hash alike regardless of title, value or timestamp.
 */
package de.solraria.hmi;

public class PrintSummary {
	private String code;
	private String title;
	private String value;
	private long updatedAt;

	public String getTitle() {
		return title;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrintSummary other = (PrintSummary) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		return result;
	}

}
