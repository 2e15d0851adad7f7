/*
 * Shows a list of TimeRecord entries as rows with a status icon, start and end dates, start and
 * end texts and a duration text. getView inflates or reuses a row, caches its child views in an
 * ActivityRowHolder kept as the view's tag, and fills them from the record at that position. It
 * also stores the position on the inner row layout. A tap on that layout comes back through
 * onClick, which reads the stored position and hands the record and its index to the
 * RecordListener.
 */
package de.solraria.DTCO_3_DOT_0.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.hmi.RecordListener;
import de.solraria.hmi.TimeRecord;
import de.solraria.main.activity.R;

import java.util.ArrayList;

public class ActivityListAdapter extends ArrayAdapter implements View.OnClickListener 
{
	/**
	 * Replaced by the list given to the constructor. The same list also goes to the ArrayAdapter
	 * superclass, so getCount and getItem here see the same entries as the superclass.
	 */
	private ArrayList<TimeRecord> items = new ArrayList<TimeRecord>(5);
	private Activity activity;
	private int layoutRes;
	/**
	 * Holds the holder of the row bound most recently by getView; every call reassigns it.
	 */
	private ActivityRowHolder holder;
	private RecordListener listener;
	
	public ActivityListAdapter(Activity activity, int layoutRes, ArrayList<TimeRecord> items, RecordListener listener)
	{
		super(activity, layoutRes, items);     
		this.items = items;
		this.activity = activity;
		this.layoutRes = layoutRes;
		this.listener = listener;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
	 */
	public TimeRecord entryAt(int index)
	{
		return items.get(index);
	}
	
	@Override
	public int getCount() 
	{		
		return items.size();
	}
	
	@Override
	public Object getItem(int position) 
	{
		return entryAt(position);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View listViewItem = convertView;

		// A null convertView means no recycled row is available. A new row is then inflated
		// without being attached to parent, since the list attaches it, and its child lookups are
		// cached once in the tag.
		if (listViewItem == null)
		{
			listViewItem = this.activity.getLayoutInflater().inflate(this.layoutRes, parent, false);
			holder = new ActivityRowHolder();
			holder.icon = (ImageView) listViewItem.findViewById(R.id.imageView1);
			holder.topText = (TextView) listViewItem.findViewById(R.id.textendtop);
			holder.bottomText = (TextView) listViewItem.findViewById(R.id.textendbottom);
			holder.middleText = (TextView) listViewItem.findViewById(R.id.textB);
			holder.dateStart = (TextView) listViewItem.findViewById(R.id.dated);
			holder.dateEnd = (TextView) listViewItem.findViewById(R.id.dated_end);
			holder.row = (LinearLayout) listViewItem.findViewById(R.id.row);
			listViewItem.setTag(holder);
		}
		else
		{
			holder = (ActivityRowHolder) listViewItem.getTag();
		}
		
		// Maps status codes to icons: "00" rest, "01" availability, "02" working, "04" unknown.
		// Any other code also shows the unknown icon.
		if (items.get(position).getStatus().equals("00")) {
			holder.icon.setImageResource(R.drawable.rest_small);
		} else if (items.get(position).getStatus().equals("01")) {
			holder.icon.setImageResource(R.drawable.availability_small);
		} else if (items.get(position).getStatus().equals("02")) {
			holder.icon.setImageResource(R.drawable.workingsmall);
		} else if (items.get(position).getStatus().equals("04")) {
			holder.icon.setImageResource(R.drawable.unknownsmall);
		} else {
			holder.icon.setImageResource(R.drawable.unknownsmall);
		}
		
		holder.dateStart.setText(items.get(position).getStartDate());
		holder.topText.setText(items.get(position).getStartText());
		holder.bottomText.setText(items.get(position).getEndText());
		holder.middleText.setText(items.get(position).getDurationText());
		holder.dateEnd.setText(items.get(position).getEndDate());
		
		// The position is boxed into the row's tag so the shared onClick can tell which row was
		// tapped. It is rewritten on every bind because a recycled row may now show another
		// position.
		holder.row.setTag(Integer.valueOf(position));
		holder.row.setOnClickListener(this);
		
		return listViewItem;
	}
	
	@Override
	public void onClick(View view) 
	{
		// Example: a tap on the row bound at position 3 gives rowIndex 3 and passes entryAt(3)
		// with 3 to onRecordSelected.
		int rowIndex = ((Integer)view.getTag()).intValue();
		TimeRecord e = entryAt(rowIndex);
		listener.onRecordSelected(e, rowIndex);
	}
	
	/**
	 * Caches the child views of one row so findViewById runs only when a row is first inflated.
	 */
	static class ActivityRowHolder
	{
		ImageView icon;
		TextView topText;
		TextView bottomText;
		TextView middleText;
		TextView dateStart;
		TextView dateEnd;
		LinearLayout row;
	}
	
}
