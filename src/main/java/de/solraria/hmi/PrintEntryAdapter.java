/*
 * Turns a list of TimeRecord entries into list rows and passes taps on a row back to a
 * RecordListener. getView inflates a row only when there is nothing to recycle and caches its
 * child views in a ViewHolder stored as the view's tag. It then fills an icon chosen by the
 * record's status and five text fields. Each row layout is tagged with its position, and onClick
 * reads that position back to look up the record and hand both to the listener.
 */
package de.solraria.hmi;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.main.activity.R;

import java.util.ArrayList;

public class PrintEntryAdapter extends ArrayAdapter implements OnClickListener {

    /**
     * The constructor replaces this list with the caller's list reference, so counts, lookups and
     * clicks all read the caller's list.
     */
    ArrayList<TimeRecord> items = new ArrayList<TimeRecord>(5);
	int rowLayoutId;
	Activity activity;
	RecordListener clickListener;



    public PrintEntryAdapter(Activity activity, int rowLayoutId, ArrayList<TimeRecord> items, RecordListener clickListener) {
		super(activity, rowLayoutId, items);
		this.items = items;
		this.activity = activity;
		this.rowLayoutId = rowLayoutId;
		this.clickListener = clickListener;
	}


    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
     */
    public TimeRecord getItemAt(int position) {
        return items.get(position);

    }

	@Override
	public int getCount () {
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.getItemAt (arg0);
	}

	@Override
	public View getView(int pos, View reuse, ViewGroup parent) {

	    ViewHolder vHolder;

		// A null reuse view means there is nothing to recycle. The row is inflated with
		// attachToRoot false so the ListView adds it itself, and the children are looked up once.
		if (reuse == null) {
			reuse = this.activity.getLayoutInflater().inflate(this.rowLayoutId, parent, false);
			vHolder = new ViewHolder();

			vHolder.icon = (ImageView) reuse.findViewById (R.id.imageView1);
			vHolder.endTopText = (TextView ) reuse.findViewById(R.id.textendtop);
			vHolder.endBottomText = (TextView ) reuse.findViewById(R.id.textendbottom);
			vHolder.detailText = (TextView ) reuse.findViewById(R.id.textB);
			vHolder.datedText = (TextView) reuse.findViewById(R.id.dated);
			vHolder.datedEndText = (TextView) reuse.findViewById(R.id.dated_end);
			vHolder.row = (LinearLayout) reuse.findViewById(R.id.row);

			reuse.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) reuse.getTag();
		}


		// Status "00", "01", "02" and "04" each pick a drawable. Any other status sets no image,
		// so the view keeps whatever image it already had.
		if (items.get(pos).getStatus().equals("00")) {
            vHolder.icon.setImageResource(R.drawable.rest_small);
        } else if (items.get(pos).getStatus().equals("01")){
            vHolder.icon.setImageResource(R.drawable.availability_small);
        } else if (items.get(pos).getStatus().equals("02")){
            vHolder.icon.setImageResource(R.drawable.workingsmall);
        } else if (items.get(pos).getStatus().equals("04")){
            vHolder.icon.setImageResource(R.drawable.unknownsmall);
        }
        vHolder.datedText.setText(items.get(pos).getStartDate());
        vHolder.endTopText.setText(items.get(pos).getStartText());
        vHolder.endBottomText.setText(items.get(pos).getEndText());
        vHolder.detailText.setText(items.get(pos).getDurationText());
        vHolder.datedEndText.setText(items.get(pos).getEndDate());

        // The position is stored on the row layout rather than captured in a new listener. One
        // listener (this adapter) serves every row, and a recycled row always carries its current
        // position.
        vHolder.row.setTag (pos);
        vHolder.row.setOnClickListener(this);
		return reuse;
	}

	@Override
	public void onClick(View v) {
		Integer pos = (Integer)v.getTag ();
		TimeRecord rec = items.get (pos);

		clickListener.onRecordSelected(rec, pos);
	}

	static class ViewHolder {
		ImageView icon;
		TextView endTopText;
		TextView endBottomText;
		TextView detailText;
		TextView datedText;
		TextView datedEndText;
		LinearLayout row;

	}
}
