/*
 * Shows a progress dialog with an animated spinner, a title and a message, and hides the title
 * when it is empty. onCreateDialog builds the window and stores the two text views in fields.
 * updateText later changes their text from any thread by posting to the host's UI thread. The
 * fragment is retained across configuration changes.
 */
package de.solraria.DialogFragments;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.main.activity.R;

public class ProgressDialog2 extends DialogFragment
{
  /**
   * Set in onCreateDialog and read by updateText, so updateText must only run after the dialog has
   * been created.
   */
  private TextView headView;
  private TextView messageView;

  public static ProgressDialog2 newInstance(String title, String message, int num)
  {
    ProgressDialog2 fragment = new ProgressDialog2();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    // num is only compared with 1002 in onCreateDialog, where that value turns off closing by an
    // outside touch.
    args.putInt("num", num);
    fragment.setArguments(args);
    return fragment;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
  }

  public void show(FragmentManager manager, String tag)
  {
    try
    {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      ft.commitAllowingStateLoss();
    }
    catch (Exception e) {
    }
  }

  /**
   * runOnUiThread moves the view changes onto the UI thread; the call needs an attached activity,
   * and head must not be null because run calls equals on it.
   */
  public void updateText(final String head, final String message) {
    getActivity().runOnUiThread(new Runnable()
    {
      public void run() {
        // Once hidden, a later non-empty head sets the text but does not make the
        // title visible again.
        if (head.equals(""))
          ProgressDialog2.this.headView.setVisibility(View.GONE);
        else {
          ProgressDialog2.this.headView.setText(head);
        }
        ProgressDialog2.this.messageView.setText(message);
      }
    });
  }

  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog Progressdialog = null;
    int num = getArguments().getInt("num");

    Progressdialog = new Dialog(getActivity());
    Progressdialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    if (num == 1002) {
      Progressdialog.setCanceledOnTouchOutside(false);
    }
    String title;
    String message;
    title = getArguments().getString("title");
    message = getArguments().getString("message");
    Progressdialog.setContentView(R.layout.customprogressdialog);
    this.headView = ((TextView)Progressdialog.findViewById(R.id.progress_head));
    this.messageView = ((TextView)Progressdialog.findViewById(R.id.progress_message));
    this.headView.setText(title);
    this.messageView.setText(message);
    // An empty title hides the head view entirely; for example, newInstance("", "Loading", 0)
    // shows only the spinner and the message.
    if (this.headView.getText().equals("")) {
      this.headView.setVisibility(View.GONE);
    }
    ImageView image = (ImageView)Progressdialog.findViewById(R.id.progressBar);

    image.setBackgroundResource(R.drawable.spinner);

    // The cast holds only while the spinner drawable set just above is an AnimationDrawable, and
    // the frame animation is started before the dialog is shown.
    AnimationDrawable frameAnimation = (AnimationDrawable)image.getBackground();
    frameAnimation.start();

    return Progressdialog;
  }

  public void onDestroyView()
  {
    // Without the null dismiss message, tearing down the dialog on a configuration change would go
    // through onDismiss and remove the retained fragment.
    if ((getDialog() != null) && 
      (getRetainInstance())) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }
}
