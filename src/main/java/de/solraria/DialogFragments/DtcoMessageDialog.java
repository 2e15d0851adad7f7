package de.solraria.DialogFragments;

import android.os.Bundle;
import android.support.v4.app.e;
import android.support.v4.app.k;
import android.support.v4.app.q;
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

/**
 * Message with a single confirm button. What confirm does depends entirely on the type of the
 * host; the dialog never closes itself.
 */
public class DtcoMessageDialog extends e
{
  private String message;

  public static DtcoMessageDialog newInstance(String message)
  {
    DtcoMessageDialog fragment = new DtcoMessageDialog();

    Bundle args = new Bundle();
    args.putString("message", message);
    fragment.g(args);
    return fragment;
  }

  public void a(Bundle savedInstanceState)
  {
    super.a(savedInstanceState);
    d(true);
    a(1, R.style.dialog_custom);
  }

  /**
   * Only IllegalStateException is swallowed here, unlike the other dialogs. Any other failure
   * while showing still reaches the caller.
   */
  public void a(k manager, String tag)
  {
    try
    {
      q ft = manager.a();
      ft.a(this, tag);
      ft.d();
    } catch (IllegalStateException e) {
    }
  }

  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.message = l().getString("message");
    View view = inflater.inflate(R.layout.dialog_message_from_dtco, container, false);

    TextView msgTextView = (TextView)view.findViewById(R.id.msg);
    msgTextView.setText(this.message);

    Button confirmButton = (Button)view.findViewById(R.id.confirm_button);
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      // Each host type has its own closing method, checked top to bottom with the first match
      // winning. A subclass listed after its parent would never be reached. A host of none of
      // these types gets no effect, so a new host needs its own branch. For the hosts with a flag,
      // the flag is read at the moment of the tap, not when the dialog was created.
      public void onClick(View v)
      {
        if ((DtcoMessageDialog.this.p() instanceof BeginCountry)) {
          ((BeginCountry)DtcoMessageDialog.this.p()).dismissDialogAndFinish();
        } else if ((DtcoMessageDialog.this.p() instanceof BeginCountry_3_dot_0)) {
          ((BeginCountry_3_dot_0)DtcoMessageDialog.this.p()).dismissDialogAndFinish();
        } else if ((DtcoMessageDialog.this.p() instanceof EndCountry)) {
          ((EndCountry)DtcoMessageDialog.this.p()).closeDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof EndCountry_3_Dot_0)) {
          ((EndCountry_3_Dot_0)DtcoMessageDialog.this.p()).closeDialogAndFinish();
        } else if ((DtcoMessageDialog.this.p() instanceof EntryVehicle)) {
          ((EntryVehicle)DtcoMessageDialog.this.p()).onStoreRequested();
        } else if ((DtcoMessageDialog.this.p() instanceof EntryVehicle_3_Dot_0)) {
          ((EntryVehicle_3_Dot_0)DtcoMessageDialog.this.p()).stopDialog2();
        } else if ((DtcoMessageDialog.this.p() instanceof EjectCard)) {
          ((EjectCard)DtcoMessageDialog.this.p()).dismissMessageDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof EjectCard_3_Dot_0)) {
          ((EjectCard_3_Dot_0)DtcoMessageDialog.this.p()).dismissDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof EntryDriver)) {
          ((EntryDriver)DtcoMessageDialog.this.p()).dismissDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof EntryDriver_3_Dot_0)) {
          ((EntryDriver_3_Dot_0)DtcoMessageDialog.this.p()).dismissDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof EntryDriverActivity)) {
          ((EntryDriverActivity)DtcoMessageDialog.this.p()).dismissDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof EntryDriverActivity3_Dot_0)) {
          ((EntryDriverActivity3_Dot_0)DtcoMessageDialog.this.p()).dismissDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof OfflineActivity)) {
          // With confirmPending set, the host restarts instead of just closing the dialog.
          if (!((OfflineActivity)DtcoMessageDialog.this.p()).confirmPending)
            ((OfflineActivity)DtcoMessageDialog.this.p()).dismissDialog();
          else
            ((OfflineActivity)DtcoMessageDialog.this.p()).dismissAndRestart();
        }
        else if ((DtcoMessageDialog.this.p() instanceof OfflineActivity_3_Dot_0)) {
          // With sendPending set, the host finishes and opens the entry screen instead of just
          // closing the dialog.
          if (!((OfflineActivity_3_Dot_0)DtcoMessageDialog.this.p()).sendPending)
            ((OfflineActivity_3_Dot_0)DtcoMessageDialog.this.p()).dismissDialog();
          else
            ((OfflineActivity_3_Dot_0)DtcoMessageDialog.this.p()).finishAndOpenEntry();
        }
        else if ((DtcoMessageDialog.this.p() instanceof PrintDriver)) {
          ((PrintDriver)DtcoMessageDialog.this.p()).closeResponseDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof PrintDriver_3_Dot_0)) {
          ((PrintDriver_3_Dot_0)DtcoMessageDialog.this.p()).dismissResponseDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof PrintVehicle)) {
          ((PrintVehicle)DtcoMessageDialog.this.p()).dismissResponseDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof PrintVehicle_3_Dot_0)) {
          ((PrintVehicle_3_Dot_0)DtcoMessageDialog.this.p()).dismissResponseDialog();
        } else if ((DtcoMessageDialog.this.p() instanceof ChangeActivity)) {
          // With sentFlag set, the host returns to entry instead of only closing the response
          // dialog.
          if (!((ChangeActivity)DtcoMessageDialog.this.p()).sentFlag)
            ((ChangeActivity)DtcoMessageDialog.this.p()).dismissResponseDialog();
          else
            ((ChangeActivity)DtcoMessageDialog.this.p()).returnToEntry();
        }
        else if ((DtcoMessageDialog.this.p() instanceof ChangeActivity_3_Dot_0)) {
          // With awaitingSave set, the host finishes after the save instead of only closing the
          // response dialog.
          if (!((ChangeActivity_3_Dot_0)DtcoMessageDialog.this.p()).awaitingSave)
            ((ChangeActivity_3_Dot_0)DtcoMessageDialog.this.p()).dismissResponseDialog();
          else
            ((ChangeActivity_3_Dot_0)DtcoMessageDialog.this.p()).finishAfterSave();
        }
        else if ((DtcoMessageDialog.this.p() instanceof BeginCountry_3_dot_0))
          ((BeginCountry_3_dot_0)DtcoMessageDialog.this.p()).dismissDialogAndFinish();
      }
    });
    return view;
  }

  public void j()
  {
    if ((e() != null) && 
      (w())) {
      e().setDismissMessage(null);
    }

    super.j();
  }
}
