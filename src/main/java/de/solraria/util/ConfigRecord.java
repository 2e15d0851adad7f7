/*
 * Mutable holder of four strings (code, label, region, name) with value equality over all four and
 * a hashCode that matches equals. region can be set and takes part in equals and hashCode, but no
 * getter returns it.
 */
package de.solraria.util;

public class ConfigRecord {

	private String code;
	private String label;
	private String region;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Equal only for the exact same runtime class, so a subclass instance never equals a
	 * ConfigRecord. Two fields match when both are null or when their values are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigRecord other = (ConfigRecord) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (region == null) {
			if (other.region != null)
				return false;
		} else if (!region.equals(other.region))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * Folds the fields in the same order as equals, with factor 31, and a null field adds 0. With
	 * all four null the result is 1, 31, 961, 29791, then 923521.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

}
