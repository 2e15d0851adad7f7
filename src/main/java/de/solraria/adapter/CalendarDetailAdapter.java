/*
 * Supplies read-only rows for a list of ServerConfig entries, each row showing an icon and three
 * lines of text. The constructor puts the context into LocationTracker's static field, keeps the
 * list by reference and builds two zero-filled integer lists of the same length. getView inflates
 * a row or reuses one, caches its child views in a holder and fills them from the entry at that
 * position. Every row reports itself disabled.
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
import de.solraria.model.ServerConfig;
import de.solraria.util.LocationTracker;

import java.util.ArrayList;
import java.util.List;

public class CalendarDetailAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
    private ArrayList<ServerConfig> items;
    List<Integer> firstStates;
    List<Integer> secondStates;
    
    private static class CalendarViewHolder {
        public TextView topText;
        public TextView centerText;
        public ImageView icon;
        public TextView bottomText;
    }


    public CalendarDetailAdapter(Context context, ArrayList<ServerConfig> items) {
        // This is a static assignment, so each new adapter replaces the context that
        // LocationTracker holds.
        LocationTracker.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        firstStates = new ArrayList<Integer>();
        secondStates = new ArrayList<Integer>();
        // Adds one zero per item, so both lists start with the same size as items; changes made to
        // items later do not resize them.
        for (int i = 0; i < items.size(); i++) {
        	
            firstStates.add(0);
            secondStates.add(0);
        }
        
         
   }

    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View vi = view;
        final ServerConfig item = items.get(i);
        // Populate View with data
        CalendarViewHolder holder = null;
        // A null view means there is no row to recycle, so a new one is inflated and its children
        // are looked up once and stored in the tag; a recycled row reads its holder back instead.
        if (vi == null) {

            vi = inflater.inflate(R.layout.calendar_detail_item, null);
            holder = new CalendarViewHolder();
            holder.icon = (ImageView) vi.findViewById(R.id.imageView1);

            holder.topText =  (TextView) vi.findViewById(R.id.textendtop);
            holder.bottomText= (TextView) vi.findViewById(R.id.textendbottom);

            holder.centerText = (TextView) vi.findViewById(R.id.textB);
            vi.setTag(holder);
        }
        else {
            holder = (CalendarViewHolder) vi.getTag();
        }
        // A null entry leaves a recycled row showing what the previous entry set.
        if (item != null) {

            // The type value goes straight to setImageResource, so it has to be a drawable
            // resource id.
            int resId = item.getType();
            holder.icon.setImageResource(resId);

         
            String top = item.getSummary();
            String bot = item.getUrl();
            holder.topText.setText(top);
            holder.bottomText.setText(bot);
            
          
            String center= item.getDetail();
            holder.centerText.setText(center);
            
        }

        return vi;
    }
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    
}
