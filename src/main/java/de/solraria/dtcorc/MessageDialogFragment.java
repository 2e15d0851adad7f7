/*
 * Shows a non-cancelable alert with one message and an OK button. newInstance puts the message in
 * the fragment's argument bundle, and onCreateDialog reads it back from there. The listener is not
 * stored in the bundle; it is set afterwards with setListener, and the fragment keeps it only
 * because the instance is retained.
 */
package de.solraria.dtcorc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.solraria.main.activity.R;

public class MessageDialogFragment extends android.support.v4.app.DialogFragment {

    private SequenceCallback    listener;

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }
    public MessageDialogFragment() {
        listener = null;
    }
    public void setListener(SequenceCallback listener) {
        this.listener = listener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Retaining the instance keeps this object, and so the listener, alive when the activity
        // is recreated, since the argument bundle cannot carry it.
        setRetainInstance(true);
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = args.getString("message");
        // OK calls the listener's onResumed. Without a listener, OK only closes the dialog.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener) {
                    listener.onResumed();
                }
            }
        }).setMessage(message);
        return builder.create();
    }
    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dismissal caused by
        // destroying the view during a configuration change from reaching the fragment, so the
        // dialog is shown again rather than closed.
        if (null != getDialog() && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
