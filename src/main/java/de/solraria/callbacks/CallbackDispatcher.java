/*
 * Lazily creates one shared dispatcher and forwards either a list of result strings or a
 * completion signal to whichever Callback the caller passes in; the dispatcher itself holds no
 * state.
 */
package de.solraria.callbacks;

import java.util.ArrayList;

public class CallbackDispatcher
{
    public interface Callback
    {
        void onResult(ArrayList<String> messages);

        void onDone();
    }

    private CallbackDispatcher()
    {
    }

    public static CallbackDispatcher getInstance()
    {
        return SingletonHolder.instance;
    }

    public void notifyDone(Callback callback)
    {
        callback.onDone();
    }

    public void notifyResult(Callback callback, ArrayList<String> devices)
    {
        callback.onResult(devices);
    }

    /**
     * The JVM initializes this holder only when getInstance first touches it, so the single
     * instance is built lazily and exactly once without explicit locking.
     */
    private static class SingletonHolder
    {
        static final CallbackDispatcher instance = new CallbackDispatcher();
    }
}
