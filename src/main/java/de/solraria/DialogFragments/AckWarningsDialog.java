/*
 * Shows a modal confirmation before warnings are acknowledged. Its title depends on an int type
 * argument, and its two buttons call back into whichever of two warning screens hosts it.
 * newInstance stores the type in the arguments bundle, and onCreateDialog reads it back to build
 * the dialog. The button handlers test the class of getActivity() to decide which host method
 * runs. The fragment is retained across configuration changes, and onDestroyView keeps that
 * retained dialog from being closed when its view is torn down.
 */
package de.solraria.DialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.warnings_3_Dot_0.Warnings_3_Dot_0;
import de.solraria.main.activity.R;
import de.solraria.warnings.Warnings;

public class AckWarningsDialog extends DialogFragment
{
  /**
   * The type goes into the arguments bundle rather than a field, so it survives the fragment being
   * re-created by the system; 1 selects the acknowledge-all title, and any other value selects the
   * single-acknowledge title.
   */
  public static AckWarningsDialog newInstance(int type)
  {
    AckWarningsDialog fragment = new AckWarningsDialog();

    Bundle args = new Bundle();
    args.putInt("type", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
  }

  @Override
  public void show(FragmentManager manager, String tag)
  {
    try
    {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      // Committing with state loss allowed lets the dialog be added even after the host has saved
      // its instance state; any exception from the transaction is dropped, and the dialog is then
      // simply not shown.
      ft.commitAllowingStateLoss();
    } catch (Exception e) {
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    TextView head;
    TextView message;
    int type = getArguments().getInt("type");

    Dialog dialog = new Dialog(getActivity(), R.style.licence_theme_no_border);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.ack_warnings_dialog);
    dialog.setCanceledOnTouchOutside(false);
    // Neither back nor an outside touch closes the dialog, so it leaves only through the two
    // buttons and whatever the host does in response.
    dialog.setCancelable(false);

    head = (TextView)dialog.findViewById(R.id.warning_title);
    message = (TextView)dialog.findViewById(R.id.warning_message);

    head.setPadding(10, 0, 0, 0);

    if (type == 1)
      head.setText(getString(R.string.acknowledgeall_title));
    else {
      head.setText(getString(R.string.acknowledge_title));
    }

    message.setPadding(10, 0, 0, 0);
    message.setText(getString(R.string.ack_confirm));

    Button okack = (Button)dialog.findViewById(R.id.ok_ack);
    okack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Neither branch dismisses this fragment itself, and with a host of any other class the
        // tap has no effect.
        if ((AckWarningsDialog.this.getActivity() instanceof Warnings)) {
          ((Warnings)AckWarningsDialog.this.getActivity()).closeWarnings();
        }
        else if ((AckWarningsDialog.this.getActivity() instanceof Warnings_3_Dot_0)) {
          ((Warnings_3_Dot_0)AckWarningsDialog.this.getActivity()).requestStatus();
        }
      }
    });
    Button cancelack = (Button)dialog.findViewById(R.id.cancel_ack);
    cancelack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if ((AckWarningsDialog.this.getActivity() instanceof Warnings))
          ((Warnings)AckWarningsDialog.this.getActivity()).dismissDialog();
        else if ((AckWarningsDialog.this.getActivity() instanceof Warnings_3_Dot_0))
          ((Warnings_3_Dot_0)AckWarningsDialog.this.getActivity()).dismissAckDialog();
      }
    });
    return dialog;
  }

  public void onDestroyView()
  {
    // Clearing the dismiss message keeps the dialog's teardown during a configuration change from
    // reaching onDismiss, which would otherwise remove the retained fragment.
    if ((getDialog() != null) && 
      (getRetainInstance())) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }
}
