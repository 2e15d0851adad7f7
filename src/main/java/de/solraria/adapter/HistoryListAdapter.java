/*
 * Shows pairs of remark and item strings as read-only rows, with an icon chosen by position. Both
 * lists are kept by reference and must line up by index: the count comes from items, while getItem
 * and each row read remarks at the same position. Rows are inflated once, and their child views
 * are cached in a holder stored as the view tag.
 */
package de.solraria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.main.activity.R;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<String> remarks;
	private ArrayList<String> items;
	private Context context;

	public HistoryListAdapter(Context context,
			ArrayList<String> remarks, ArrayList<String> items) {
		this.context = context;
		this.remarks = remarks;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	public String getRemark(int position) {
		return remarks.get(position);
	}

	@Override
	public int getCount() {

		// remarks needs at least items.size() entries, or getItem and getView fail on the last
		// rows.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getRemark(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		HistoryViewHolder holder;
		if (view == null) {
			holder = new HistoryViewHolder();
			view = inflater.inflate(R.layout.driver_his_listrow_ios, null);

			holder.remarksView = (TextView) view.findViewById(R.id.ioslistrow_remarks);
			holder.itemView = (TextView) view.findViewById(R.id.ioslistrow_item);
			holder.iconView = (ImageView) view.findViewById(R.id.remotelist_image);
			
			view.setTag(holder);
			
		} else {
			holder = (HistoryViewHolder) view.getTag();
		}
		
		
		//set w.r.t. position the image of list items
		if(position >= 4 && position <=6){
			
			// The ranges 0-1, 2, 3, 4-6, 7-8 and 9 upward each get a drawable, so every
			// non-negative position sets an icon and a recycled row never keeps an old one.
			holder.iconView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.durationofnextrestbreak));

		}
		if(position <= 1 &&position>=0){

			holder.iconView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.extendeddrivingdays));
		}
		
		if(position >1 &&position <4){
			
			// The enclosing range holds only 2 and 3, so the else branch is position 3.
			if(position == 2){
				
				holder.iconView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.opencompensationinthelastweek_large));
				
			}else{
				
				holder.iconView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.opencompensationinthesecondndweekbeforelast_large));
			}
			
		}
		if(position >=7 && position <=8){
			
			holder.iconView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.durationofnextweeklyrestperiod));
		}
		
		if(position > 8){
			
			holder.iconView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.workingsmall));
		}  

		
		// Both texts are set on every call, replacing whatever a recycled row showed.
		holder.remarksView.setText(this.remarks.get(position));
		holder.itemView.setText(this.items.get(position));

		return view;
	}

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
	private class HistoryViewHolder {

		TextView remarksView;
		TextView itemView;
		ImageView iconView;
	}

}//HistoryListAdapter
