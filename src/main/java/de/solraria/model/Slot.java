/*
 * Time span from startTime to endTime, placed at a row and a column.
 */
package de.solraria.model;

public class Slot {
	public long startTime;
	public long endTime;
	public int rowIndex;
	public int colIndex;
}
