package de.solraria.DialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.PrintDriver_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.PrintVehicle_3_Dot_0;
import de.solraria.hmi.PrintDriver;
import de.solraria.hmi.PrintVehicle;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Dialog that picks UTC or local time for a printout. On confirm it hands status, option and the
 * chosen code to the object getActivity() returns. The change button asks that object for a date picker
 * bounded by the stored range.
 */
public class PrintSettingsDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    LinearLayout parentLayout;
    LinearLayout rowDates;

    private Button utcButton,localButton,confirmButton,changeButton;
    private TextView startDateText,endDateText,selectedDateText;
    private String timeZoneCode, pendingCode = "";
    private String option;
    private Integer status;
    private Dialog dialog;
    private RelativeLayout rowLayout;
    private long oldestDateMillis = 0,newestDateMillis = 0, selectedDateMillis;

    /**
     * Each key written here is read back by the same name in onResume(). Renaming one side makes onResume() get
     * 0 or null instead.
     */
    public static PrintSettingsDialog newInstance(int status, String selectionString, long oldestPrintoutDate,long newestPrintoutDate, long selectedPrintoutDate) {
        PrintSettingsDialog newFragment = new PrintSettingsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("status",status);
        arguments.putString("option",selectionString);
        arguments.putLong("newestPrintoutDateLong", newestPrintoutDate);
        arguments.putLong("oldestPrintoutDateLong", oldestPrintoutDate);
        arguments.putLong("selectedPrintoutDateLong", selectedPrintoutDate);
        newFragment.setArguments(arguments);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Any failure while committing is swallowed, so the dialog does not appear and the caller
        // is not told.
        try
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e)
        {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.licence_theme_no_border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_print_settings);

        // onResume() and onClick use these views without a null check, so every id must exist in
        // dialog_print_settings.
        utcButton = (Button) dialog.findViewById(R.id.utc);
        localButton = (Button) dialog.findViewById(R.id.local);
        changeButton = (Button) dialog.findViewById(R.id.change);
        selectedDateText = (TextView) dialog.findViewById(R.id.selected_date);
        confirmButton = (Button) dialog.findViewById(R.id.confirm_button);
        rowLayout = (RelativeLayout) dialog.findViewById(R.id.row_rl);
        rowDates = (LinearLayout) dialog.findViewById(R.id.row_dates);
        parentLayout = (LinearLayout)dialog.findViewById(R.id.print_dialog_parent);
        startDateText = (TextView) dialog.findViewById(R.id.start_date);
        endDateText = (TextView) dialog.findViewById(R.id.end_date);

        this.dialog = dialog;
        return this.dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {

        if (v.getId() == R.id.confirm_button)
        {
            // Only the first matching type is served. For any other type of getActivity() the click does
            // nothing. PrintDriver alone uses showStartDatePicker below.
            if (getActivity() instanceof PrintDriver) {
                ((PrintDriver) getActivity()).sendPrintCommand(status, option, timeZoneCode);
            } else if (getActivity() instanceof PrintDriver_3_Dot_0) {
                ((PrintDriver_3_Dot_0) getActivity()).sendPrintCommand(status, option, timeZoneCode);
            } else if (getActivity() instanceof PrintVehicle) {
                ((PrintVehicle) getActivity()).sendPrintCommand(status, option, timeZoneCode);
            } else if (getActivity() instanceof PrintVehicle_3_Dot_0) {
                ((PrintVehicle_3_Dot_0) getActivity()).sendPrintCommand(status, option, timeZoneCode);
            }
        }

        else if (v.getId() == R.id.utc) {
            utcButton.setBackgroundResource(R.drawable.blue_button_drawables);
            localButton.setBackgroundResource(R.drawable.transparent_button_drawable);
            // Confirm sends whichever code was set last: "01" from this button or the default in
            // onResume(), "02" from the local button.
            timeZoneCode = "01";
        }
        else if (v.getId() == R.id.local) {
            localButton.setBackgroundResource(R.drawable.blue_button_drawables);
            utcButton.setBackgroundResource(R.drawable.transparent_button_drawable);
            timeZoneCode = "02";
        }  else if (v.getId() == R.id.change) {

            if (getActivity() instanceof PrintDriver) {
                ((PrintDriver) getActivity()).showStartDatePicker(oldestDateMillis, newestDateMillis);
            }
            else if (getActivity() instanceof PrintDriver_3_Dot_0) {
                ((PrintDriver_3_Dot_0) getActivity()).showDatePicker(oldestDateMillis, newestDateMillis);
            }
            else if (getActivity() instanceof PrintVehicle) {
                ((PrintVehicle) getActivity()).showDatePicker(oldestDateMillis, newestDateMillis);
            }
            else if (getActivity() instanceof PrintVehicle_3_Dot_0) {
                ((PrintVehicle_3_Dot_0) getActivity()).showDatePicker(oldestDateMillis, newestDateMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        status = getArguments().getInt("status");
        option = getArguments().getString("option");
        oldestDateMillis = getArguments().getLong("oldestPrintoutDateLong");
        newestDateMillis = getArguments().getLong("newestPrintoutDateLong");
        selectedDateMillis = getArguments().getLong("selectedPrintoutDateLong");

        // pendingCode is reset every time onResume() runs; timeZoneCode keeps an earlier choice and only starts as "01".
        pendingCode = "";
        if (timeZoneCode == null)
            timeZoneCode = "01"; //set utc as default
        startDateText.setText(DtcoUtils.formatDate(oldestDateMillis));
        endDateText.setText(DtcoUtils.formatDate(newestDateMillis));
        // Bundle.getInt gives 0 when "status" is missing, so a missing status also hides both date
        // rows. Nothing here makes them visible again.
        if (status == 0) {
            rowLayout.setVisibility(View.GONE);
            rowDates.setVisibility(View.GONE);
        }

        // Listeners are attached only here, so no button reacts until onResume() has filled status,
        // option and the date range.
        confirmButton.setOnClickListener(this);
        utcButton.setOnClickListener(this);
        localButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);

        selectedDateText.setText(DtcoUtils.formatDateTimeWithPattern(DtcoUtils.getLocalDatePattern(getActivity()), selectedDateMillis));
    }


}
