/*
 * Builds the menu state graph from the menu_state_model_data XML resource the first time it is
 * queried, then answers lookups over it. hasItems does the parsing: each state_id tag creates or
 * reuses a State, and the suc_count and pred_count tags that follow pass the parser to
 * readSuccessors or readPredecessors. Those methods consume the stated number of child start tags
 * and link the neighbours, creating placeholder states for ids not yet seen. Ids in the file are
 * hexadecimal, and findByName parses names the same way. The items set is ordered by
 * State.compareTo, that is, by id.
 */
package de.solraria.dtcorc;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import de.solraria.main.activity.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StateModelReader extends SequenceCollection {

    private Resources  resources = null;
    public StateModelReader(Resources res) {
        items       = (TreeSet<SequenceItem>)new TreeSet<SequenceItem>();
        resources   = res;
    }
    @Override
    public SequenceItem findById(Integer id) {
        // A linear scan that stops at the first matching id and returns null when nothing matches.
        // The cast assumes that every item is a State.
        Iterator<SequenceItem> i    = items.iterator();
        State state = null;
        while (true == i.hasNext() && null == state){
            state = (State)i.next();
            if(false == state.getId().equals(id)) {
                state = null;
            }
        }
        return state;
    }
    @Override
    public SequenceItem findByName(String name) {
        // For example, the name "1A" looks up id 26. A name that is not hexadecimal throws
        // NumberFormatException.
        return findById(Integer.parseInt(name,16));
    }
    @Override
    public Iterator<SequenceItem> iterator() {
        return items.iterator();
    }
    public void addState(SequenceItem state){
        items.add(state);
    }
    // Loads the state model when empty; returns true only if states were already loaded before the call
    @Override
    public boolean hasItems() {
        boolean hasItems = false;
        // If parsing fails partway through, the states read so far are kept. The next call then
        // finds a non-empty set and does not parse again.
        if(0 == items.size()) {
            final int menu = R.xml.menu_state_model_data;
            XmlResourceParser xpp = resources.getXml(menu);
            State state = null;
            try {
                int eventType;
                // Moves past the initial event before the loop reads the current event type.
                xpp.next();
                eventType = xpp.getEventType();
                while(XmlPullParser.END_DOCUMENT != eventType) {
                    switch(eventType) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG:
                            String childName = xpp.getName();
                            if (true == childName.equalsIgnoreCase("state_id")) {
                                // The first attribute of a state_id tag holds the state's id in
                                // hexadecimal.
                                int id = Integer.parseInt(xpp.getAttributeValue(0), 16);
                                // Reuses a state that an earlier successor or predecessor
                                // reference created, so references that appear before a state's
                                // definition still link to the same object.
                                state = (State)findById(id);
                                if(null == state) {
                                    state = new State(id);
                                    addState(state);
                                }
                            }
                            else if (true == childName.equalsIgnoreCase("suc_count")) {
                                readSuccessors(xpp, state, Integer.parseInt(xpp.getAttributeValue(0)));
                            }
                            else if (true == childName.equalsIgnoreCase("pred_count")) {
                                readPredecessors(xpp,state,Integer.parseInt(xpp.getAttributeValue(0)));
                            }
                            break;
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException | IOException e) {
                Log.getStackTraceString(e);
            }
            catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
        else {
            hasItems = true;
        }
        return hasItems;
    }
    private void readSuccessors(XmlResourceParser xpp, State state, int numSucc) throws XmlPullParserException, IOException {
        State neighbor = null;
        // The count decreases on every start tag, whether or not its name begins with "suc". A
        // count of 2 therefore consumes the next two start tags; end tags and text do not count.
        while(0 < numSucc) {
            int event = xpp.next();
            if(XmlPullParser.START_TAG == event) {
                String succ = xpp.getName();
                if (true == succ.startsWith("suc")) {
                    // The name attribute holds the neighbour's id in hexadecimal, and buttCmd
                    // holds the command stored on the link.
                    int succId = Integer.parseInt(xpp.getAttributeValue(null,"name"),16);
                    neighbor = (State)findById(succId);
                    if(null == neighbor) {
                        neighbor = new State(succId);
                        addState(neighbor);
                    }
                   state.addSuccessor(neighbor,xpp.getAttributeValue(null,"buttCmd"));
                }
                numSucc--;
            }
        }
    }
    private void readPredecessors(XmlResourceParser xpp, State state, int numPred) throws XmlPullParserException, IOException {
        State neighbor = null;
        // Works like readSuccessors: each start tag uses up one of the count, and only tags whose
        // names begin with "pred" add a link.
        while(0 < numPred) {
            int event = xpp.next();
            if(XmlPullParser.START_TAG == event) {
                String pred = xpp.getName();
                if (true == pred.startsWith("pred")) {
                    int predId = Integer.parseInt(xpp.getAttributeValue(null,"name"),16);
                    neighbor = (State)findById(predId);
                    if(null == neighbor) {
                        neighbor = new State(predId);
                        addState(neighbor);
                    }
                    state.addPredecessor(neighbor,xpp.getAttributeValue(null,"buttCmd"));
                }
                numPred--;
            }
        }
    }
}
