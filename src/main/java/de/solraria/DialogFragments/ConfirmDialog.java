/*
 * Shows a two-button confirmation whose title and message come from the arguments, and routes each
 * button to one of two host activities. The fragment itself is the click listener for both
 * buttons; onClick tells them apart by view id and tells the hosts apart by class. Showing uses a
 * commit that tolerates state loss, and the instance is marked retained once started.
 */
package de.solraria.DialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.settings.ApplicationSettingsFront;

public class ConfirmDialog extends DialogFragment implements OnClickListener
{
  /**
   * Both strings travel in the arguments bundle, so a re-created fragment still has them; a null
   * value ends up as empty text in its TextView.
   */
  public static ConfirmDialog newInstance(String title, String message)
  {
    ConfirmDialog fragment = new ConfirmDialog();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    fragment.setArguments(args);
    return fragment;
  }

  public void show(FragmentManager manager, String tag)
  {
    try
    {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      ft.commitAllowingStateLoss();
    } catch (Exception e) {
    }
  }

  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = getArguments().getString("title");
    String message = getArguments().getString("message");

    Dialog dialog = new Dialog(getActivity());

    // The no-title feature has to be requested before setContentView, or the window throws.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // Back still cancels this dialog, because only outside touches are turned off here.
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

  public void onStart() {
    super.onStart();
    // Retention is switched on in onStart, so it applies from the first start rather than from
    // creation.
    setRetainInstance(true);
  }

  public void onDestroyView()
  {
    // Without the null dismiss message, the retained fragment would be removed through onDismiss
    // when its dialog is torn down on a configuration change.
    if ((getDialog() != null) && 
      (getRetainInstance())) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }

  public void onClick(View v)
  {
    // Neither button dismisses the dialog here; each host method decides what follows, and a host
    // of any other class leaves the tap without effect.
    if (v.getId() == R.id.ok) {
      if ((getActivity() instanceof Home))
        ((Home)getActivity()).onReplaceConfirmed();
      else if ((getActivity() instanceof ApplicationSettingsFront))
        ((ApplicationSettingsFront)getActivity()).openLocationSettings();
    }
    else if (v.getId() == R.id.cancel) {
      if ((getActivity() instanceof Home))
        ((Home)getActivity()).onReplaceCancelled();
      else if ((getActivity() instanceof ApplicationSettingsFront))
        ((ApplicationSettingsFront)getActivity()).dismissGpsDialog();
    }
  }
}
