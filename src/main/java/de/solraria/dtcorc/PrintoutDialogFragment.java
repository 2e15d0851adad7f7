/*
 * Lets the user tick two printout options for one sequence type and writes each tick straight to
 * PrintoutPreferences. It reports OK or Cancel to the hosting activity, which must implement
 * PrintoutListener. The sequence type reaches onCreateDialog as an enum ordinal in the arguments.
 * selections holds the values from when the dialog first opened, loaded once from the stored
 * preferences, and Cancel writes them back to undo this session's ticks. The fragment is retained,
 * so selections and selectionsLoaded survive recreation of the activity.
 */
package de.solraria.dtcorc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.solraria.main.activity.R;

public class PrintoutDialogFragment extends android.support.v4.app.DialogFragment {

    public interface PrintoutListener {
        void onConfirm();
        void onCancel();
    }
    private PrintoutListener listener;
    /**
     * Index 0 is the UTC-time option and index 1 the current-day option, matching the item
     * positions in the multi-choice list; both start as true.
     */
    private boolean[] selections;
    private PrintoutSequence2.SequenceId sequenceType;
    /**
     * Ensures the opening values are loaded only once, so a recreated dialog does not replace them
     * with ticks already written during this session.
     */
    private boolean selectionsLoaded;

    public static PrintoutDialogFragment newInstance(String title, PrintoutSequence2.SequenceId iSeqType) {
        PrintoutDialogFragment dialog = new PrintoutDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        // The enum is stored as its ordinal and mapped back with values() in onCreateDialog.
        args.putInt("seq_type", iSeqType.ordinal());
        dialog.setArguments(args);
        return dialog;
    }

    public PrintoutDialogFragment() {
        listener        = null;
        selections      = new boolean[]{true,true};
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the activity implements PrintoutListener.
        listener = (PrintoutListener)activity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        setRetainInstance(true);
        setCancelable(false);
        int iSeqId = args.getInt("seq_type");
        sequenceType = PrintoutSequence2.SequenceId.values()[iSeqId];
        final PrintoutPreferences preferences = PrintoutPreferences.getInstance(getActivity());
        // When nothing is stored for this type, the true/true defaults from the constructor stay.
        if (!selectionsLoaded && true == preferences.hasStoredSetting(sequenceType) ) {
            selections[0] = preferences.isUtcTime(sequenceType);
            selections[1] = preferences.isCurrentDay(sequenceType);
        }
        selectionsLoaded = true;
        // The dialog writes ticks into this copy, so selections keeps the opening values for
        // Cancel to restore. A recreated dialog shows the ticks already saved.
        boolean[] selcpy = preferences.hasStoredSetting(sequenceType)
                ? new boolean[]{preferences.isUtcTime(sequenceType), preferences.isCurrentDay(sequenceType)}
                : new boolean[]{selections[0],selections[1]};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title")).setMultiChoiceItems(R.array.printout_dlg_parameters_list, selcpy, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected, boolean isChecked) {
                // Only positions 0 and 1 are handled; any other position changes nothing.
                switch(selected) {
                    case 0:
                        preferences.setUtcTime(sequenceType,isChecked);
                        break;
                    case 1:
                        preferences.setCurrentDay(sequenceType, isChecked);
                        break;
                }
            }
        })
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (null != listener) {
                    listener.onConfirm();
                }
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Dialog.BUTTON_NEGATIVE == which) {
                    // Overwrites every tick made since the dialog opened. When nothing had been
                    // stored before, this writes the true defaults, so a setting exists
                    // afterwards.
                    PrintoutPreferences.getInstance(getActivity()).setUtcTime(sequenceType, selections[0]);
                    PrintoutPreferences.getInstance(getActivity()).setCurrentDay(sequenceType,selections[1]);
                    if (null != listener) {
                        listener.onCancel();
                    }
                }
            }
        });
        return builder.create();
    }
    @Override
    public void onDestroyView() {
        if (null != getDialog() && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
