/*
 * Shows a yes/no confirmation for removing the reminder and reports the choice to the hosting
 * activity. newInstance packs the arguments, onCreate picks a title-less style, and onCreateView
 * inflates a shared alert layout. onCreateView also fills the title and message from string
 * resources and wires two buttons that both call clearReminder on the activity, each with its own
 * code. show adds the fragment through its own transaction, and building the view resets a static
 * flag on Home.
 */
package de.solraria.vdocounter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.main.activity.Home;

/**
 * Confirmation dialog for removing the reminder. Both buttons report through
 * VdoCounter.clearReminder, so the object getActivity() returns must be a VdoCounter, or a click throws
 * ClassCastException.
 */
public class DeleteReminderDialog extends android.support.v4.app.DialogFragment {

    /**
     * Keeps the title in the argument Bundle under the key "title", which the framework restores
     * when it recreates the fragment.
     */
    static DeleteReminderDialog newInstance(String title) {
        DeleteReminderDialog d = new DeleteReminderDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        d.setArguments(args);
        return d;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, including when the framework recreates the dialog.
        Home.reminderDialogShown = false;
        View v = inflater.inflate(de.solraria.main.activity.R.layout.alert_view_title, container, false);
        TextView title = (TextView) v.findViewById(de.solraria.main.activity.R.id.alert_title);
        TextView message = (TextView) v.findViewById(de.solraria.main.activity.R.id.alert_message);

        title.setText(getString(de.solraria.main.activity.R.string.delete_reminder));
        message.setText(getString(de.solraria.main.activity.R.string.delete_reminder_message));

        // Codes passed to clearReminder: 0 for the confirm button, 1 for the cancel button; the
        // activity tells the two buttons apart only by this value.
        final int YES = 0;
        final int NO = 1;

        // "Yes" button
        Button yesButton = (Button) v.findViewById(de.solraria.main.activity.R.id.alert_button_yes);
        yesButton.setText(getString(de.solraria.main.activity.R.string.ok));
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((VdoCounter) getActivity()).clearReminder(YES);
            }
        });

        // "No" button
        Button noButton = (Button) v.findViewById(de.solraria.main.activity.R.id.alert_button_no);
        noButton.setText(getString(de.solraria.main.activity.R.string.cancel));

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VdoCounter) getActivity()).clearReminder(NO);
            }
        });
        return v;
    }

    /**
     * The style is set here, before the framework builds the Dialog, so it applies to that Dialog;
     * a theme of 0 keeps the default theme for the chosen style.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 1: dialog without title
        setStyle(1, 0);
    }


    /**
     * Adds the fragment with commitAllowingStateLoss, so calling show after the host has saved its
     * state does not throw IllegalStateException, though the dialog may then be lost on restore.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

}
