/*
 * Screen with three printout tiles that lets the user pick a printout sequence and run it over the
 * GatewayConnection. A long click selects the tile's sequence and opens a PrintoutDialogFragment.
 * Confirming starts the sequence, cancelling restores the tile's look, and onNormalClick starts it
 * with no dialog. The selected sequenceId is shared state, so selectSequence must run before
 * getSequenceTitle, showSequenceDialog, startSequence or highlightCurrentSequence read it.
 * Sequence definitions come from a StateModelReader built during onCreate, and when the runner
 * reports onFinished the gateway queue is cleared and the activity closes with RESULT_OK.
 */
package de.solraria.dtcorc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;

public class SequenceManager extends FragmentActivity implements ServiceConnection, SequenceCallback, GatewayConnection.ConnectionStatusListener, PrintoutDialogFragment.PrintoutListener
{
	/**
	 * Set only by onServiceConnected; onStop unbinds only while it is true.
	 */
	private boolean serviceBound = false;
	
	private LinearLayout driverDayLayout;
	private LinearLayout driverActivitiesLayout;
	private LinearLayout vehicleDiagramLayout;
	
	/**
	 * Runner for the sequence in progress, replaced on each startSequence call.
	 */
	private PrintoutSequence2 sequenceRunner;
	
	/**
	 * Last sequence chosen by selectSequence; null until a tile has been clicked.
	 */
	private PrintoutSequence2.SequenceId sequenceId;
	/**
	 * Sequence definitions read from resources in setupViews and handed to every runner this
	 * screen starts.
	 */
	private SequenceCollection sequences;
	

	//Start a sequence with identifier and handlers.
	private void startSequence(PrintoutSequence2.SequenceId sequenceId, GatewayConnection gateway) 
	{
		// All three printout ids share one runner type, DriverPrintSequence, which gets the
		// gateway plus this activity twice as its listener arguments.
		switch (sequenceId) 
		{
			case eSequenceID_DriverActivitiesPrintout:
			case eSequenceID_Driver24HPrintout:
			case eSequenceID_VehicleDiagramPrintout:
				sequenceRunner = new DriverPrintSequence(gateway, this, this);
				break;
			default:
				break;
		}
		
		// The runner is handed the full collection together with the id to run.
		sequenceRunner.startSequence(sequences, sequenceId);
	}
	
	
	//Handle match between user interaction and type of sequence to process.
	private void selectSequence(View button)
	{
		// Maps the clicked tile's view id to a sequence, and any other view falls back to the
		// driver day printout. The day and vehicle tiles also darken their title text, which
		// highlightCurrentSequence turns white again.
		switch(button.getId())
		{
			case R.id.driver_activities_printout_layout:
				sequenceId = PrintoutSequence2.SequenceId.eSequenceID_DriverActivitiesPrintout;
				break;
			case R.id.vehicle_diagram_printout_layout:
				sequenceId = PrintoutSequence2.SequenceId.eSequenceID_VehicleDiagramPrintout;				
				TextView title3 = (TextView) button.findViewById(R.id.textView3);
				title3.setTextColor(getResources().getColor(R.color.VDO_Black1));
				break;
			case R.id.driver_day_printout_layout:				
				sequenceId = PrintoutSequence2.SequenceId.eSequenceID_Driver24HPrintout;
				TextView title1 = (TextView) button.findViewById(R.id.textView1);
				title1.setTextColor(getResources().getColor(R.color.VDO_Black1));
				break;
				
			default:
				sequenceId = PrintoutSequence2.SequenceId.eSequenceID_Driver24HPrintout;
				break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		serviceBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		
	}

	@Override
	public void onStatusChanged(final GatewayConnection.ConnectionStatus status) 
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Releases the shared gateway instance each time the screen becomes visible.
		GatewayConnection.getInstance(this).release();		
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		if(serviceBound)
		{
			unbindService(this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		DtcoUtils.applySystemLanguage(this);
		
		setContentView(R.layout.hot_keys);		
		
		driverDayLayout = (LinearLayout)findViewById(R.id.driver_day_printout_layout);
		driverActivitiesLayout = (LinearLayout)findViewById(R.id.driver_activities_printout_layout);
		vehicleDiagramLayout = (LinearLayout)findViewById(R.id.vehicle_diagram_printout_layout);
		
		Button backButton = (Button) findViewById(R.id.button_cancel_print);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				finish();				
			}
		});
		
		
		setupViews();
	}

	private void setupViews()
	{
		// All three tiles route long clicks to onSequenceLongClick, which tells them apart by view
		// id.
		driverDayLayout.setOnLongClickListener(new View.OnLongClickListener()
		{				
			@Override
			public boolean onLongClick(View v)
			{				
				return onSequenceLongClick(v);
			}
		});		
		
		driverActivitiesLayout.setOnLongClickListener(new View.OnLongClickListener()
		{				
			@Override
			public boolean onLongClick(View v)
			{				
				return onSequenceLongClick(v);
			}
		});		
		
		vehicleDiagramLayout.setOnLongClickListener(new View.OnLongClickListener()
		{				
			@Override
			public boolean onLongClick(View v)
			{				
				return onSequenceLongClick(v);
			}
		});		
		
		// Builds the sequence definitions from the app resources.
		sequences = new StateModelReader(getResources());
		sequences.hasItems();
	}

	//Set up title of sequence dialog box
	private String getSequenceTitle()
	{
		int id;
		
		// Returns null for an unknown id, and that null is passed on as the dialog title.
		switch (sequenceId) 
		{
		case eSequenceID_DriverActivitiesPrintout:
			id = R.string.printout_settings_dlg_title_driver_activities;
			break;
			
		case eSequenceID_Driver24HPrintout:
			id = R.string.printout_settings_dlg_title_driver_day;
			break;
		
		case eSequenceID_VehicleDiagramPrintout:
			id = R.string.printout_settings_dlg_title_vehicle_vdiagram;
			break;
			
		default:
			return null;
		}
		
		return getString(id);		
	}
	
	public void showSequenceDialog(String tag) 
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// If a dialog with this tag is already present, it is removed rather than shown a second
		// time. Otherwise the transaction goes on the back stack and show commits it.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
		
		if (prev != null) 
		{
			ft.remove(prev);
		} 
		else 
		{
			ft.addToBackStack(null);
			
			// Title and id both come from sequenceId, so selectSequence must have run first.
			PrintoutDialogFragment confirmation = PrintoutDialogFragment.newInstance(getSequenceTitle(), sequenceId);
			confirmation.show(ft, tag);
		}
	}
	
	//UI interactions
	//Long click to call dialog box.
	public boolean onSequenceLongClick(View v)
	{
		// Marks the tile with the orange background before the dialog opens; onCancel repaints it.
		v.setBackgroundResource(R.color.LCDOrange);
		selectSequence(v);
		showSequenceDialog(getString(R.string.printout_dlg_tag));
		
		// Returning true consumes the long click, so no normal click follows it.
		return true;
	}
	//Click for request process
	public void onNormalClick(View v) 
	{
		v.setBackgroundResource(R.color.LCDOrange);
		selectSequence(v);
		// Direct path with no dialog; here the gateway is fetched with a null context.
		GatewayConnection gateway = GatewayConnection.getInstance(null);
		startSequence(sequenceId, gateway);		
	}
	
	private void highlightCurrentSequence()
	{
		// Restores the idle look of the selected tile: a black background, and a white title for
		// the day and vehicle tiles whose titles selectSequence darkened.
		switch (sequenceId) 
		{
		case eSequenceID_DriverActivitiesPrintout:
			findViewById(R.id.driver_activities_printout_layout).setBackgroundResource(R.color.VDO_Black1);
			break;
			
		case eSequenceID_Driver24HPrintout:
		{
			findViewById(R.id.driver_day_printout_layout).setBackgroundResource(R.color.VDO_Black1);
			TextView title = (TextView) findViewById(R.id.textView1);
			title.setTextColor(Color.WHITE);
			break;
		}
		
		case eSequenceID_VehicleDiagramPrintout:
			findViewById(R.id.vehicle_diagram_printout_layout).setBackgroundResource(R.color.VDO_Black1);
			
			TextView title3 = (TextView) findViewById(R.id.textView3);
			title3.setTextColor(Color.WHITE);
			break;
			
		default:
			return;
		}		
	}

	@Override
	public void onFinished() 
	{
		// Clears pending gateway work before returning RESULT_OK to the caller and closing.
		GatewayConnection.getInstance(this).clearQueue();
		setResult(RESULT_OK);
		finish();		
	}

	@Override
	public void onAborted() 
	{
		
	}
	
	@Override
	public void onResumed()
	{
		 
	}

	@Override
	public void onConfirm() {
		GatewayConnection gateway = GatewayConnection.getInstance(this);
		startSequence(sequenceId, gateway);
		
	}

	@Override
	public void onCancel() {
		// Cancelling the dialog only resets the tile's look; sequenceId keeps its value.
		highlightCurrentSequence();
	}
}
