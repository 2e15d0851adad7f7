/*
 * Shows a splash screen with the app title and version, then after three seconds opens the home
 * activity and closes itself. Before that, onCreate migrates the stored device address and pin.
 * When the saved app version matches the current one, it decrypts both with a fixed key and
 * re-encrypts them with the device id; otherwise it clears both and saves the new version. It also
 * starts a location provider and writes an app status into the default shared preferences. A
 * static Handler holds the delayed start, so back presses and recreated screens can cancel it.
 */
package com.drarimex.main;

import lib.location.provider.core.LocationProvider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.util.Date;

public class SplashScreen extends Activity {

    private SharedPreferences preferences;
    private TextView infoView;
    private static Handler handler;
    private String deviceAddress = "";
    private String pin = "";

    /**
     * Wait before the start runnable runs, in milliseconds.
     */
    private int delayMillis = 3000;

    LocationProvider locationProvider;

    @Override
    public void onBackPressed() {
        // Cancels the pending start, so leaving the splash screen does not open the home activity
        // later.
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // update the device address and pin
        if (Preferences.getString2(SplashScreen.this, "appversion").equals(getResources().getString(R.string.versionnumber))) {
            try {
                // Both values are decrypted before either is rewritten, so an exception from a
                // decrypt skips the migration and leaves both stored values as they were.
                deviceAddress = AesCipher.decrypt("EncryptData", Preferences.getString2(SplashScreen.this, "device address"));
                pin = AesCipher.decrypt("EncryptData", Preferences.getString2(SplashScreen.this, "pin"));
                /*encrypt the data with device id*/
                Preferences.putString(SplashScreen.this, "device address", AesCipher.encrypt(DtcoUtils.getDeviceId(SplashScreen.this), deviceAddress));
                Preferences.putString(SplashScreen.this, "pin", AesCipher.encrypt(DtcoUtils.getDeviceId(SplashScreen.this), pin));
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        } else {
            // When the stored version differs from the current one, the address and pin are
            // discarded instead of migrated.
            Preferences.putString(SplashScreen.this, "device address", "");
            Preferences.putString(SplashScreen.this, "pin", "");
            Preferences.putString(SplashScreen.this, "appversion", getResources().getString(R.string.versionnumber));
        }

        // Close this instance when the launcher starts it again on top of an existing task
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Returns before any layout, location provider or delayed start is set up for this
            // duplicate instance.
            finish();
            return;
        }

        try {
            // Start the location provider
            locationProvider = new LocationProvider(
                    SplashScreen.this);
            // Any exception from creating or starting the provider is caught, so the splash screen
            // still goes on.
            locationProvider.start();
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        setContentView(R.layout.splashscreen);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("appstatus", "0");
        // commit writes synchronously, so the read below sees the value just stored.
        editor.commit();

        infoView = (TextView) findViewById(R.id.info);
        // Captured as final for use in the runnable; the default applies only when the key is
        // missing.
        final String appStatus = preferences.getString("appstatus", "1");

        // A recreated screen, after a turn of the device, drops the start that the old one posted
        // and posts its own below.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();

        infoView.setText(getString(R.string.app_title));

        infoView.append(" " + getString(R.string.versionnumber) + MessagingConstants.separator + getString(R.string.infotext_version));
        infoView.append("\n\n" + getString(R.string.infotext1_new));

        final Runnable r = new Runnable() {
            public void run() {
                // Start your app main activity
                if (appStatus.equals("0")) {
                    // Status 0 opens the home screen with a slide-up transition, and finish
                    // removes the splash from the back stack.
                    startActivity(new Intent(SplashScreen.this, Home.class));
                    overridePendingTransition(R.anim.slide_in_from_bottom_to_top, 0);
                    finish();
                } else if (appStatus.equals("1")) {
                    // With status 1 the splash stays open, and privilege expiry is checked only
                    // when the stored BackPressed flag is true.
                    long currTime = new Date().getTime();
                    String isBackPressed = preferences.getString("BackPressed", "false");
                    if (isBackPressed.equalsIgnoreCase("true")) {
                        if (DtcoUtils.isPrivilegeExpired(currTime, SplashScreen.this)) {
                            DtcoUtils.onPrivilegeExpired(SplashScreen.this);
                        }
                    }
                }

            }
        };


        // Runs on the main thread after delayMillis, 3000 ms here.
        handler.postDelayed(r, delayMillis);

    }


    @Override
    protected void onStop() {
        // Leaves the posted start in place, so it still runs if the screen stops before the delay
        // ends.
        super.onStop();
    }

}
