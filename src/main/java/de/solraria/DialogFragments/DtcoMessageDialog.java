/*
 * Shows a message with a single confirm button, and on confirm calls back into whichever of a long
 * list of host screens it is attached to. The host is found by testing getActivity() against each
 * screen class in turn, and the first match decides the call. For four hosts, a public flag read
 * from the host chooses between two calls. The content is built in onCreateView, so the dialog
 * window comes from DialogFragment and the style set in onCreate. The fragment is retained, and
 * onDestroyView keeps the retained dialog from being closed during a configuration change.
 */
package de.solraria.DialogFragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.BeginCountry_3_dot_0;
import de.solraria.DTCO_3_DOT_0.ChangeActivity_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EjectCard_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EndCountry_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EntryDriverActivity3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EntryDriver_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EntryVehicle_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.OfflineActivity_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.PrintDriver_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.PrintVehicle_3_Dot_0;
import de.solraria.hmi.BeginCountry;
import de.solraria.hmi.ChangeActivity;
import de.solraria.hmi.EjectCard;
import de.solraria.hmi.EndCountry;
import de.solraria.hmi.EntryDriver;
import de.solraria.hmi.EntryDriverActivity;
import de.solraria.hmi.EntryVehicle;
import de.solraria.hmi.OfflineActivity;
import de.solraria.hmi.PrintDriver;
import de.solraria.hmi.PrintVehicle;
import de.solraria.main.activity.R;

public class DtcoMessageDialog extends DialogFragment
{
  /**
   * Filled from the arguments each time the view is built, so it always holds the text currently
   * shown.
   */
  private String message;

  public static DtcoMessageDialog newInstance(String message)
  {
    DtcoMessageDialog fragment = new DtcoMessageDialog();

    Bundle args = new Bundle();
    args.putString("message", message);
    fragment.setArguments(args);
    return fragment;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    // The style has to be set here in onCreate, before DialogFragment creates the dialog, for it
    // to take effect.
    setStyle(1, R.style.dialog_custom);
  }

  public void show(FragmentManager manager, String tag)
  {
    try
    {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      // Only IllegalStateException is caught here, so any other failure from the transaction still
      // propagates to the caller.
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Reading the message from the arguments on every view creation brings the text back when a
    // retained instance rebuilds its view.
    this.message = getArguments().getString("message");
    View view = inflater.inflate(R.layout.dialog_message_from_dtco, container, false);

    TextView msgTextView = (TextView)view.findViewById(R.id.msg);
    msgTextView.setText(this.message);

    Button confirmButton = (Button)view.findViewById(R.id.confirm_button);
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The chain is ordered: a host gets only the first matching branch, and a host matching no
        // class leaves the tap with no effect. No branch dismisses this fragment directly.
        if ((DtcoMessageDialog.this.getActivity() instanceof BeginCountry)) {
          ((BeginCountry)DtcoMessageDialog.this.getActivity()).dismissDialogAndFinish();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof BeginCountry_3_dot_0)) {
          ((BeginCountry_3_dot_0)DtcoMessageDialog.this.getActivity()).dismissDialogAndExit();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EndCountry)) {
          ((EndCountry)DtcoMessageDialog.this.getActivity()).closeDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EndCountry_3_Dot_0)) {
          ((EndCountry_3_Dot_0)DtcoMessageDialog.this.getActivity()).closeDialogAndFinish();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EntryVehicle)) {
          ((EntryVehicle)DtcoMessageDialog.this.getActivity()).onStoreRequested();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EntryVehicle_3_Dot_0)) {
          ((EntryVehicle_3_Dot_0)DtcoMessageDialog.this.getActivity()).stopDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EjectCard)) {
          ((EjectCard)DtcoMessageDialog.this.getActivity()).dismissMessageDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EjectCard_3_Dot_0)) {
          ((EjectCard_3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EntryDriver)) {
          ((EntryDriver)DtcoMessageDialog.this.getActivity()).dismissDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EntryDriver_3_Dot_0)) {
          ((EntryDriver_3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EntryDriverActivity)) {
          ((EntryDriverActivity)DtcoMessageDialog.this.getActivity()).dismissDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof EntryDriverActivity3_Dot_0)) {
          ((EntryDriverActivity3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof OfflineActivity)) {
          // The host's confirmPending picks the call: while it is false only dismissDialog runs,
          // and while it is true dismissAndRestart runs instead.
          if (!((OfflineActivity)DtcoMessageDialog.this.getActivity()).confirmPending)
            ((OfflineActivity)DtcoMessageDialog.this.getActivity()).dismissDialog();
          else
            ((OfflineActivity)DtcoMessageDialog.this.getActivity()).dismissAndRestart();
        }
        else if ((DtcoMessageDialog.this.getActivity() instanceof OfflineActivity_3_Dot_0)) {
          // Same pattern with sendPending: false calls dismissDialog, and true calls
          // finishAndOpenEntry.
          if (!((OfflineActivity_3_Dot_0)DtcoMessageDialog.this.getActivity()).sendPending)
            ((OfflineActivity_3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissDialog();
          else
            ((OfflineActivity_3_Dot_0)DtcoMessageDialog.this.getActivity()).finishAndOpenEntry();
        }
        else if ((DtcoMessageDialog.this.getActivity() instanceof PrintDriver)) {
          ((PrintDriver)DtcoMessageDialog.this.getActivity()).closeResponseDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof PrintDriver_3_Dot_0)) {
          ((PrintDriver_3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissResponseDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof PrintVehicle)) {
          ((PrintVehicle)DtcoMessageDialog.this.getActivity()).dismissResponseDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof PrintVehicle_3_Dot_0)) {
          ((PrintVehicle_3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissResponseDialog();
        } else if ((DtcoMessageDialog.this.getActivity() instanceof ChangeActivity)) {
          // Same pattern with sentFlag: false calls dismissResponseDialog, and true calls
          // returnToEntry.
          if (!((ChangeActivity)DtcoMessageDialog.this.getActivity()).sentFlag)
            ((ChangeActivity)DtcoMessageDialog.this.getActivity()).dismissResponseDialog();
          else
            ((ChangeActivity)DtcoMessageDialog.this.getActivity()).returnToEntry();
        }
        else if ((DtcoMessageDialog.this.getActivity() instanceof ChangeActivity_3_Dot_0)) {
          // Same pattern with awaitingSave: false calls dismissResponseDialog, and true calls
          // finishSaving.
          if (!((ChangeActivity_3_Dot_0)DtcoMessageDialog.this.getActivity()).awaitingSave)
            ((ChangeActivity_3_Dot_0)DtcoMessageDialog.this.getActivity()).dismissResponseDialog();
          else
            ((ChangeActivity_3_Dot_0)DtcoMessageDialog.this.getActivity()).finishSaving();
        }
        else if ((DtcoMessageDialog.this.getActivity() instanceof BeginCountry_3_dot_0))
          ((BeginCountry_3_dot_0)DtcoMessageDialog.this.getActivity()).dismissDialogAndExit();
      }
    });
    return view;
  }

  public void onDestroyView()
  {
    // Clearing the dismiss message keeps the teardown of a retained dialog from reaching onDismiss
    // and removing the fragment.
    if ((getDialog() != null) && 
      (getRetainInstance())) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }
}
