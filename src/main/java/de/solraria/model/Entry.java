/*
 * Value object for a named, tagged entry with a level, code, index and flagged state. equals and
 * hashCode both cover all six fields, comparing name and tag in a null-safe way. Two entries are
 * therefore equal only when every field matches, and they work as hash keys as long as no field
 * changes while they are stored.
 */
package de.solraria.model;

public class Entry {
	public String name;
	public String tag;
	public int level;
	public int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	private int index;

	public void setName(String name) {
		this.name = name;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	private boolean flagged;

	public String getName() {
		return name;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses a getClass comparison rather than instanceof, so an instance of a subclass never
		// equals a plain Entry.
		if (getClass() != obj.getClass())
			return false;
		Entry other = (Entry) obj;
		if (level != other.level)
			return false;
		if (index != other.index)
			return false;
		if (flagged != other.flagged)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		if (code != other.code)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field is folded in as 31 times the running result plus the field. For example,
		// level 1 gives 31*1+1=32, then index 0 gives 31*32+0=992.
		result = prime * result + level;
		result = prime * result + index;
		// A boolean contributes 1231 or 1237, the same values that Boolean.hashCode uses.
		result = prime * result + (flagged ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		result = prime * result + code;
		return result;
	}

}
