/*
 * Shows one value, a description and a picture in a dialog and leaves closing to the hosting
 * activity. newInstance stores a title, a message and a drawable resource id as arguments.
 * onCreateView inflates the layout, reads those arguments back by the same keys, loads the
 * drawable and wires the OK button to the activity's dismissDialog. show commits the fragment
 * itself with state loss allowed.
 */
package de.solraria.vdocounter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Info dialog with one value, one description and one drawable. OK calls VdoCounter.dismissDialog,
 * so the object getActivity() returns must be a VdoCounter.
 */
public class SingleImageAlertDialog extends android.support.v4.app.DialogFragment {

    /**
     * Root container of the inflated layout, set in onCreateView; only its minimum width is
     * changed.
     */
    private LinearLayout parentLayout;

    /**
     * id must be a drawable resource id, since onCreateView loads it with getDrawable; the keys
     * written here must match the ones read back there.
     */
    static SingleImageAlertDialog newInstance(String title, String msg, int id) {
        SingleImageAlertDialog d = new SingleImageAlertDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putInt("id",id);
        d.setArguments(args);
        return d;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(de.solraria.main.activity.R.layout.vdo_alert, container, false);
        parentLayout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.parent);
        TextView value = (TextView) v.findViewById(de.solraria.main.activity.R.id.value);
        ImageView image = (ImageView) v.findViewById(de.solraria.main.activity.R.id.image);
        TextView desc = (TextView) v.findViewById(de.solraria.main.activity.R.id.desc);

        // style 0: normal dialog
        setStyle(0, 0);
        // setMinimumWidth takes pixels, so 900 gives a physical width that varies with screen
        // density.
        parentLayout.setMinimumWidth(900);

        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        int id = getArguments().getInt("id");

        // Throws Resources.NotFoundException if id names no drawable, for example when the
        // argument was never set and getInt returns 0.
        Drawable myDrawable = getResources().getDrawable(id);

        image.setImageDrawable(myDrawable);
        value.setText(title);
        desc.setText(msg);


        // "OK" button
        Button yesButton = (Button)v.findViewById(de.solraria.main.activity.R.id.ok);
        // The button does not dismiss the fragment itself; closing is left to the activity's
        // dismissDialog.
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((VdoCounter) getActivity()).dismissDialog();

            }});

        return v;
    }

    /**
     * The style is set here, before the framework builds the Dialog, so the title-less style
     * applies to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 1: dialog without title
        setStyle(1, 0);
    }


    /**
     * Uses commitAllowingStateLoss, so show does not throw after the host has saved its state, but
     * the dialog may be lost on restore.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

    }


}
