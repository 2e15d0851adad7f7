/*
 * Builds the vehicle entry menu of up to four labelled rows and sends a Bluetooth request through
 * the hosting EntryVehicle's smartLinkClient when a row is tapped. The static flags isOnline and
 * statusChanged on EntryVehicle decide which rows are greyed and disabled. Before sending, the
 * click handler sets retryCount, requestMode, awaitingStatus or isActive on EntryVehicle. Every
 * request passes through write and then sendTagged with tag 2, and it is skipped when
 * smartLinkClient is null.
 */
package de.solraria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.hmi.EntryVehicle;
import de.solraria.main.activity.R;

import java.util.ArrayList;

public class EntryMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<String> labels;
	private Context context;

	public EntryMenuAdapter(Context context, ArrayList<String> labels) {

		this.labels = labels;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	public String getLabel(int position) {

		return labels.get(position);
	}

	@Override
	public int getCount() {

		return labels.size();
	}

	@Override
	public Object getItem(int position) {

		return getLabel(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * The holder is a field rather than a local, so it always refers to the holder of the row
	 * bound most recently.
	 */
	MenuViewHolder holder = null;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		
		if (view == null) {
			holder = new MenuViewHolder();

			view = inflater.inflate(R.layout.list_inflater, null);

			holder.remarksView = (TextView) view
					.findViewById(R.id.ioslistrow_remarks);
			holder.itemView = (TextView) view
					.findViewById(R.id.ioslistrow_item);
			holder.iconView = (ImageView) view
					.findViewById(R.id.remotelist_image);

			view.setTag(holder);

		} else {
			holder = (MenuViewHolder) view.getTag();
		}
		holder.remarksView.setVisibility(View.GONE);

		holder.remarksView.setText(">");
		holder.itemView.setText(labels.get(position));

		// Row 1 is greyed and disabled while offline; every other row is reset to white and
		// enabled first, which recycled rows need.
		if (!EntryVehicle.isOnline && position == 1) {
			holder.itemView.setTextColor(Color.GRAY);
			view.setEnabled(false);
		}else{
			holder.itemView.setTextColor(Color.WHITE);
			view.setEnabled(true);

		}
		// When online with statusChanged set, rows 0 and 1 are greyed and disabled too, overriding
		// the reset above.
		if(EntryVehicle.isOnline &&  EntryVehicle.statusChanged && (position==0 || position==1)){
			holder.itemView.setTextColor(Color.GRAY);
			view.setEnabled(false);
		}
		
		// Set Icons w.r.t position
		switch(position){
		
		case 0:
			holder.iconView.setImageResource(R.drawable.out_begin_end);
			break;
		case 1:
			holder.iconView.setImageResource(R.drawable.ferry_train);
			break;
		case 2:
			holder.iconView.setImageResource(R.drawable.local_time);
			break;
		case 3:
			holder.iconView.setImageResource(R.drawable.utc_correct);
			break;
		}
		
		
		// A new listener replaces the old one each time a row is bound, so the captured position
		// always matches the row's current position.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				        
				switch(position){
				
				case 0:
					// Row 0 acts by its current label. The out_b text sends a fixed request with
					// retryCount 1, and the out_e text sends routineCode followed by subFunctionOn
					// with retryCount 2. Any other label sends nothing.
					if(labels.get(0).equalsIgnoreCase(context.getResources().getString(R.string.out_b))){
				        ((EntryVehicle)context).retryCount = 1;
					if(((EntryVehicle)context).smartLinkClient!=null){
					  ((EntryVehicle)context).smartLinkClient.sendTagged(((EntryVehicle)context).smartLinkClient.write(BtUtils.hexToBytes("3101F00401")), 2);
				      }
					}else if(labels.get(0).equalsIgnoreCase(context.getResources().getString(R.string.out_e))){
				
						((EntryVehicle)context).retryCount = 2;
						if(((EntryVehicle)context).smartLinkClient!=null){
						  ((EntryVehicle)context).smartLinkClient.sendTagged(((EntryVehicle)context).smartLinkClient.write(BtUtils.hexToBytes(EntryVehicle.routineCode+EntryVehicle.subFunctionOn)), 2);
					      }
					}
					break;
				case 1:
					// awaitingStatus is set even when smartLinkClient is null and nothing is sent.
					EntryVehicle.awaitingStatus = true;
					if(((EntryVehicle)context).smartLinkClient!=null){
					  ((EntryVehicle)context).smartLinkClient.sendTagged(((EntryVehicle)context).smartLinkClient.write(BtUtils.hexToBytes(EntryVehicle.routineCode+EntryVehicle.subFunctionOff)), 2);
				      }
					break;
				case 2:
					
					// Rows 2 and 3 send the same request and differ only in requestMode, 1 or 2,
					// so that stored value is what separates them.
					EntryVehicle.isActive = true;
					((EntryVehicle)context).requestMode = 1;
					if(((EntryVehicle)context).smartLinkClient!=null){
					  ((EntryVehicle)context).smartLinkClient.sendTagged(((EntryVehicle)context).smartLinkClient.write(BtUtils.hexToBytes("22F90B")), 2);
				      }
					break;
					case 3:
						
						EntryVehicle.isActive = true;
						((EntryVehicle)context).requestMode = 2;
						if(((EntryVehicle)context).smartLinkClient!=null){
						  ((EntryVehicle)context).smartLinkClient.sendTagged(((EntryVehicle)context).smartLinkClient.write(BtUtils.hexToBytes("22F90B")), 2);
					      }
						break;
						
				}
				
			}
		});

		return view;
	}

	private class MenuViewHolder {

		TextView remarksView;
		TextView itemView;
		ImageView iconView;
	}

	@Override
    public boolean isEnabled(int position) {
        return false;
    }
}
