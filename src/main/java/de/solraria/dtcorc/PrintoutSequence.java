/*
 * Runs a chain of precondition requests over a gateway command channel, then finds routes through
 * a graph of menu nodes. handleResponse is a state machine: each accepted response advances state,
 * adds one to the progress dialog and schedules the next request through sendDelayedRequest, while
 * a failed check sets SequenceFinished and shows an error message. The three configuration bytes
 * read on the way feed updateButtonStates, which disables nodes and adds edges in nodeMap before
 * findPath or findPathWithRange search it breadth-first. The dialog helpers need activity to be a
 * support FragmentActivity, and handler and commandChannel must be set before the first delayed
 * request.
 */
package de.solraria.dtcorc;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;

import de.solraria.main.activity.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class PrintoutSequence implements PrintoutSequence2, SequenceCallback, GatewayConnection.CommandListener
{   
	protected ArrayList<State> nodeList = null;
	protected ArrayList<String> messageList = null;
	/**
	 * Node graph looked up by name in updateButtonStates and by hexadecimal id in the searches;
	 * every item is cast to State.
	 */
	protected SequenceCollection nodeMap;
	protected Activity activity;	
	protected SequenceId sequenceId;
	protected int stepCount = 0;
	protected String displayText = "";
	/**
	 * Set only by the drive-recognise step: false when the response ends in 00, true otherwise.
	 */
	protected boolean hasError = false;
	/**
	 * commandChannel and handler are used here only by sendDelayedRequest and must be assigned
	 * before a request is scheduled.
	 */
	protected GatewayConnection commandChannel;
	protected Handler handler;
	
	/** Current state of the sequence. */
	protected enum SequenceState
	{
		ePrintoutSequenceState_Idle,
		ePrintoutSequenceState_PreconditionCheck_DriveRecognise,
		ePrintoutSequenceState_PreconditionCheck_Slot1Status,
		ePrintoutSequenceState_PreconditionCheck_Slot2Status,
		ePrintoutSequenceState_PreconditionCheck_PrinterDrawerClosed,
		ePrintoutSequenceState_PreconditionCheck_VehicleMenuConfiguration,
		ePrintoutSequenceState_PreconditionCheck_CurrentMenuState,
		ePrintoutSequenceState_SequenceStart,
		ePrintoutSequenceState_CheckDisplayEvent,
		ePrintoutSequenceState_SequenceStepExecution,
		ePrintoutSequenceState_SequenceFinished
	};
	
	/** Type of inserted card */
	protected enum CardType
	{
		eTachographCardSType_NoCard,			/**< card not inserted */
		eTachographCardSType_DriverCard,		/**< driver card inserted */
		eTachographCardSType_WorkshopCard,		/**< workshop card inserted */
		eTachographCardSType_ControlCard, 		/**< control card inserted */
		eTachographCardSType_CompanyCard 		/**< company card inserted */
	};
	    
	/**
	 * Inclusive bounds, 0x0C00 to 0x0E70, of menu-state codes for which handleResponse ends the
	 * sequence with the printoutnotpossible message.
	 */
	protected static final int notPossibleMin = 3072;
	protected static final int notPossibleMax = 3696;


    /** Current state of the output sequence */
    protected SequenceState state;
    
    /** Listener of the sequence */
    protected SequenceCallback listener;
    
    /** Type of the card in slot 1 */
    protected CardType slot1CardType = CardType.eTachographCardSType_NoCard;	
    
    /** Type of the card in slot 2 */
    protected CardType slot2CardType = CardType.eTachographCardSType_NoCard;
    
    /** The configuration byte of the tacho menu */
    protected byte configByte1 = 0;
    /**
     * Like configByte1, these hold the decimal value of the last two response characters;
     * updateButtonStates acts only when each is 0 or 1.
     */
    protected byte configByte2 = 0;	
    protected byte configByte3 = 0;	
    
	/**
	 * Calls reset on every node; both searches call this first because they rely on the visited
	 * flags and parent links that an earlier search left on the nodes.
	 */
	private void resetNodes()
	{
		Iterator<SequenceItem> iterator = nodeMap.iterator();
		while (iterator.hasNext())
		{
			((State)iterator.next()).reset();
		}
	}

	/** Method that shows a progress dialog.
	 * @param title The title of the dialog.
	 * @param message The message to display.
	 * @param maxItems The maximum number of items of the progress bar.
	 */
	@SuppressWarnings("deprecation")
	protected ProgressDialogFragment showProgressDialog(
			String title,
			String message,
			int maxItems)
	{
		// activity must be an android.support.v4.app.FragmentActivity, or this cast throws; the same holds for
		// showAlertDialog and findProgressDialog.
		android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) this.activity).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ProgressDialogFragment newFragment = null;
		android.support.v4.app.Fragment prev = fm.findFragmentByTag(activity.getString(R.string.sequence_progrssbardlg_fragment_tag));
		// When a dialog with this tag already exists, no new one is created and null is returned,
		// so callers must accept a null result.
		if (prev != null)
		{	// dialog already present
			ft.remove(prev);
		}
		else
		{	// show progress dialog
			newFragment = ProgressDialogFragment.newInstance(title, message, maxItems);
			newFragment.show(ft, activity.getString(R.string.sequence_progrssbardlg_fragment_tag));
		}
		
		return newFragment;
	}	
	
	/** Adapts the menu node graph to the vehicle menu configuration. */
	protected void updateButtonStates()
	{
		
		// Seven of the eight 0/1 combinations change the graph, while 1,1,1 and any other value
		// leave it as it is. Changes disable some of nodes 1450, 1460 and 1470 and link the
		// remaining ones to each other or to 1400 or 1440 with edges labelled BB0105 and BB0106,
		// so that the searches route around disabled nodes.
		if(	configByte1 == 0 &&
			configByte2 == 0 && 
			configByte3 == 0)
		{
			//1450
			((State)nodeMap.findByName("1450")).setEnabled(false);
			//1460
			((State)nodeMap.findByName("1460")).setEnabled(false);
			//1470
			((State)nodeMap.findByName("1470")).setEnabled(false);
			//1440
			((State)nodeMap.findByName("1440")).addSuccessor(((State)nodeMap.findByName("1400")), "BB0105");
			((State)nodeMap.findByName("1400")).addSuccessor(((State)nodeMap.findByName("1440")), "BB0106");
		}
		else if(configByte1 == 0 &&
				configByte2 == 0 && 
				1 == configByte3)
		{
			//1460
			((State)nodeMap.findByName("1460")).setEnabled(false);
			//1470
			((State)nodeMap.findByName("1470")).setEnabled(false);
			//1450
			((State)nodeMap.findByName("1450")).addSuccessor(((State)nodeMap.findByName("1400")), "BB0105");
			((State)nodeMap.findByName("1400")).addSuccessor(((State)nodeMap.findByName("1450")), "BB0106");
		}
		else
		{
			// Example: bytes 0,1,0 disable 1450 and 1470 and place 1460 between 1400 and 1440,
			// with edges in both directions on each side.
			if (configByte1 == 0 && 
					1 == configByte2 &&
					configByte3 == 0) 
			{					
				//1450
				((State)nodeMap.findByName("1450")).setEnabled(false);
				//1470
				((State)nodeMap.findByName("1470")).setEnabled(false);
				//1460
				State s = (State)nodeMap.findByName("1460");
				s.addSuccessor(((State)nodeMap.findByName("1400")), "BB0105");
				((State)nodeMap.findByName("1400")).addSuccessor(s, "BB0106");
				((State)nodeMap.findByName("1440")).addSuccessor(s, "BB0105");
				s.addSuccessor(((State)nodeMap.findByName("1440")), "BB0106");
			}
			else if (1 == configByte1 && 
					configByte2 == 0 &&
					configByte3 == 0)
			{
				//1450
				((State)nodeMap.findByName("1450")).setEnabled(false);
				//1460
				((State)nodeMap.findByName("1460")).setEnabled(false);
				//1470
				State s = (State)nodeMap.findByName("1470");
				((State)nodeMap.findByName("1440")).addSuccessor(s, "BB0105");
				s.addSuccessor(((State)nodeMap.findByName("1440")), "BB0106");
			}
			else
			{
				if (configByte1 == 0 && 
						1 == configByte2 &&
						1 == configByte3)
				{	
					//1470
					((State)nodeMap.findByName("1470")).setEnabled(false);
					//1460
					State s = (State)nodeMap.findByName("1460");
					s.addSuccessor(((State)nodeMap.findByName("1400")), "BB0105");
					((State)nodeMap.findByName("1400")).addSuccessor(s, "BB0106");				
				}
				
				else if (1 == configByte1 && 
						configByte2 == 0 &&
						1 == configByte3)
				{
					//1460
					((State)nodeMap.findByName("1460")).setEnabled(false);
					//1470
					State s = (State)nodeMap.findByName("1470");
					s.addSuccessor(((State)nodeMap.findByName("1450")), "BB0106");
					((State)nodeMap.findByName("1450")).addSuccessor(s, "BB0105");					
				}
				else
				{
					// Only 1,1,0 is handled here; 1,1,1 and values other than 0 and 1 fall through
					// with no change.
					if (1 == configByte1 && 
							1 == configByte2 &&
							configByte3 == 0)
					{
						//1450
						((State)nodeMap.findByName("1450")).setEnabled(false);
						//1460
						State s = (State)nodeMap.findByName("1460");
						s.addSuccessor(((State)nodeMap.findByName("1440")), "BB0106");
						((State)nodeMap.findByName("1440")).addSuccessor(s, "BB0105");
					}
				}
			}			
		}		
	}
	
	/** Update the progress dialog.
	 * @param progress Number of steps that has been processed.
	 */
	@SuppressWarnings("deprecation")
	protected void setProgress(final int progress)
	{	
		// The argument is added to the current progress rather than set as its value, and each
		// passed precondition step passes 1. The update is posted with runOnUiThread so that the
		// dialog is changed on the UI thread whatever thread calls this; without a tagged dialog
		// nothing happens.
		ProgressDialogFragment progressDialog = findProgressDialog(activity.getString(R.string.sequence_progrssbardlg_fragment_tag));
		
        if(progressDialog != null)
        {
            final ProgressDialogFragment dialog = progressDialog;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.incrementProgress(progress);
                }
            });
        }   	
	}
	
	protected void sendDelayedRequest(final GatewayConnection.CommandListener listener,final String identifier, final String data)
	{
		// The request is posted to handler and sent 20 ms later through commandChannel, not from
		// inside the response callback itself.
		handler.postDelayed(new Runnable() 
    	{
     		@Override
     		public void run() 
     		{     			
     			commandChannel.sendCommand(listener, identifier, data);
     		}
    	}, 20);
	}
	
	/** Update the message of the progress dialog.
	 * @param message The message to display.
	 */
	@SuppressWarnings("deprecation")
	protected void setProgressMessage(final String message)
	{
		// Like setProgress, this does nothing when no dialog carries the tag, and it posts the
		// change to the UI thread.
		ProgressDialogFragment progressDialog = findProgressDialog(activity.getString(R.string.sequence_progrssbardlg_fragment_tag));
		
        if(progressDialog != null)
        {
            final ProgressDialogFragment dialog = progressDialog;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.updateMessage(message);
                }
            });
        }   	
	}	

	protected void handleResponse(String identifier, String data)
	{
		int messageId;
		// Each case handles only the response to the request its state sent. Identifiers are
		// matched with String.contains on the literal, so an identifier equal to or contained in
		// it is accepted, and responses arriving in other states fall to default and are ignored.
		switch (state)
		{
			case ePrintoutSequenceState_PreconditionCheck_DriveRecognise:				
				if ("22F905".contains(identifier))
				{
					// Only eight-character data is accepted. Its last two characters are parsed as
					// a decimal number, so a response ending in 00 passes and other digits fail,
					// while non-digits throw NumberFormatException. Other lengths leave the state
					// unchanged, and no next request is sent.
					if (8 == data.length())
					{
						setProgress(1);
						data = data.substring(data.length() - 2);
						if (Integer.parseInt(data) == 0)
						{
							/* no error */
							this.hasError = false;
							this.state = SequenceState.ePrintoutSequenceState_PreconditionCheck_Slot1Status;
							sendDelayedRequest(this, "22F930", null);
						}
						else
						{
							/* data error */
							this.hasError = true;
							this.state = SequenceState.ePrintoutSequenceState_SequenceFinished;
							messageId = R.string.printout_dlg_msg_error_driving;
							
							setProgressMessage(activity.getString(messageId));
							// The state is already SequenceFinished, so this call reaches default
							// and does nothing in this switch; the other failure branches work the
							// same way.
							handleResponse(null, null);
						}					
					}
					else
					{
						/* length error */
					}
				}
			break;
			
			/* Check the card type inserted in slot 1 */
			case ePrintoutSequenceState_PreconditionCheck_Slot1Status:				
				if ("22F930".contains(identifier))
				{
					if (8 == data.length())
					{
						setProgress(1);
						// The last two characters index CardType in declaration order: 00 is
						// NoCard, 01 DriverCard, up to 04 CompanyCard; a larger number has no
						// constant and throws ArrayIndexOutOfBoundsException.
						this.slot1CardType = CardType.values()[Integer.parseInt(data.substring(data.length() - 2))];
						this.state = SequenceState.ePrintoutSequenceState_PreconditionCheck_Slot2Status;
						sendDelayedRequest(this, "22F933", null);
					}
					else
					{
						/* length error */
					}
				}
			break;
			
			/* Check the card type inserted in slot 2 */
			case ePrintoutSequenceState_PreconditionCheck_Slot2Status:
				if ("22F933".contains(identifier))
				{
					if (8 == data.length())
					{
						setProgress(1);
						this.slot2CardType = CardType.values()[Integer.parseInt(data.substring(data.length() - 2))];
					
						// Continues when either slot holds a driver card or the sequence id is
						// VehicleDiagramPrintout; otherwise the sequence ends with the
						// driver-card-missing message.
						if (		this.slot1CardType.compareTo(CardType.eTachographCardSType_DriverCard) == 0
								||	this.slot2CardType.compareTo(CardType.eTachographCardSType_DriverCard) == 0
								||	this.sequenceId.compareTo(SequenceId.eSequenceID_VehicleDiagramPrintout) == 0)									
						{
							this.state = SequenceState.ePrintoutSequenceState_PreconditionCheck_PrinterDrawerClosed;
							sendDelayedRequest(this, "22FE00", null);
						}
						else
						{
							this.state = SequenceState.ePrintoutSequenceState_SequenceFinished;
							messageId = R.string.printout_dlg_msg_error_driver_card_missing;
							
							setProgressMessage(activity.getString(messageId));
							handleResponse(null, null);
						}
					}
					else
					{
						/* length error */
					}
				}			
			break;
			
			/* Check the printer drawer status */
			case ePrintoutSequenceState_PreconditionCheck_PrinterDrawerClosed:
				if ("22FE00".contains(identifier))
				{
					if (8 == data.length())
					{
						setProgress(1);
						data = data.substring(data.length() - 2);						
						// Any value above zero continues to the configuration reads, while 00 ends
						// the sequence with the printer_drawer_opened message.
						if (Integer.parseInt(data) > 0)
						{
							this.state = SequenceState.ePrintoutSequenceState_PreconditionCheck_VehicleMenuConfiguration;
							sendDelayedRequest(this, "22FD14", null);
						}
						else
						{
							this.state = SequenceState.ePrintoutSequenceState_SequenceFinished;
							messageId = R.string.printout_dlg_msg_error_printer_drawer_opened;
							
							setProgressMessage(activity.getString(messageId));
							handleResponse(null, null);
						}					
					}
					else
					{
						/* length error */
					}
				}
			break;
			
			case ePrintoutSequenceState_PreconditionCheck_VehicleMenuConfiguration:
				// This state spans three requests: 22FD14, 22FD15 and 22FD16 each return ten
				// characters, whose last two fill configByte1, 2 and 3 in turn. Byte.valueOf
				// parses them as decimal, so 01 gives 1. Progress and state change only after the
				// third.
				if ("22FD14".contains(identifier))
				{
					if (10 == data.length())
					{
						this.configByte1 = Byte.valueOf(data.substring(data.length() - 2));
						
						sendDelayedRequest(this, "22FD15", null);
					}
				}
				else if ("22FD15".contains(identifier))
				{
					if (10 == data.length())
					{
						this.configByte2 = Byte.valueOf(data.substring(data.length() - 2));
						
						sendDelayedRequest(this, "22FD16", null);
					}
				}
				else if ("22FD16".contains(identifier))
				{
					if (10 == data.length())
					{
						this.configByte3 = Byte.valueOf(data.substring(data.length() - 2));
						// This must run after all three bytes are read, because it branches on
						// their combination.
						updateButtonStates();
						
						setProgress(1);
						this.state = SequenceState.ePrintoutSequenceState_PreconditionCheck_CurrentMenuState;

						sendDelayedRequest(this, "22FD02", null);
					}
				}
			break;
			
			case ePrintoutSequenceState_PreconditionCheck_CurrentMenuState:
				if ("22FD02".contains(identifier))
				{
					setProgress(1);
					// Yields null for data under 500 characters, in which case nothing further
					// happens and no request is sent.
					String result = extractCode(data);
					
					if(result != null)
					{
						int code = Integer.parseInt(result, 16);
						
						// Example: a code read as 0C00 parses to 3072, inside the blocked range,
						// so the sequence ends with printoutnotpossible; 0F00 is 3840, above 3696,
						// so the state moves to SequenceStart and 22FD02 is requested again.
						if(code < notPossibleMin || code > notPossibleMax)
						{
							this.state = SequenceState.ePrintoutSequenceState_SequenceStart;
							sendDelayedRequest(this, "22FD02", null);
						}
						else
						{
							this.state = SequenceState.ePrintoutSequenceState_SequenceFinished;
							messageId = R.string.printoutnotpossible;
							
							setProgressMessage(activity.getString(messageId));
							handleResponse(null, null);
						}							
					}
				}
			break;
			
			default:
				
			break;
		}
	}
	
	protected void findPathWithRange(String startId, String rangeId, String endId, List<State> path)
	{
		LinkedList<State> open = new LinkedList<State>();		
		// Ids are hexadecimal strings, so 1450 parses to 5200. A rangeId of null or 0 gives
		// rangeNode 0, which turns the range check off and makes this a plain breadth-first search
		// along successor edges.
		int targetNode = Integer.parseInt(endId, 16);
		int rangeNode = (null != rangeId)?Integer.parseInt(rangeId, 16):0;
		
		resetNodes();
		State current = (State)nodeMap.findById(Integer.parseInt(startId, 16));
		current.setVisited(true);
		open.add(current);

		while (!open.isEmpty())
		{
			current = open.poll();
			Iterator<State> successorIterator = current.iterateSuccessors();			
			// The label lets an accepted route leave the successor loop in one step; the cleared
			// open queue then ends the outer loop.
			search: while(successorIterator.hasNext())
			{
				State successor = successorIterator.next();			
				if((!successor.isVisited()) && (true == successor.isEnabled()))
				{
					open.add(successor);
					successor.setVisited(true);
					successor.setParent(current);
					successor.incrementCount();
					
					if (successor.getId() == targetNode)
					{
						// With a range node set, a route to the target counts only if the range
						// node lies in its parent chain; otherwise the search continues and looks
						// for another route.
						if(0 != rangeNode)
						{
							path.add(successor);
							State parent = successor.getParent();
							// Walks from the target's parent toward the start and stops before the
							// node with no parent, so the start node itself is never compared with
							// rangeNode. The chain is collected into path only to unmark nodes
							// below; after success path is cleared and rebuilt after the loop.
							while(parent.getParent() != null)
							{
								path.add(parent);
								
								if(parent.getId() == rangeNode)
								{
									open.clear();
									path.clear();
									current = successor;
									break search;
								}
								
								parent = parent.getParent();
								
							}
							
							
							if(!path.isEmpty())
							{
								Iterator<State>pathIterator = path.iterator();
								if(pathIterator.hasNext())
								{
									// Unmarks the target and, when present in the chain, its parent so
									// that another route can reach them.
									pathIterator.next().setVisited(false);
									if(pathIterator.hasNext()) pathIterator.next().setVisited(false);
								}
								
								path.clear();
							}
									
						}
						else
						{
							// Without a range, the first time the target is reached gives a route
							// with the fewest edges, since nodes are marked when queued and leave
							// the queue in breadth-first order.
							open.clear();
							current = successor;
							break;
						}						
					}										
				}				
			}					
		}
		
		// Rebuilds the route by following parent links back from current and inserting each at the
		// front, giving start first and target last; if the target was never reached, current is
		// the last node polled and the path ends there instead.
		path.add(current);		
		while(current.getParent() != null)
		{
			path.add(0, current.getParent());
			current = current.getParent();
		}		
	}
	
	protected void findPath(String startId, String endId, List<State> path)
	{
		LinkedList<State> open = new LinkedList<State>();
		int targetNode = Integer.parseInt(endId, 16);
		
		resetNodes();
		State current = (State)nodeMap.findById(Integer.parseInt(startId, 16));
		current.setVisited(true);
		open.add(current);

		while (!open.isEmpty())
		{
			
			current = open.poll();
			// Unlike findPathWithRange, this follows predecessor links and so searches against the
			// edge direction; each node's parent is the node it was reached from, one step nearer
			// the start.
			Iterator<State> predecessorIterator = current.iteratePredecessors();			
			while( predecessorIterator.hasNext() )
			{
				State predecessor = predecessorIterator.next();		
				if( (!predecessor.isVisited()) && ( true == predecessor.isEnabled()) )
				{
					open.add(predecessor);
					predecessor.setVisited(true);
					predecessor.setParent(current);
					predecessor.incrementCount();
					
					if (predecessor.getId() == targetNode)
					{
						open.clear();
						current = predecessor;
						// This break leaves only the predecessor loop; clearing open is what ends
						// the outer loop.
						break;
					}										
				}				
			}					
		}
		
		// The path is rebuilt as in findPathWithRange and runs from the start node to the target,
		// or to the last polled node when the target is unreachable.
		path.add(current);		
		while(current.getParent() != null)
		{
			path.add(0, current.getParent());
			current = current.getParent();
		}
		
	}	
	
	protected android.support.v4.app.DialogFragment showAlertDialog( final String message)
	{
		android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) this.activity).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		android.support.v4.app.DialogFragment newFragment = null;
		// Uses the fixed tag EventAlertDialog; when such a dialog exists, no new one is shown and
		// null is returned.
		android.support.v4.app.Fragment prev = fm.findFragmentByTag("EventAlertDialog");
		if (prev != null)
		{	// dialog already present
			ft.remove(prev);
		}
		else
		{	// show alert dialog
			newFragment = MessageDialogFragment.newInstance(message);
			newFragment.show(ft, "EventAlertDialog");
		}
		
		return newFragment;
	}
	
	protected ProgressDialogFragment findProgressDialog(String tag)
	{
		// Returns null when no fragment has the tag, and the cast throws ClassCastException if the
		// tagged fragment is of another type.
		return (ProgressDialogFragment)((android.support.v4.app.FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(tag);		
	}
	
	// Method to extract the current menu state from the payload
	protected String extractCode(String data)
	{
		String code = null;
		if (data.length() >= 500)
		{
			// Takes the four characters at positions 386 to 389 and swaps their two-character
			// halves, so 000C becomes 0C00, which handleResponse then parses as hexadecimal.
			code = data.substring(386, 390);
			code = code.substring(2)+code.substring(0,2);			
		}
		
		return code;
	}		
}
