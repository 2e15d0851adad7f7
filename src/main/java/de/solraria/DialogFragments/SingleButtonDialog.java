/*
 * Shows a message with one button that dismisses the dialog, and also finishes the host when the
 * host is a Calendar_Main. newInstance keeps the newest fragment in a static field and puts the
 * message in the arguments. onCreateView builds the content inside the dialog that DialogFragment
 * supplies. The fragment is marked retained once started.
 */
package de.solraria.DialogFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.calendar.download.Calendar_Main;
import de.solraria.main.activity.R;

/**
 * One-button alert. A tap acts on the tapped dialog and its current host.
 */
public class SingleButtonDialog extends DialogFragment implements OnClickListener 
{
	private Button okButton;
	/**
	 * Replaced on every newInstance call, so it refers only to the most recently created dialog.
	 */
	private static SingleButtonDialog instance;

	public static SingleButtonDialog newInstance(String message,Activity act) 
	{
		instance = new SingleButtonDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		instance.setArguments(args);
		return instance;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// getDialog() already exists when onCreateView runs for a shown dialog, and the title
		// feature is requested before the returned view becomes its content.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		View view = inflater.inflate(R.layout.alert_view_one_button, container,false);

		LinearLayout l1 = (LinearLayout)view.findViewById(R.id.Parent_alert_replace);
		// The minimum width is given in pixels, so the width it enforces on screen varies with
		// display density.
		l1.setMinimumWidth(1000);

		TextView message = (TextView)view.findViewById(R.id.alert_message);
		okButton = (Button)view.findViewById(R.id.alert_button_yes);

		message.setText(getArguments().getString("message"));
		okButton.setOnClickListener(this);

		return view;
	}

	public void onStart() 
	{
		super.onStart();
		setRetainInstance(true);
	}

	public void onDestroyView() 
	{
		if ((getDialog() != null) && getRetainInstance()) 
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) 
	{
		// Compares against the okButton field, which onCreateView set for this instance.
		if(view.equals(okButton))
		{
			Activity host = getActivity();
			if(host instanceof Calendar_Main)
			{
				host.finish();
			}
			dismiss();
		}
	}
}
