/*
 * Pairs a count with a slot list presized to that count, and the list starts empty.
 */
package de.solraria.model;

import java.util.ArrayList;

public class SlotList {
	public SlotList(int thisCount) {
		this.count = thisCount;
		slots = new ArrayList<Slot>(thisCount);
	}

	public int count;
	public ArrayList<Slot> slots;
}
