/*
 * Shows one value, a description and two pictures in a dialog and leaves closing to the hosting
 * activity. newInstance stores a title, a message and two drawable resource ids as arguments.
 * onCreateView inflates the two-image layout, reads them back by the same keys, loads both
 * drawables and wires the OK button to the activity's dismissDialog, so the object getActivity()
 * returns must be a VdoCounter. show commits the fragment itself with state loss allowed.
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

public class TwoImageAlertDialog extends android.support.v4.app.DialogFragment {

    /**
     * Both ids must name drawables, and the keys "id1" and "id2" must match the ones read back in
     * onCreateView.
     */
    static TwoImageAlertDialog newInstance(String title, String msg, int id1, int id2) {
        TwoImageAlertDialog d = new TwoImageAlertDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putInt("id1",id1);
        args.putInt("id2", id2);
        d.setArguments(args);
        return d;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(de.solraria.main.activity.R.layout.vdo_alert_2, container, false);
        LinearLayout layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.parent);
        TextView value = (TextView) v.findViewById(de.solraria.main.activity.R.id.value);
        ImageView image1 = (ImageView) v.findViewById(de.solraria.main.activity.R.id.image1);
        ImageView image2 = (ImageView) v.findViewById(de.solraria.main.activity.R.id.image2);
        TextView desc = (TextView) v.findViewById(de.solraria.main.activity.R.id.desc);

        // style 0: normal dialog
        setStyle(0, 0);
        // setMinimumWidth takes pixels, so 950 gives a physical width that depends on screen
        // density.
        layout.setMinimumWidth(950);

        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        int id1 = getArguments().getInt("id1");
        int id2 = getArguments().getInt("id2");

        // An id that names no drawable, such as the 0 that getInt returns for a missing argument,
        // makes getDrawable throw Resources.NotFoundException before the view is returned.
        Drawable myDrawable1 = getResources().getDrawable(id1);
        Drawable myDrawable2 = getResources().getDrawable(id2);

        image1.setImageDrawable(myDrawable1);
        image2.setImageDrawable(myDrawable2);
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
     * The style is set before the framework builds the Dialog, so the title-less style applies to
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 1: dialog without title
        setStyle(1, 0);
    }


    /**
     * Adds the fragment with commitAllowingStateLoss, so show after the host has saved its state
     * does not throw, but the dialog may be lost on restore.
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
