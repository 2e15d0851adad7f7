package de.solraria.DialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.e;
import android.support.v4.app.k;
import android.support.v4.app.q;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.warnings_3_Dot_0.Warnings_3_Dot_0;
import de.solraria.main.activity.R;
import de.solraria.warnings.Warnings;

/**
 * Confirmation before acknowledging warnings. Only a Warnings or Warnings_3_Dot_0 host receives
 * the answer.
 */
public class AckWarningsDialog extends e
{
  /**
   * A type of 1 selects the "acknowledge all" title; any other value selects the single-warning
   * title.
   */
  public static AckWarningsDialog newInstance(int type)
  {
    AckWarningsDialog fragment = new AckWarningsDialog();

    Bundle args = new Bundle();
    args.putInt("type", type);
    fragment.g(args);
    return fragment;
  }

  @Override
  public void a(Bundle savedInstanceState)
  {
    super.a(savedInstanceState);

    d(true);
  }

  /**
   * Any exception while showing is discarded, so the caller gets no sign that the dialog did not
   * appear.
   */
  @Override
  public void a(k manager, String tag)
  {
    try
    {
      q ft = manager.a();
      ft.a(this, tag);
      ft.d();
    } catch (Exception e) {
    }
  }

  @Override
  public Dialog c(Bundle savedInstanceState)
  {
    TextView head;
    TextView message;
    int type = l().getInt("type");

    Dialog dialog = new Dialog(p(), R.style.licence_theme_no_border);
    // Window feature 1 is no title.
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.ack_warnings_dialog);
    dialog.setCanceledOnTouchOutside(false);
    // Neither an outside touch nor cancelling closes it. The buttons do not dismiss it either, so
    // the host's callback has to.
    dialog.setCancelable(false);

    head = (TextView)dialog.findViewById(R.id.warning_title);
    message = (TextView)dialog.findViewById(R.id.warning_message);

    head.setPadding(10, 0, 0, 0);

    if (type == 1)
      head.setText(a(R.string.acknowledgeall_title));
    else {
      head.setText(a(R.string.acknowledge_title));
    }

    message.setPadding(10, 0, 0, 0);
    message.setText(a(R.string.ack_confirm));

    Button okack = (Button)dialog.findViewById(R.id.ok_ack);
    okack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // With a host of any other type, both buttons do nothing.
        if ((AckWarningsDialog.this.p() instanceof Warnings)) {
          ((Warnings)AckWarningsDialog.this.p()).onAcknowledgeConfirmed();
        }
        else if ((AckWarningsDialog.this.p() instanceof Warnings_3_Dot_0)) {
          ((Warnings_3_Dot_0)AckWarningsDialog.this.p()).onAcknowledgeConfirmed();
        }
      }
    });
    Button cancelack = (Button)dialog.findViewById(R.id.cancel_ack);
    cancelack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if ((AckWarningsDialog.this.p() instanceof Warnings))
          ((Warnings)AckWarningsDialog.this.p()).onAcknowledgeCancelled();
        else if ((AckWarningsDialog.this.p() instanceof Warnings_3_Dot_0))
          ((Warnings_3_Dot_0)AckWarningsDialog.this.p()).onAcknowledgeCancelled();
      }
    });
    return dialog;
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
