/*
 * A node of the menu state graph, identified and ordered by its integer id. It maps each successor
 * and predecessor state to the button command string that links the two. visited, parent and
 * counter are scratch data for one traversal and are cleared by reset, while enabled keeps its
 * value across traversals. The neighbour maps are TreeMaps keyed by State, so their ordering and
 * lookups go through compareTo, and two State objects with the same id count as the same key.
 */
package de.solraria.dtcorc;

import java.util.Iterator;
import java.util.TreeMap;

public class State extends SequenceItem implements Comparable {

    private TreeMap<State,String>   successors;
    private TreeMap<State,String>   predecessors;
    private boolean                 enabled;
    private boolean                 visited;
    private State                   parent;
    /**
     * Counts incrementCount calls since the last reset.
     */
    private int                     counter;

    public State(int id) {
        successors      = new TreeMap<State,String>();
        predecessors    = new TreeMap<State,String>();
        visited         = false;
        parent          = null;
        enabled         = true;
        counter         = 0;
        this.id         = id;
    }
    /**
     * Compares the ids numerically. For example, 0x12 against 0x7 gives 1, and equal ids give 0.
     */
    public int compareId(State istate) {
        return id > istate.getId() ? 1 : (id < istate.getId() ? -1 : 0);
    }
    public final Integer getId(){
        return id;
    }
    /**
     * The first command recorded for a predecessor is kept; later entries for the same id are
     * ignored.
     */
    public void addPredecessor(State pred, String butt) {
        if(!predecessors.containsKey(pred)) {
            predecessors.put(pred,butt);
        }
    }
    public void setVisited(boolean visited) {
        this.visited = visited;
    }
    public String getSuccessorCommand(State succ) {
        return successors.get(succ);
    }
    public Iterator<State> iterateSuccessors() {
        return successors.keySet().iterator();
    }
    /**
     * As with predecessors, the first command for a successor id wins.
     */
    public void addSuccessor(State succ, String butt) {
        if (false == successors.containsKey(succ)) {
            successors.put(succ, butt);
        }
    }
    public void setEnabled(boolean enb) {
        enabled = enb;
    }
    public String getPredecessorCommand(State pred) {
        return predecessors.get(pred);
    }
    public Iterator<State> iteratePredecessors() {
        return predecessors.keySet().iterator();
    }
    @Override
    public int compareTo(Object another) {
        // The cast means that comparing with an object that is not a State throws
        // ClassCastException.
        return compareId((State)another);
    }
    public void reset() {
        counter = 0;
        visited = false;
        parent  = null;
    }
    public void setParent(State parent) {
        this.parent = parent;
    }
    public boolean isVisited() {
        return visited;
    }
    public void incrementCount() {
        counter++;
    }
    public State getParent() {
        return parent;
    }
    public boolean isEnabled() {
        return enabled;
    }
}
