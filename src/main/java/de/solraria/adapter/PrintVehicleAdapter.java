/*
 * A list adapter that shows a NameValue list as vehicle print menu rows, with an icon for each of
 * positions 0 to 3 and the item's value as the label. setItems must be called before the list
 * queries the adapter. Each bind attaches a click listener that checks the PrintVehicle activity's
 * cardSlot, builds a hex command string from that activity's periodRequestCode and a
 * position-based suffix, and sends it through its smartLinkClient. The row views come from a
 * PrintVehicleHolder kept in each view's tag.
 */
package de.solraria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.hmi.PrintVehicle;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

public class PrintVehicleAdapter extends BaseAdapter {

    /**
     * Null until setItems is called; getCount and getView read it without a check.
     */
    private ArrayList<NameValue> items;
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Holds the last convertView passed to getView, which is null for a freshly inflated row.
     */
    View currentView;

    public PrintVehicleAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public NameValue getItemAt(int poz) {
        return items.get(poz);
    }

    public void setItems(ArrayList<NameValue> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        NameValue item = getItemAt(pos);
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * All rows report themselves disabled. Clicks are handled by the listener that getView
     * attaches to each row view.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrintVehicleHolder holder = null;

        NameValue item = items.get(position);
        currentView = convertView;
        View view = convertView;
        if (view == null) {
            holder = new PrintVehicleHolder();
            // Inflated with no parent, so the layout is not measured against the list.
            view = inflater.inflate(R.layout.list_inflater, null);
            holder.remarksText = (TextView) view
                    .findViewById(R.id.ioslistrow_remarks);
            holder.itemText = (TextView) view
                    .findViewById(R.id.ioslistrow_item);
            holder.imageView = (ImageView) view
                    .findViewById(R.id.remotelist_image);

            view.setTag(holder);
        }

        holder = (PrintVehicleHolder) view.getTag();
        if (item != null) {
            holder.remarksText.setText(">");
            item.getValue();
            holder.itemText.setText(item.getValue());
        }

        holder.remarksText.setVisibility(View.GONE);

        // Positions 0 to 3 each get their own icon. Any other position keeps a recycled view's
        // earlier image.
        switch (position) {

            case 0:
                holder.imageView.setImageResource(R.drawable.print_day_vehicle);
                break;
            case 1:
                holder.imageView.setImageResource(R.drawable.events_vehicle);
                break;
            case 2:
                holder.imageView.setImageResource(R.drawable.technical_data);
                break;
            case 3:
                holder.imageView.setImageResource(R.drawable.v_diag);
                break;

        }

        // A listener is attached on every bind and captures the current position, so a recycled
        // view acts for the row it now shows.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty card slot only shows the unmapped message, and nothing is sent.
                if (((PrintVehicle) context).cardSlot.equals("")) {

                    ((PrintVehicle) context).showResponseDialog(context
                            .getResources().getString(R.string.hmi_unmapped));
                } else {

                    // The command stays local to this click and is not stored on the activity.
                    String command = "";

                    switch (position) {

                        case 0:

                            // Both slot branches build the same string. Position 0 always sends
                            // periodRequestCode followed by 07, and position 1 sends
                            // periodRequestCode followed by 08.
                            if (((PrintVehicle) context).cardSlot.equals("00")) {
                                command = ((PrintVehicle) context).periodRequestCode + "07";
                            } else {
                                command = ((PrintVehicle) context).periodRequestCode + "07";
                            }
                            // With no client the click returns without sending. Otherwise the hex
                            // string is decoded to bytes, written through the client, and the
                            // result is passed to sendTagged with the value 2.
                            if (((PrintVehicle) context).smartLinkClient != null) {
                                ((PrintVehicle) context).smartLinkClient
                                        .sendTagged(((PrintVehicle) context).smartLinkClient
                                                        .write(BtUtils
                                                                .hexToBytes(command)),
                                                2);
                            } else {
                                return;
                            }

                            break;
                        case 1:

                            if (((PrintVehicle) context).cardSlot.equals("00")) {
                                command = ((PrintVehicle) context).periodRequestCode + "08";
                            } else {
                                command = ((PrintVehicle) context).periodRequestCode + "08";
                            }
                            if (((PrintVehicle) context).smartLinkClient != null) {
                                ((PrintVehicle) context).smartLinkClient
                                        .sendTagged(((PrintVehicle) context).smartLinkClient
                                                        .write(BtUtils
                                                                .hexToBytes(command)),
                                                2);
                            } else {
                                return;
                            }

                            break;
                        case 2:

                            // Positions 2 and 3 skip the slot comparison and append 09 and 0A,
                            // sent the same way as above.
                            command = ((PrintVehicle) context).periodRequestCode + "09";
                            if (((PrintVehicle) context).smartLinkClient != null) {
                                ((PrintVehicle) context).smartLinkClient
                                        .sendTagged(((PrintVehicle) context).smartLinkClient
                                                        .write(BtUtils
                                                                .hexToBytes(command)),
                                                2);
                            } else {
                                return;
                            }
                            break;
                        case 3:

                            command = ((PrintVehicle) context).periodRequestCode + "0A";
                            if (((PrintVehicle) context).smartLinkClient != null) {
                                ((PrintVehicle) context).smartLinkClient
                                        .sendTagged(((PrintVehicle) context).smartLinkClient
                                                        .write(BtUtils
                                                                .hexToBytes(command)),
                                                2);
                            } else {
                                return;
                            }

                            break;

                    }
                }
            }
        });

        return view;
    }

    /**
     * Holds the row's icon, label and remarks views, found once at inflation and reused through
     * the view tag.
     */
    private class PrintVehicleHolder {

        public ImageView imageView;
        TextView remarksText;
        TextView itemText;
    }
}
