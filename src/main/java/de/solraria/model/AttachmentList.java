/*
 * Pairs a count with an attachment list presized to that count, and the list starts empty.
 */
package de.solraria.model;

import java.util.ArrayList;

public class AttachmentList {
	public int count;
	public ArrayList<Attachment> items;

	public AttachmentList(int thisCount) {
		this.count = thisCount;
		items = new ArrayList<Attachment>(thisCount);
	}
}
