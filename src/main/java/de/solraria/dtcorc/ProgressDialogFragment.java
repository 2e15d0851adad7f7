/*
 * Wraps a ProgressDialog in a retained fragment that a running sequence drives from outside: it
 * sets the progress, the maximum and the message, and it enables OK when the work is done. A
 * positive max_progress gives a non-cancelable horizontal bar with OK and Cancel buttons; OK
 * starts disabled, and both buttons report to the SequenceCallback. A max_progress of zero or less
 * gives a spinner with no buttons. progressDialog is assigned only in onCreateDialog, so the other
 * public methods need the dialog to have been created first.
 */
package de.solraria.dtcorc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import de.solraria.main.activity.R;

public class ProgressDialogFragment extends android.support.v4.app.DialogFragment {
    private ProgressDialog      progressDialog;
    private SequenceCallback    listener;
    /**
     * For example, 10 gives a bar counting up to 10, while 0 selects the spinner with no buttons.
     */
    public static ProgressDialogFragment newInstance(String title, String message, int maxProgress) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("max_progress",maxProgress);
        dialog.setArguments(args);
        return dialog;
    }
    public void setListener(SequenceCallback listener) {
        this.listener = listener;
    }
    /**
     * Meaningful only in bar mode, where OK exists and was disabled when the dialog was shown.
     */
    public void enableOkButton() {
        progressDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
    }
    public void updateMessage(final String message) {
        // The update is posted to the UI thread so that a background worker can call this method;
        // view changes must run on that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        setRetainInstance(true);
        Bundle args = getArguments();
        dialog.setTitle(args.getString("title"));
        dialog.setMessage(args.getString("message"));
        setStyle(0, 0);
        dialog.setIcon(R.drawable.menu_driver_printout);
        dialog.setCanceledOnTouchOutside(false);
        int maxProgress = args.getInt("max_progress");
        if(0 < maxProgress) {
            // Only bar mode is made non-cancelable, so Back cannot close it. The spinner can still
            // be closed with Back, but not by touching outside it.
            setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(maxProgress);
            dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.wifi_dlg_btn_ok_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Dialog.BUTTON_POSITIVE == which) {
                        if(null != listener) {
                            // With a listener, OK reports onFinished to the listener; otherwise
                            // the click handler dismisses the dialog itself.
                            listener.onFinished();
                        }
                        else {
                            dialog.dismiss();
                        }
                    }
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(null != listener) {
                        // With a listener, Cancel reports onAborted; otherwise the dialog is
                        // dismissed here.
                        listener.onAborted();
                    }
                    else {
                        dialog.dismiss();
                    }
                }
            });
            // The buttons can only be fetched once the dialog is shown, so OK is disabled here. It
            // stays disabled until enableOkButton is called.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    ProgressDialog dialog = (ProgressDialog)dlg;
                    Button button = dialog.getButton(ProgressDialog.BUTTON_POSITIVE);
                    if (null != button)  {
                        button.setEnabled(false);
                    }
                }
            });
        }
        progressDialog = dialog;
        return progressDialog;
    }
    public void setProgress(int iProgress) {
        progressDialog.setProgress(iProgress);
    }
    public void setMax(int maxProgress) {
        // Values of zero or less are ignored, so the maximum stays above zero.
        if (0 < maxProgress) {
            progressDialog.setMax(maxProgress);
        }
    }
    public void incrementProgress(int incrVal) {
        // Does nothing in spinner mode, where the maximum is 0, and for non-positive steps. For
        // example, incrVal -2 leaves the progress unchanged.
        if (0 < progressDialog.getMax() && 0 < incrVal) {
            progressDialog.incrementProgressBy(incrVal);
        }
    }
    @Override
    public void onDestroyView() {
        if (null != getDialog() && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    /**
     * Needs bar mode and a dialog that has been shown, because only then does the Cancel button
     * exist.
     */
    public void setCancelEnabled(boolean isEnabled) {
        if (true == isEnabled) {
            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
        }
        else {
            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
        }
    }
}
