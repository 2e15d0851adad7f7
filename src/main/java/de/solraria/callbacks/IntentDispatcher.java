/*
 * Shared singleton that hands an Intent to a caller-supplied IntentCallback; the third argument,
 * named method, is passed on as the callback's packageName parameter.
 */
package de.solraria.callbacks;

import android.content.Intent;

public class IntentDispatcher
{
    public interface IntentCallback
    {
        void onIntent(Intent intent, String packageName);
    }

    private IntentDispatcher()
    {
    }

    public static IntentDispatcher getInstance()
    {
        return SingletonHolder.instance;
    }

    public void dispatch(IntentCallback intentCallback, Intent intent, String method)
    {
        intentCallback.onIntent(intent, method);
    }

    private static class SingletonHolder
    {
        static final IntentDispatcher instance = new IntentDispatcher();
    }
}
