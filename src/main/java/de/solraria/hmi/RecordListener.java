/*
 * Callback that receives a selected TimeRecord together with its list position.
 */
package de.solraria.hmi;

public interface RecordListener {

	public void onRecordSelected(TimeRecord r, int position);
}
