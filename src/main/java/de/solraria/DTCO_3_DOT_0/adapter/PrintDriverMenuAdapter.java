/*
 * Shows the driver print menu as NameValue rows, with an icon for each of the first three
 * positions. The Context must be a PrintDriver_3_Dot_0, since a tap clears its printCommand and
 * reads its cardSlot. An empty cardSlot shows the hmi_unmapped message through that screen's
 * showResponseDialog. Otherwise the position goes to the PrintDriverItemListener.
 */
package de.solraria.DTCO_3_DOT_0.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.PrintDriver_3_Dot_0;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

public class PrintDriverMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	/**
	 * Null until setItems is called; getCount, itemAt and getView read it directly.
	 */
	private ArrayList<NameValue>items;
	private PrintDriverItemListener listener;
	private final Context context;
	
	public PrintDriverMenuAdapter(final Context context, final PrintDriverItemListener listener){
		this.context = context;
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
	}
	
	public NameValue itemAt(int position)
	{
		return items.get(position);
	}
	
	public void setItems(ArrayList<NameValue> items)
	{
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NameValue printItem = items.get(position);
		View view = convertView;
		PrintDriverRowHolder holder;

		if (view == null) {
			holder = new PrintDriverRowHolder();
			view = this.inflater.inflate(R.layout.list_inflater, parent, false);
			holder.remarks = (TextView) view.findViewById(R.id.ioslistrow_remarks);
			holder.item = (TextView) view.findViewById(R.id.ioslistrow_item);
			holder.icon = (ImageView) view.findViewById(R.id.remotelist_image);
			view.setTag(holder);
		} else {
			holder = (PrintDriverRowHolder) view.getTag();
		}
		
		
		// A null entry leaves the row's earlier texts in place.
		if(printItem != null)
		{
			holder.remarks.setText(">");
			holder.item.setText(printItem.getValue());
		}
		
		// The remarks view is hidden after the arrow text is set, so that text is never visible.
		holder.remarks.setVisibility(View.GONE);
		
		// Positions beyond 2 get no icon here and keep the one already on the row.
		switch (position) {
		case 0:
			holder.icon.setImageResource(R.drawable.print_day_driver);
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.event_faults_driver);
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.graphical_activities);
			break;
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			((PrintDriver_3_Dot_0)context).printCommand = "";
				if (((PrintDriver_3_Dot_0)context).cardSlot.equals("")) {
					((PrintDriver_3_Dot_0)context).showResponseDialog(context.getResources().getString(R.string.hmi_unmapped));
				}  else {
					listener.onItemClick(position);
				}
			}
		});
		
		return view;
	}

	@Override
	public boolean isEnabled(int position){
		// Rows report as disabled so the list does not handle taps itself; only the click listener
		// on each row view acts.
		return false;
	}
	
	public class PrintDriverRowHolder {
		TextView remarks;
		TextView item;
		public ImageView icon;
	}
	
	public interface PrintDriverItemListener{
		void onItemClick(int position);
	}
}
