/*
 * A list adapter that shows a NameValue list as driver print menu rows, using each item's value as
 * the label and an icon chosen by position 0 to 2. Items must be supplied through setItems before
 * the list queries the adapter, because the list starts unset. getView binds the holder kept in
 * the row's tag and installs a fresh click listener on every bind. The listener reads cardSlot,
 * printInfoCommand and session from the PrintDriver activity and writes the built command into its
 * extraText. The command string is hex-decoded with BtUtils.hexToBytes, passed through
 * session.write, and the result is handed to session.sendTagged.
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
import de.solraria.hmi.PrintDriver;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

/**
 * Driver print menu. Each click sends a print request through the PrintDriver activity's
 * session. The context must be that activity, because the click handler casts it.
 */
public class PrintDriverAdapter extends BaseAdapter {

    /**
     * Null until setItems is called; getCount and getView read it without a check.
     */
    private ArrayList<NameValue> items;
    private LayoutInflater inflater = null;
    private Context context;

    public PrintDriverAdapter(Context context) {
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
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrintDriverHolder holder = null;

        NameValue item = items.get(position);
        View view = convertView;
        if (view == null) {
            holder = new PrintDriverHolder();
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

        holder = (PrintDriverHolder) view.getTag();
        if (item != null) {
            holder.remarksText.setText(">");
            holder.itemText.setText(item.getValue());
        }

        holder.remarksText.setVisibility(View.GONE);

        // Positions 0, 1 and 2 get their own icon. Any other position keeps the image a recycled
        // view already had.
        switch (position) {

            case 0:
                holder.imageView.setImageResource(R.drawable.print_day_driver);
                break;

            case 1:
                holder.imageView
                        .setImageResource(R.drawable.event_faults_driver);
                break;

            case 2:
                holder.imageView
                        .setImageResource(R.drawable.graphical_activities);
                break;

        }

        // A new listener is attached on every bind and captures the current position, so a
        // recycled view sends the command for the row it now shows.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((PrintDriver) context).extraText = "";

                // An empty slot only shows the unmapped message, and no command is built or sent.
                if (((PrintDriver) context).cardSlot.equals("")) {

                    ((PrintDriver) context).showResponseDialog(
                            context.getResources().getString(
                                    R.string.hmi_unmapped));
                } else {

                    // The command is printInfoCommand plus a two-digit suffix. Slot "00" takes 01, 03
                    // or 05, and any other slot takes 02, 04 or 06. Example: position 1 with slot
                    // "00" gives printInfoCommand + "03".
                    switch (position) {

                        case 0:

                            if (((PrintDriver) context).cardSlot.equals("00")) {
                                ((PrintDriver) context).extraText = ((PrintDriver) context).printInfoCommand
                                        + "01";
                            } else {
                                ((PrintDriver) context).extraText = ((PrintDriver) context).printInfoCommand
                                        + "02";
                            }
                            // With no session the click does nothing further. extraText
                            // still holds the command that was built.
                            if (((PrintDriver) context).session != null) {
                                ((PrintDriver) context).session
                                        .sendTagged(((PrintDriver) context).session
                                                        .write(BtUtils
                                                                .hexToBytes(((PrintDriver) context).extraText)),
                                                2);
                            } else {
                                return;
                            }

                            break;

                        case 1:

                            if (((PrintDriver) context).cardSlot.equals("00")) {
                                ((PrintDriver) context).extraText = ((PrintDriver) context).printInfoCommand
                                        + "03";
                            } else {
                                ((PrintDriver) context).extraText = ((PrintDriver) context).printInfoCommand
                                        + "04";
                            }
                            // The command is decoded from hex, written through the session, and
                            // the result is handed to sendTagged with the value 2, just as for
                            // position 0.
                            if (((PrintDriver) context).session != null) {
                                ((PrintDriver) context).session
                                        .sendTagged(((PrintDriver) context).session
                                                        .write(BtUtils
                                                                .hexToBytes(((PrintDriver) context).extraText)),
                                                2);
                            } else {
                                return;
                            }

                            break;

                        case 2:

                            if (((PrintDriver) context).cardSlot.equals("00")) {
                                ((PrintDriver) context).extraText = ((PrintDriver) context).printInfoCommand
                                        + "05";
                            } else {
                                ((PrintDriver) context).extraText = ((PrintDriver) context).printInfoCommand
                                        + "06";
                            }
                            // The same send path, with suffix 05 or 06. A missing session returns
                            // without sending, and extraText keeps the built command.
                            if (((PrintDriver) context).session != null) {
                                ((PrintDriver) context).session
                                        .sendTagged(((PrintDriver) context).session
                                                .write(BtUtils
                                                        .hexToBytes(((PrintDriver) context).extraText)),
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
     * Every row reports itself disabled. The click handling therefore relies on the listener that
     * getView sets on each row view.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Holds the row's icon, label and remarks views, found once at inflation and reused through
     * the view tag.
     */
    public class PrintDriverHolder {

        public ImageView imageView;
        TextView remarksText;
        TextView itemText;
    }
}
