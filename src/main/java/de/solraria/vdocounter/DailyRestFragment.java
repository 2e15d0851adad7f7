/*
 * Shows three daily tachograph counters and opens an info dialog for whichever column is tapped.
 * The host pushes new values through setCounterData() after the view exists. The texts shown are
 * saved to and restored from the instance-state Bundle under fixed keys, so a recreated fragment
 * shows the last values until new data arrives.
 */
package de.solraria.vdocounter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.main.activity.R;
import de.solraria.util.codec.TachoRecord;

/**
 * Tab with the daily driving and daily rest counters. The column clicks cast getActivity() to VdoCounter.
 */
public class DailyRestFragment extends android.support.v4.app.Fragment implements View.OnClickListener{
	
	private TextView nextDailyRestView;
	private TextView dailyDrivingView;
	private TextView dailyRestView;
	/**
	 * Clickable columns; onClick tells them apart by view id, col1 to col3 in this layout.
	 */
	private LinearLayout column1Layout,column2Layout,column3Layout;

	/**
	 * Stores the given text under the "msg" argument key through setArguments(), which keeps it
	 * across fragment recreation.
	 */
	public static DailyRestFragment newInstance(String msg) {
		DailyRestFragment f = new DailyRestFragment();
		Bundle b = new Bundle();
		b.putString("msg", msg);
		f.setArguments(b);
		return f;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(
				R.layout.vdo_tab_2, container,
				false);
		column1Layout = (LinearLayout) view.findViewById(R.id.col1);
		column2Layout = (LinearLayout) view.findViewById(R.id.col2);
		column3Layout = (LinearLayout) view.findViewById(R.id.col3);
		
		column1Layout.setOnClickListener(this);
		column2Layout.setOnClickListener(this);
		column3Layout.setOnClickListener(this);
		nextDailyRestView = (TextView) view.findViewById(R.id.remainingTimeTillNextDailyRestPeriod);
		dailyDrivingView = (TextView) view.findViewById(R.id.remainingCurrentDailyDrivingTime);
		dailyRestView = (TextView) view.findViewById(R.id.reducedrests);
		
		// The keys must match onSaveInstanceState(). The dailyRestView text is restored from
		// "durationOfNextDailyRestPeriod".
		if (savedInstanceState != null) {

			nextDailyRestView.setText(savedInstanceState.getString("remainingTimeTillNextDailyRestPeriod"));
			dailyDrivingView.setText(savedInstanceState.getString("remainingCurrentDailyDrivingTime"));
			dailyRestView.setText(savedInstanceState.getString("durationOfNextDailyRestPeriod"));

		}

		return view;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Writes the three counter strings straight into the views, so it may only be called after
	 * onCreateView() has looked them up; before that the view fields are still null.
	 */
	public void setCounterData(TachoRecord data) {
		nextDailyRestView.setText(data.getCounters().getRemainingTimeTillNextDailyRestPeriod());
		dailyDrivingView.setText(data.getCounters().getRemainingCurrentDailyDrivingTime());
		
		dailyRestView.setText(data.getCounters().getDurationOfNextDailyRestPeriod());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Concatenating with an empty string turns each CharSequence into a String for the Bundle;
		// these keys are the ones onCreateView() reads back.
		outState.putString("remainingTimeTillNextDailyRestPeriod", ""+nextDailyRestView.getText());
		outState.putString("remainingCurrentDailyDrivingTime", ""+dailyDrivingView.getText());
		outState.putString("durationOfNextDailyRestPeriod", ""+dailyRestView.getText());		

	}

	@Override
	public void onClick(View v) {
		 
		 // Each column passes the value its view shows right now, a title string and an icon id to
		 // the host's info dialog.
		 switch (v.getId()){
		 case R.id.col1:
			((VdoCounter) getActivity()).showInfoDialog(nextDailyRestView.getText().toString(),getString(R.string.remainingtimetillnextdailyrestperiod),R.drawable.remainingtimetillnextdailyrestperiod);
			break;
		case R.id.col2:
			((VdoCounter) getActivity()).showInfoDialog(dailyDrivingView.getText().toString(),getString(R.string.remainingcurrentdailydrivingtime),R.drawable.remainingcurrentdailydrivingtime);	
			break;
		case R.id.col3:
			((VdoCounter) getActivity()).showInfoDialog(dailyRestView.getText().toString(),getString(R.string.durationofnextdailyrestperiod),R.drawable.twentyfour_rest);	
			break;
		
}
	}
	
	
}
