/*
 * Steps a remote device through a chain of menu states toward a printout, driven as a state
 * machine by gateway callbacks. Each reply arrives through onReply, onRetry or onError and is
 * handled according to the current SequenceState. Once the superclass precondition checks are
 * done, the current state code is read with 22FD02. A route from that code to the reset node, on
 * to node 5002 and back toward 0000 is then built from the node map into the index-paired lists
 * nodeList and messageList. Each step first checks the display with 190280, then sends the step
 * command and polls 22FD02 to confirm the expected next state, advancing stepCount and the
 * progress dialog.
 */
package de.solraria.dtcorc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;

import de.solraria.main.activity.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Uses activity, commandChannel, state, nodeList, messageList, stepCount, displayText and the path
 * helpers inherited from PrintoutSequence, since none of them are declared here.
 */
public class DriverPrintSequence extends PrintoutSequence {
    /**
     * Hex thresholds on state ids. Ids up to 0x0B00 (2816) end the leaf search in findLeafCode.
     * Codes from 0x1200 (4608) first need a detour down to a leaf. Codes above 0x2B00 (11008)
     * cannot start a printout.
     */
    private static final int stopCodeLimit = Integer.parseInt("0B00",16);
    private static final int extendedCodeStart = Integer.parseInt("1200",16);
    private static final int maxValidCode = Integer.parseInt("2B00",16);
    /**
     * Set after one extra 22FD02 poll on an unexpected state, so that a second mismatch resends or
     * resynchronises instead of polling again; cleared whenever the step advances.
     */
    private boolean awaitingNoData = false;
    /**
     * Consecutive failures counted by onError; every reply or retry resets it to zero.
     */
    private int errorCount = 0;

    /**
     * Starts in Idle with empty step lists; new Handler() binds to the looper of the constructing
     * thread, so that thread needs a looper.
     */
    public DriverPrintSequence(GatewayConnection cmdChnl, Activity app, SequenceCallback callback){
        activity = app;
        commandChannel = cmdChnl;
        state = SequenceState.ePrintoutSequenceState_Idle;
        nodeList = new ArrayList<State>();
        messageList = new ArrayList<String>();
        listener = callback;
        handler = new Handler();
    }

    /**
     * Blocks the calling thread; zero or negative durations return at once.
     */
    private void pause(long millis){
        if(millis >0){
            SystemClock.sleep(millis);
        }
    }

    /**
     * Appends the closing steps: node 5002 paired with BB0107, then the route from the reset node
     * to 0000 using predecessor commands. The path list is cleared before and after, so callers
     * can reuse it.
     */
    private void buildSequence(List<State> path){
        nodeList.add((State)nodeMap.findByName("5002"));
        messageList.add("BB0107");
        path.clear();
        findPath(resetNodes(),"0000",path);
        collectCommands(path,false);
        path.clear();
    }

    /**
     * Turns a path into index-paired steps. Each state except the last goes into nodeList, and the
     * command leading from it to the next path state goes into messageList. So messageList[i] is
     * sent at nodeList[i], and nodeList[i+1] is the state expected afterwards. allowShortcut picks
     * successor commands when true and predecessor commands when false. The path must hold at
     * least one state; with exactly one, nothing is added. Example: path A,B,C adds A with the
     * command for A to B, and B with the command for B to C.
     */
    private void collectCommands(List<State>path, boolean allowShortcut){
        String command=null;
        State state = null;
        ListIterator<State> iter = path.listIterator();
        while(iter.nextIndex() != path.size()-1){
            state = iter.next();
            nodeList.add(state);
            if(true == allowShortcut){
                command = state.getSuccessorCommand(path.get(iter.nextIndex()));
                messageList.add(command);
            }else{
                command = state.getPredecessorCommand(path.get(iter.nextIndex()));
                messageList.add(command);
            }
        }
    }

    /**
     * Checks a state id polled after a step against the plan. A match with nodeList[stepCount+1]
     * advances one step and re-checks the display. 0x5000 ends the sequence with a no-data
     * message. Any other id first triggers one more 22FD02 poll; on the second mismatch the
     * current step is resent or the index is resynchronised. Once stepCount reaches the last node,
     * the sequence finishes.
     */
    private void handleResponse(int responseCode){
        int id =0;

        if(stepCount < nodeList.size()-1){
            id = nodeList.get(stepCount+1).getId();
            if(responseCode == id){
                stepCount++;
                super.setProgress(1);
                state = SequenceState.ePrintoutSequenceState_CheckDisplayEvent;
                sendDelayedRequest(this, "190280", "5902FD");

                awaitingNoData = false;
            }else if(responseCode == Integer.parseInt("5000", 16)){
                state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                super.setProgressMessage(activity.getString(R.string.printout_dlg_msg_error_no_data_available));
                handleResponse( null,null);
            }else{
                // A first unexpected id only re-polls; the flag makes the next mismatch take the
                // branch below.
                if(awaitingNoData == false){
                    sendDelayedRequest(this,"22FD02",null);
                    awaitingNoData = true;
                }else{
                    State node = null;
                    // The device is still at the current step, so its command is resent and
                    // awaitingNoData stays set.
                    if(responseCode == nodeList.get(stepCount).getId()){
                        sendDelayedRequest(this, messageList.get(stepCount), null);
                    }else{
                        // Resynchronise the step index with the reported state: search forward first, then backward
                        int idx = stepCount;
                        // Forward search from the current step. On a hit, stepCount jumps there
                        // and idx equals stepCount, so the backward search is skipped. With no
                        // hit, idx ends at nodeList.size().
                        for(idx = stepCount; idx < nodeList.size(); idx++){
                            node = nodeList.get(idx);
                            if(node.getId() == responseCode){
                                super.setProgress(idx - stepCount);
                                stepCount = idx;
                                break;
                            }

                        }
                        // Backward search from the current step down to 0; progress moves by the
                        // signed difference idx - stepCount. With no hit, idx ends at -1.
                        if(idx != stepCount){
                            idx = stepCount;
                            while(idx >= 0){
                                node = nodeList.get(idx);
                                if(node.getId() == responseCode){
                                    super.setProgress(idx - stepCount);
                                    stepCount = idx;
                                    break;
                                }
                                idx--;
                            }
                        }
                        // idx equals stepCount only when one of the searches found the id.
                        // Example: plan ids 10,20,30 with stepCount 1 and a reported 10 gives a
                        // backward hit, so idx 0 equals the new stepCount 0. A reported 99 leaves
                        // idx at -1 and ends with the order-manipulated message.
                        if(idx == stepCount){

                            state = SequenceState.ePrintoutSequenceState_CheckDisplayEvent;
                            sendDelayedRequest(this, "190280", "5902FD");
                            awaitingNoData = false;
                        }else{
                            state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                            super.setProgressMessage(activity.getString(R.string.printout_dlg_msg_error_sequnce_order_manipulated));
                            handleResponse(null,null);
                        }
                    }
                }
            }

        }else{
                // No further state is expected, because the last planned node has been reached.
                state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                super.setProgressMessage(activity.getString(R.string.printout_dlg_msg_sequence_finished));
            handleResponse(null,null);

        }
    }

    /**
     * Handles the reply to the 190280 display check. Data longer than six characters means an
     * event is on screen: characters 6 to 12 are kept in displayText, and an alert is shown with
     * this sequence as its listener, with no request sent. Otherwise the current step command is
     * sent, or BB0107 from SequenceStart when no plan exists yet.
     */
    private void onDisplayEvent(String command, String data){
        try{
            // This is a substring test, so any command contained in 5902FD, such as the key 02FD,
            // passes.
            if(true == "5902FD".contains(command)){
                String commandString="" ;
                if(data.length() > 6){
                    if(data.length() >= 12)
                        displayText = data.substring(6,12);
                    MessageDialogFragment dlg = (MessageDialogFragment)showAlertDialog(activity.getString(R.string.printout_dlg_msg_error_event_on_screen));
                    dlg.setListener(this);
                }else{
                    if(messageList.isEmpty() != true){
                        state = SequenceState.ePrintoutSequenceState_SequenceStepExecution;
                        // After either of these display texts the current step is skipped:
                        // stepCount advances and displayText is cleared, so the skip happens once.
                        if(displayText.equals("000660") || displayText.equals("0005B3")) {
                            stepCount++;
                            displayText = "";
                            super.setProgress(1);
                        }
                        commandString = messageList.get(stepCount);
                    }else{
                        // An empty plan means the sequence is not built yet, so BB0107 is sent and
                        // its reply is handled in SequenceStart.
                        state = SequenceState.ePrintoutSequenceState_SequenceStart;
                        commandString = new String("BB0107");
                    }
                    sendDelayedRequest(this, commandString, null);
                }
            }
        }catch(Exception e){
            // Any exception ends this reply without a further request from here.
            Log.getStackTraceString(e);
        }
    }

    /**
     * Picks the reset node code for the running printout. The two driver printouts use separate
     * codes for a driver card and for other card types in slot 1, while the vehicle diagram uses a
     * single code. Path building and insertOptionalCommands both rely on it returning the same
     * value on every call.
     */
    private String resetNodes(){
        String code=null;
        boolean isDriverCard=false;
        if(slot1CardType.compareTo( CardType.eTachographCardSType_DriverCard) == 0)
            isDriverCard= true;
        switch(sequenceId){
            case eSequenceID_Driver24HPrintout:
                code = isDriverCard ? "2200" : "2300";
                break;
            case eSequenceID_DriverActivitiesPrintout:
                code = isDriverCard ? "2220" : "2320";
                break;
            case eSequenceID_VehicleDiagramPrintout:
                code = "2440";
                break;
        }
        return code;
    }

    /**
     * Inserts extra BB0105 steps for non-default settings. With current day off, one goes before
     * the first occurrence of the reset node; with UTC time off, one goes before the first
     * occurrence of node 0x4000. The node is duplicated at that index with BB0105 paired to it, so
     * BB0105 is sent first and the same node is expected back, then the step's own command
     * follows. Setting iter to the list size stops each loop after one insertion.
     */
    private void insertOptionalCommands(){
        PrintoutPreferences settings = PrintoutPreferences.getInstance(activity);
        int iter=0;
        switch(sequenceId){
            case eSequenceID_Driver24HPrintout:
            case eSequenceID_DriverActivitiesPrintout:
            case eSequenceID_VehicleDiagramPrintout:
                String node = resetNodes();
                int node_value=Integer.parseInt(node,16);
                State entry;
                if (settings.isCurrentDay(sequenceId) == false) {

                    for (iter = 0; iter < nodeList.size(); iter++) {
                        entry = (State) nodeList.get(iter);
                        if (entry.getId() == node_value)
                        {
                                nodeList.add(iter, entry);
                                messageList.add(iter, "BB0105");
                                iter = nodeList.size();
                        }
                    }
                }
                if(settings.isUtcTime(sequenceId) == false){
                    for( iter=0; iter<nodeList.size(); iter++){
                        entry = (State)nodeList.get(iter);
                        if(entry.getId()== Integer.parseInt("4000",16)) {
                            nodeList.add(iter, entry);
                            messageList.add(iter,"BB0105");
                            iter = nodeList.size();
                        }
                    }
                }

            break;
        }
    }

    /**
     * Breadth-first search over successors from the given hex state. It returns the first reached
     * successor whose id is at most 0x0B00, formatted by Integer.toHexString in lowercase without
     * leading zeros (id 0x0A10 gives "a10"). The start node itself is not tested. Returns null
     * when the start code is unknown or no such node is reached.
     */
    private String findLeafCode(String state){
        LinkedList<State> endNodes = new LinkedList();
        State result=null;
        Iterator<State> neighbors = null;
        State current=null;
        String leafCode=null;

        result = (State)nodeMap.findById(Integer.parseInt(state,16));
        if(result != null){
            endNodes.add(result);

            while(endNodes.isEmpty() == false) {
                current = endNodes.poll();
                neighbors = current.iterateSuccessors();
                while(neighbors.hasNext()){
                    result  = neighbors.next();
                    endNodes.add(result);
                    if(result.getId() <= stopCodeLimit){
                        leafCode = Integer.toHexString(result.getId());
                        // Clearing the queue and breaking ends both loops at the first hit.
                        endNodes.clear();
                        break;
                    }
                }

            }

        }
        return leafCode;
    }

    /**
     * State machine for replies once SequenceStart is reached, and also the entry point from
     * startSequence, called with null arguments while Idle.
     */
    @Override
    protected void handleResponse(String command, String data){
        ProgressDialogFragment progress=null;
        switch(state)
        {
            case ePrintoutSequenceState_Idle:
                // Hands over to the superclass precondition checks; onReply and onRetry route
                // replies in states before SequenceStart to super.handleResponse.
                state = SequenceState.ePrintoutSequenceState_PreconditionCheck_DriveRecognise;
                sendDelayedRequest(this,"22F905",null);
                break;
            case ePrintoutSequenceState_CheckDisplayEvent:
                onDisplayEvent(command,data);
                break;
            case ePrintoutSequenceState_SequenceStart:
                    // Only the 22FD02 state reply is acted on here; any other reply triggers that
                    // poll.
                    if(true == "22FD02".contains(command)) {
                        super.setProgress(1);
                        progress = findProgressDialog(activity.getString(R.string.sequence_progrssbardlg_fragment_tag));
                        String commandCode = resolveCode(data);
                        List<State>path = new ArrayList<State>();
                        if(commandCode != null) {
                            int iCommandCode = Integer.parseInt(commandCode, 16);
                            // Codes below 0x3900 other than 0100 and F000 start planning. The
                            // rest, for example 3A00, go back to the display check, which sends
                            // BB0107 again because no plan exists yet.
                            if (iCommandCode < Integer.parseInt("3900",16) && !commandCode.equals("0100") && !commandCode.equals("F000")) {
                                // Codes up to 0x2B00 are printable; for example, 2C00 ends with
                                // the not-possible message.
                                if (iCommandCode >= Integer.parseInt("0000", 16) && iCommandCode <= maxValidCode){   //If printout is possible
                                    // From 0x1200 up, the route first runs down to a leaf with
                                    // predecessor commands, and planning continues from that leaf.
                                    if (iCommandCode >= extendedCodeStart) {
                                        String leafCode = findLeafCode(commandCode);
                                        super.findPath(commandCode, leafCode, path);
                                        collectCommands(path, false);
                                        path.clear();
                                        commandCode = leafCode;
                                    }
                                    // The route runs from the current code to the reset node, then
                                    // from the reset node to 5002, both with successor commands,
                                    // before buildSequence appends the closing steps.
                                    super.findPathWithRange(commandCode, null, resetNodes(), path);
                                    collectCommands(path, true);
                                    path.clear();
                                    super.findPathWithRange(resetNodes(), null, "5002", path);
                                    collectCommands(path, true);

                                    buildSequence(path);
                                    insertOptionalCommands();
                                    state = SequenceState.ePrintoutSequenceState_SequenceStepExecution;
                                    // The dialog maximum is the final step count, including the
                                    // optional steps just inserted.
                                    if (progress != null) {
                                        progress.setProgress(0);
                                        progress.setMax(nodeList.size());
                                        progress.updateMessage(activity.getString((R.string.printout_dlg_msg_printout_execution)));
                                    }
                                    // Execution starts at step 0 with a display check.
                                    stepCount = 0;
                                    state = SequenceState.ePrintoutSequenceState_CheckDisplayEvent;
                                    sendDelayedRequest(this, "190280", "5902FD");
                                } else {
                                    state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                                    super.setProgressMessage(activity.getString(R.string.printoutnotpossible));
                                    handleResponse(null, null);
                                }
                            } else {
                                state = SequenceState.ePrintoutSequenceState_CheckDisplayEvent;
                                sendDelayedRequest(this, "190280", "5902FD");
                            }
                        } else {
                            state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                            handleResponse(null, null);
                        }
                    }else{
                        sendDelayedRequest(this,"22FD02",null);
                    }
                break;
            case ePrintoutSequenceState_SequenceStepExecution:
                // A reply to the step command itself is answered by polling the state; the 22FD02
                // reply is resolved and compared to the plan by handleResponse(int).
                if(false == "22FD02".contains(command)){
                    sendDelayedRequest(this,"22FD02",null);
                }else{
                    if(true == "22FD02".contains(command)){
                        String commandCode = resolveCode(data);
                        if(commandCode != null) {
                            int iCommandCode = Integer.parseInt(commandCode, 16);
                            handleResponse(iCommandCode);
                        }else{
                            // An unknown or unreadable state ends the sequence; resolveCode has
                            // already set the message.
                            state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                            handleResponse(null,null);
                        }
                    }else{
                        if (stepCount + 1 < nodeList.size()) {
                            stepCount++;
                            super.setProgress(1);
                            state = SequenceState.ePrintoutSequenceState_CheckDisplayEvent;
                            pause(250);
                            sendDelayedRequest(this, "190280", "5902FD");

                            awaitingNoData=false;
                        } else {
                            state = SequenceState.ePrintoutSequenceState_SequenceFinished;
                            super.setProgressMessage(activity.getString(R.string.printout_dlg_msg_sequence_finished));
                            handleResponse(null,null);
                        }
                    }
                }
                break;
            case ePrintoutSequenceState_SequenceFinished:
                // Drops queued commands so they are not sent after the end. The dialog is then
                // switched to an OK-only finish on the main thread, because Android views may only
                // be changed there.
                commandChannel.clearQueue();
                final ProgressDialogFragment dialog = findProgressDialog(activity.getString(R.string.sequence_progrssbardlg_fragment_tag));
                if(dialog!= null) {
                    super.setProgress(1);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setCancelEnabled(false);
                            dialog.enableOkButton();
                        }
                    });

                }


                break;
        }
    }

    /**
     * Stores the node map and printout id and opens a progress dialog. Its maximum is the number
     * of precondition states from DriveRecognise to CurrentMenuState inclusive. It then starts the
     * Idle step. When the channel is not ready, only a not-connected dialog is shown. Returns true
     * in every case, even after a caught exception.
     */
    @Override
    public boolean startSequence(SequenceCollection sm, SequenceId id){
        nodeMap = sm;
        sequenceId = id;
        try{
            if (true == commandChannel.isReady()) {
                switch(sequenceId){
                    case eSequenceID_Driver24HPrintout:
                        ProgressDialogFragment progressDialog = super.showProgressDialog(activity.getString(R.string.printout_dlg_title_driver_day),activity.getString(R.string.driverprintoutpossibility), SequenceState.ePrintoutSequenceState_PreconditionCheck_CurrentMenuState.ordinal() - SequenceState.ePrintoutSequenceState_PreconditionCheck_DriveRecognise.ordinal()+1);
                        progressDialog.setListener(this);
                        break;
                    case eSequenceID_DriverActivitiesPrintout:
                        progressDialog = super.showProgressDialog(activity.getString(R.string.printout_dlg_title_driver_activities),activity.getString(R.string.driverprintoutpossibility), SequenceState.ePrintoutSequenceState_PreconditionCheck_CurrentMenuState.ordinal() - SequenceState.ePrintoutSequenceState_PreconditionCheck_DriveRecognise.ordinal()+1);
                        progressDialog.setListener(this);
                        break;
                    case eSequenceID_VehicleDiagramPrintout:
                        progressDialog = super.showProgressDialog(activity.getString(R.string.printout_dlg_title_vehicle_vdiagram),activity.getString(R.string.driverprintoutpossibility), SequenceState.ePrintoutSequenceState_PreconditionCheck_CurrentMenuState.ordinal() - SequenceState.ePrintoutSequenceState_PreconditionCheck_DriveRecognise.ordinal()+1);
                        progressDialog.setListener(this);
                        break;
                }
                handleResponse( null,null);

            } else {
                ProgressDialogFragment progressDialog = super.showProgressDialog(activity.getString(R.string.printout), (activity.getString(R.string.bluetooth_conn_not_connected)), SequenceState.ePrintoutSequenceState_PreconditionCheck_CurrentMenuState.ordinal() - SequenceState.ePrintoutSequenceState_PreconditionCheck_DriveRecognise.ordinal() + 1);
                progressDialog.setListener(this);
            }
        }catch(Exception e){
            Log.getStackTraceString(e);
        }
        return true;
    }

    @Override
    public void onFinished() {
        listener.onFinished();
    }

    /**
     * Reply entry point from GatewayConnection. Each reply resets errorCount, and the enum order
     * of SequenceState decides whether this class or the superclass handles it.
     */
    @Override
    public void onReply(String command,String data) {
        BtUtils.writeLog("DriverPrintSequence onReplyCommand command" + command + "reply data:: " + data, "printcommand.txt");
        errorCount=0;
        if(state.compareTo(SequenceState.ePrintoutSequenceState_SequenceStart) >= 0){
            handleResponse(command,data);
        }else{
            super.handleResponse(command,data);
        }
    }

    /**
     * On abort, queued commands are dropped and the caller is told the sequence finished.
     */
    @Override
    public void onAborted() {
        commandChannel.clearQueue();
        listener.onFinished();
    }

    /**
     * Three errors in a row, with no reply or retry between them, end the sequence with a
     * no-communication message; fewer errors restart the display check. Example: error, error,
     * reply, error leaves errorCount at 1.
     */
    @Override
    public void onError(String command,String data) {
        errorCount++;
        if(3 == errorCount){
            super.setProgressMessage(activity.getString(R.string.kline_err_no_communication));
            state = SequenceState.ePrintoutSequenceState_SequenceFinished;
            errorCount =0;
            handleResponse(null,null);
            return;
        }
        // When the failed command is contained in 5902FD, that response is expected again;
        // otherwise none is given.
        if(true == "5902FD".contains(command)){
            sendDelayedRequest(this,"190280","5902FD");
        }else{
            sendDelayedRequest(this,"190280",null);
        }
    }

    /**
     * Restarts with a display check; if the screen is clear, onDisplayEvent then resends the
     * current step.
     */
    @Override
    public void onResumed(){
        state = SequenceState.ePrintoutSequenceState_CheckDisplayEvent;
        sendDelayedRequest(this,"190280","5902FD");
    }

    /**
     * Receives 22FD02 state replies, which GatewayConnection delivers here rather than to onReply.
     * It routes them like onReply, with the command fixed to 22FD02.
     */
    @Override
    public void onRetry(String data){

        errorCount=0;
        if(state.compareTo(SequenceState.ePrintoutSequenceState_SequenceStart) >= 0){
            handleResponse("22FD02",data);
        }else{
            super.handleResponse("22FD02",data);
        }
    }

    /**
     * Extracts the state code from the reply and accepts it only if the node map knows it by name.
     * Otherwise the unknown-state message is shown with the code appended ("null" when none was
     * extracted), and null is returned.
     */
    protected String resolveCode(String data){
        String code = extractCode(data);
        if(code == null || nodeMap.findByName(code) == null){
            StringBuilder msg = new StringBuilder();
            msg.append(activity.getString(R.string.printout_dlg_msg_error_unknown_state)+ code);
            super.setProgressMessage(msg.toString());
            code = null;
        }
        return code;
    }
}
