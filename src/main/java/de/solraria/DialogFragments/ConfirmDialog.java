package de.solraria.DialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.e;
import android.support.v4.app.k;
import android.support.v4.app.q;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.settings.ApplicationSettingsFront;

/**
 * Two-button replace confirmation. Only a Home or ApplicationSettingsFront host gets the answer;
 * other hosts get nothing.
 */
public class ConfirmDialog extends e implements OnClickListener
{
  public static ConfirmDialog newInstance(String title, String message)
  {
    ConfirmDialog fragment = new ConfirmDialog();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    fragment.g(args);
    return fragment;
  }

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

  public Dialog c(Bundle savedInstanceState)
  {
    String title = l().getString("title");
    String message = l().getString("message");

    Dialog dialog = new Dialog(p());

    // Feature 1 (no title) has to be requested before setContentView, or the window throws.
    dialog.getWindow().requestFeature(1);

    // Only outside touches are blocked here.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setContentView(R.layout.alert_replace);
    TextView head = (TextView)dialog.findViewById(R.id.value);
    TextView messageView = (TextView)dialog.findViewById(R.id.desc);
    Button ok = (Button)dialog.findViewById(R.id.ok);
    Button cancel = (Button)dialog.findViewById(R.id.cancel);

    head.setText(title);
    messageView.setText(message);
    ok.setOnClickListener(this);
    cancel.setOnClickListener(this);
    return dialog;
  }

  public void h() {
    super.h();
    d(true);
  }

  public void j()
  {
    if ((e() != null) && 
      (w())) {
      e().setDismissMessage(null);
    }

    super.j();
  }

  /**
   * Neither button dismisses the dialog itself; the host's confirmed or cancelled method has to do
   * it.
   */
  public void onClick(View v)
  {
    if (v.getId() == R.id.ok) {
      if ((p() instanceof Home))
        ((Home)p()).onReplaceConfirmed();
      else if ((p() instanceof ApplicationSettingsFront))
        ((ApplicationSettingsFront)p()).onReplaceConfirmed();
    }
    else if (v.getId() == R.id.cancel) {
      if ((p() instanceof Home))
        ((Home)p()).onReplaceCancelled();
      else if ((p() instanceof ApplicationSettingsFront))
        ((ApplicationSettingsFront)p()).onReplaceCancelled();
    }
  }
}
