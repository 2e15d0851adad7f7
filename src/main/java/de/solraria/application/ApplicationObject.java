/*
 * Sets up process-wide state when the app starts. It stores the application context in a static
 * field, applies the system language to the app's resources at start and after every configuration
 * change, and starts the Mint session. It also holds a current activity that callers set. A
 * one-shot timer broadcasts a custom intent action after two seconds, and stopping the timer
 * broadcasts the same action.
 */
package de.solraria.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;

import com.splunk.mint.Mint;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ApplicationObject extends MultiDexApplication {


    /**
     * Null until onCreate runs, so getAppContext returns null before that.
     */
    private static Context appContext;
    private boolean timerFired;
    private Timer timer;
    private TimerTask timerTask;
    private Activity currentActivity = null;

    public static Context getAppContext() {
        return appContext;   // returns app context
    }

    private void applyLocale(){

        // Only the language is kept, so a system locale with language "de" and country "AT"
        // becomes plain "de".
        String lang = Resources.getSystem()
                .getConfiguration().locale.getLanguage();

        Locale locale = new Locale(lang);
        Configuration config = new Configuration();
        config.locale = locale;
        this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources()
                .getDisplayMetrics()); // Updated Configuration
    }
    // Get current activity
    public Activity getCurrentActivity(){
        return currentActivity;
    }
    public void setCurrentActivity(Activity currentActivity){
        this.currentActivity = currentActivity;
    }

    public void startTimer(){

        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {

                // timerFired is set on the Timer's own thread, not the main thread.
                timerFired = true;
                Intent i=new Intent();
                i.setAction("com.tutorialspoint.CUSTOM_INTENT");
                sendBroadcast(i);
            }
        };

        // Runs the task once, 2000 ms after scheduling.
        timer.schedule(timerTask,2000);

    }

    public void stopTimer(){

        if(timerTask != null){timerTask.cancel();}
        if(timer != null){timer.cancel();}

        // Stopping broadcasts the same action that the timer sends, so that action alone does not
        // show which of the two happened.
        timerFired = false;

        Intent i = new Intent();
        i.setAction("com.tutorialspoint.CUSTOM_INTENT");
        sendBroadcast(i);
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // Runs after the superclass handling, so the system language is applied again to the
        // resources after every configuration change.
        applyLocale();
    }
    @Override
    public void onCreate(){
        super.onCreate();

        appContext = this.getApplicationContext();
        // Get the Locale of Device and apply it as default app language.
        applyLocale();

        Mint.initAndStartSession(appContext, "YOUR_MINT_APP_KEY");
    }
}
