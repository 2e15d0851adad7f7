/*
 * Persists two boolean printout options per sequence type, UTC time and current day, in the app's
 * default SharedPreferences. Each of the three handled SequenceId values has its own pair of keys.
 * For any other value the getters and hasStoredSetting return false, and the setters commit an
 * edit with nothing in it. One shared instance is created lazily from the first Context passed to
 * getInstance, and later calls return it and ignore their argument.
 */
package de.solraria.dtcorc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class PrintoutPreferences {

    /**
     * Set on the first getInstance call and never cleared, so it lives as long as the class.
     */
    protected static PrintoutPreferences instance;
    protected SharedPreferences preferences;
    protected Resources resources;

    private PrintoutPreferences(Context context) {
        this.resources    = context.getResources();
        this.preferences    = PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static PrintoutPreferences getInstance(Context context) {
        if(null == instance) {
            instance = new PrintoutPreferences(context);
        }
        return instance;
    }
    public void setUtcTime(PrintoutSequence2.SequenceId printId, boolean selected) {
       final SharedPreferences.Editor editor = preferences.edit();
        switch (printId) {
            case eSequenceID_Driver24HPrintout:
                editor.putBoolean("isDriverDayUTCTime", selected);
                break;
            case eSequenceID_DriverActivitiesPrintout:
                editor.putBoolean("isDriverActUTCTime",selected);
                break;
            case eSequenceID_VehicleDiagramPrintout:
                editor.putBoolean("isVehicleDiagActUTCTime",selected);
                break;
        }
        // commit writes to storage before it returns, so a read that follows sees the new value.
        editor.commit();
    }
    /**
     * Returns true as soon as either key of the pair exists. For example, after only setUtcTime
     * was called for driver activities, the result is true; the dialog then reads both options,
     * and the missing current-day key falls back to true.
     */
    public boolean hasStoredSetting(PrintoutSequence2.SequenceId printId) {
        boolean ret = false;
        switch(printId) {
            case eSequenceID_Driver24HPrintout:
                if (preferences.contains("isDriverDayUTCTime") || preferences.contains("isDriverDayCurrDay")) {
                    ret = true;
                }
                break;
            case eSequenceID_DriverActivitiesPrintout:
                if (preferences.contains("isDriverActUTCTime") || preferences.contains("isDriverActCurrDay")) {
                    ret = true;
                }
                break;
            case eSequenceID_VehicleDiagramPrintout:
                if (preferences.contains("isVehicleDiagActUTCTime") || preferences.contains("isVehicleDiagActCurrDay")) {
                    ret =true;
                }
                break;
        }
        return ret;
    }
    public void setCurrentDay(PrintoutSequence2.SequenceId printId, boolean checked) {
        final SharedPreferences.Editor editor = preferences.edit();
        switch (printId) {
            case eSequenceID_Driver24HPrintout:
                editor.putBoolean("isDriverDayCurrDay", checked);
                break;
            case eSequenceID_DriverActivitiesPrintout:
                editor.putBoolean("isDriverActCurrDay",checked);
                break;
            case eSequenceID_VehicleDiagramPrintout:
                editor.putBoolean("isVehicleDiagActCurrDay",checked);
                break;
        }
        editor.commit();
    }
    public boolean isUtcTime(PrintoutSequence2.SequenceId printId) {
        boolean selection = false;
        switch (printId) {
            case eSequenceID_Driver24HPrintout:
                // A missing key yields true, which matches the dialog's default selections. The
                // initial false is returned only for sequence types not listed here.
                selection = preferences.getBoolean("isDriverDayUTCTime",true);
                break;
            case eSequenceID_DriverActivitiesPrintout:
                selection = preferences.getBoolean("isDriverActUTCTime",true);
                break;
            case eSequenceID_VehicleDiagramPrintout:
                selection = preferences.getBoolean("isVehicleDiagActUTCTime",true);
                break;
        }
        return selection;
    }
    public boolean isCurrentDay(PrintoutSequence2.SequenceId printId) {
        boolean selection = false;
        switch (printId) {
            case eSequenceID_Driver24HPrintout:
                // As in isUtcTime, an unset key reads as true, and the initial false is returned
                // only for types not listed.
                selection = preferences.getBoolean("isDriverDayCurrDay",true);
                break;
            case eSequenceID_DriverActivitiesPrintout:
                selection = preferences.getBoolean("isDriverActCurrDay",true);
                break;
            case eSequenceID_VehicleDiagramPrintout:
                selection = preferences.getBoolean("isVehicleDiagActCurrDay",true);
                break;
        }
        return selection;
    }
}
