/*
 * Lazily created process-wide holder of one enabled flag, which starts false; the Context from the
 * first getInstance call is kept, and later calls ignore their argument and return the same
 * instance.
 */
package de.solraria.common.service.state;

import android.content.Context;

public class ServiceState
{
    private boolean   enabled;
    private Context   context;
    private static ServiceState instance;

    private ServiceState(Context context)
    {
        this.context = context;
        enabled      = false;
    }

    public static ServiceState getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ServiceState(context);
        }

        return instance;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
