package de.solraria.dtcorc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.solraria.main.activity.R;

/**
 * Shows one message with an OK button.
 */
public class MessageDialogFragment extends android.support.v4.app.e {

    private SequenceCallback    listener;

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.g(args);
        return dialog;
    }
    public MessageDialogFragment() {
        listener = null;
    }
    public void setListener(SequenceCallback listener) {
        this.listener = listener;
    }
    @Override
    public Dialog c(Bundle savedInstanceState) {
        Bundle args = l();
        d(true);
        b(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(p());
        String message = args.getString("message");
        // OK calls the listener's onResume. Without a listener, OK only closes the dialog.
        builder.setPositiveButton(a(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener) {
                    listener.onResume();
                }
            }
        }).setMessage(message);
        return builder.create();
    }
    @Override
    public void j() {
        if (null != e() && w()) {
            e().setDismissMessage(null);
        }
        super.j();
    }
}
