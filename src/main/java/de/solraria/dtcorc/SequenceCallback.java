/*
 * Lifecycle callbacks for a sequence: finished, aborted or resumed.
 */
package de.solraria.dtcorc;

public interface SequenceCallback{
    public void onFinished();

    public void onAborted();

    public void onResumed();
}
