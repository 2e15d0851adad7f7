/*
 * Builds a hex command string for correcting the clock and passes it on when confirm is pressed.
 * The arguments are read in onResume() each time it runs, which also sets labels and attaches
 * listeners. With status 101, the two buttons move the shown time by one minute and rewrite bytes
 * taken from option. With status 102, they move it by 30 minutes and pick a fixed command based on
 * offset. onResume() ends by clicking the utc button in code, so a command and a shown time are
 * already set before the user touches anything.
 */
package de.solraria.DialogFragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.EntryVehicle_3_Dot_0;
import de.solraria.hmi.EntryVehicle;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeCorrectDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private TextView settingsLabel,dateText,timeText;
    private Button utcButton,localButton,confirmButton;
    private Integer status;
    private String option,command = "";
    /**
     * For status 101, onResume() parses these from option as the hour byte and the minute byte
     * divided by 4. The utc handler changes offsetQuarters for a moment and then restores it, so
     * both values stay as parsed between presses.
     */
    private int offsetHours = 0, offsetQuarters = 0;
    /**
     * Offset code from the arguments. Status 102 only compares it with "5F", "9B" and "7D".
     */
    private String hexHours = "", hexMinutes = "", offset = "";
    /**
     * Millisecond time used as the base for the date and time shown after each button press.
     */
    private long currentTimeDtco;

    public static TimeCorrectDialog newInstance(int status, String option, String offsetTimeZone, long currentTime)
    {
        TimeCorrectDialog newFragment = new TimeCorrectDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("status",status);
        arguments.putString("option",option);
        arguments.putString("offset",offsetTimeZone);
        arguments.putLong("currentTimeDtco", currentTime);
        newFragment.setArguments(arguments);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(1, R.style.dialog_custom); // 1: style without title
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before onResume(), which uses these views without a null check, so every id must
        // exist in dialog_time_correct.
        View view = inflater.inflate(R.layout.dialog_time_correct, container, false);
        settingsLabel = (TextView) view.findViewById(R.id.settings_label);
        dateText = (TextView) view.findViewById(R.id.date);
        timeText = (TextView) view.findViewById(R.id.time);
        utcButton = (Button) view.findViewById(R.id.utc);
        localButton = (Button) view.findViewById(R.id.local);
        confirmButton = (Button) view.findViewById(R.id.confirm_button);

        // Only confirm is wired here. utc and local get listeners in onResume(), and only for status 101
        // or 102.
        confirmButton.setOnClickListener(this);

        return view;
    }


    /**
     * The transaction is committed even after state is saved, and any exception is dropped, so the
     * caller gets no sign of whether the dialog was added.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message means tearing down the view of a retained fragment does not
        // send a dismiss for its dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.confirm_button) {

            // The command is whatever the last utc or local handler left. It stays "" if none of
            // them set it, for example with a status other than 101 or 102.
            if (getActivity() instanceof EntryVehicle) {
                ((EntryVehicle) getActivity()).sendCommand(command);
            }
            else if (getActivity() instanceof de.solraria.DTCO_3_DOT_0.EntryVehicle_3_Dot_0) {
                ((EntryVehicle_3_Dot_0) getActivity()).dismissTimeCorrectDialog(command);
            }
        } else if (v.getId() == R.id.utc) {

            if (status == 102) {
                // Only the display moves back by 30 minutes; the value in currentTimeDtco is not
                // changed.
                long time = currentTimeDtco - 30 * 60000 ; //subtract 30 min
                dateText.setText(DtcoUtils.formatDate(time));
                timeText.setText(DtcoUtils.formatTime(time));

                // This same offset check appears in the local branch, so for "7D" or "9B" the
                // command and the disabled button depend only on offset, not on which button was
                // pressed. For "5F" the command keeps its earlier value.
                if (offset.equals("7D")) { //disable the -30
                    command = "2EF90D9B";
                    localButton.setBackgroundResource(R.drawable.blue_button_drawables);
                    utcButton.setBackgroundResource(R.drawable.disabled_button);
                    utcButton.setEnabled(false);
                } else if (offset.equals("9B")) { //disable the +30
                    command = "2EF90D7D";
                    utcButton.setBackgroundResource(R.drawable.blue_button_drawables);
                    localButton.setBackgroundResource(R.drawable.disabled_button);
                    localButton.setEnabled(false);
                }
            } else if (status == 101) {
                // Saved so that offsetQuarters can be restored below after the borrow arithmetic.
                int previousHours = offsetHours, previousQuarters = offsetQuarters;

                long time = currentTimeDtco - 1 * 60000 ; //subtract 1 min
                dateText.setText(DtcoUtils.formatDate(time));
                timeText.setText(DtcoUtils.formatTime(time));

                utcButton.setBackgroundResource(R.drawable.blue_button_drawables);
                localButton.setBackgroundResource(R.drawable.transparent_button_drawable);

                // Example: minute byte "F0" is 240, which onResume() stores as 60. Then 60 - 58 = 2,
                // scaled by 4 to 8 and sent as "08". The field gets its stored value back below, so
                // a second press starts from 60 again.
                offsetQuarters -= 58;

                if (offsetQuarters < 0) {
                    // borrow from the hour part; the stored hour count itself is left as it is
                    int totalMinutes = offsetHours *  60 + offsetQuarters;
                    // Example: with offsetHours 3 and offsetQuarters 8, 8 - 58 = -50, so the total
                    // is 180 - 50 = 130. That gives 2 hours and a remainder of 10, scaled by 4 to
                    // 40, so the bytes become "28" and "02".
                    int hours = totalMinutes / 60 ;
                    offsetQuarters = (totalMinutes % 60) * 4;
                    hexHours = Integer.toHexString(hours);
                } else {
                    // the hour byte is the one parsed by onResume(), also after the local button
                    hexHours = Integer.toHexString(offsetHours);
                    offsetQuarters = offsetQuarters * 4;
                }

                // Integer.toHexString gives lowercase digits with no leading zero, so single
                // digits get padded below.
                hexMinutes = Integer.toHexString(offsetQuarters);
                offsetQuarters = previousQuarters;

                if (hexMinutes.length() < 2)
                    hexMinutes = "0" + hexMinutes;

                if (hexHours.length() < 2)
                    hexHours = "0" + hexHours;

                // Chars 6 to 9 of option are replaced, minute byte first and hour byte second, in
                // the order onResume() parsed them. Chars 10 to 21 are copied, so option needs at least
                // 22 chars.
                command = "2EFE07" + hexMinutes + hexHours + option.substring(10,22);
            }
        } else if (v.getId() == R.id.local) {
            if (status == 102) {

                long time = currentTimeDtco + 30 * 60000 ; //add 30 min
                dateText.setText(DtcoUtils.formatDate(time));
                timeText.setText(DtcoUtils.formatTime(time));

                if (offset.equals("7D")) { //disable the -30
                    command = "2EF90D9B";
                    localButton.setBackgroundResource(R.drawable.blue_button_drawables);
                    utcButton.setBackgroundResource(R.drawable.disabled_button);
                    utcButton.setEnabled(false);
                } else if (offset.equals("9B")) { //disable the +30
                    command = "2EF90D7D";
                    utcButton.setBackgroundResource(R.drawable.blue_button_drawables);
                    localButton.setBackgroundResource(R.drawable.disabled_button);
                    localButton.setEnabled(false);
                } else {
                    // With status 102 and an offset other than "7D" or "9B", the time text is
                    // updated but the command stays as it was.
                    return;
                }
            } else if (status == 101) {
                long time = currentTimeDtco + 1 * 60000 ; //add 1 min
                dateText.setText(DtcoUtils.formatDate(time));
                timeText.setText(DtcoUtils.formatTime(time));

                utcButton.setBackgroundResource(R.drawable.transparent_button_drawable);
                localButton.setBackgroundResource(R.drawable.blue_button_drawables);

                // Each press sends the hour byte parsed by onResume() plus one. The minute byte is
                // copied unchanged from option.
                hexHours = Integer.toHexString(offsetHours + 1);

                if (hexHours.length() < 2)
                    hexHours = "0" + hexHours;

                // Like the utc branch, this needs option to be at least 22 chars long.
                command = "2EFE07" + option.substring(6, 8) + hexHours + option.substring(10,22);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // These reads overwrite the fields each time onResume() runs, so a button choice that
        // changed only the display does not carry over.
        status = getArguments().getInt("status");
        option = getArguments().getString("option");
        offset = getArguments().getString("offset");
        currentTimeDtco = getArguments().getLong("currentTimeDtco");

        if (status == 101) {
            settingsLabel.setText(getResources().getString(R.string.correct_utc));
            utcButton.setText(getResources().getString(R.string.minus_1_min));
            localButton.setText(getResources().getString(R.string.plus_1_min));

            // Example: if chars 8 to 9 of option are "0A", offsetHours becomes 10.
            hexHours = option.substring(8, 10);
            offsetHours = Integer.parseInt(hexHours, 16);

            hexMinutes = option.substring(6, 8);
            offsetQuarters = Integer.parseInt(hexMinutes, 16);
            // Integer division drops the low two bits, so "F0" (240) and "F3" (243) both give 60.
            offsetQuarters = offsetQuarters / 4;

            utcButton.setOnClickListener(this);
            localButton.setOnClickListener(this);
        } else if (status == 102) {
            // For "5F" only the plain label is shown. For "9B" or "7D" a note of +30 or -30 is
            // added on a second line.
            if (offset.equals("5F")) {
                settingsLabel.setText(getResources().getString(R.string.correct_local));
            } else if (offset.equals("9B")) {
                settingsLabel.setText(getResources().getString(R.string.correct_local) + "\n" + getResources().getString(R.string.pos_30));
            } else if (offset.equals("7D")) {
                settingsLabel.setText(getResources().getString(R.string.correct_local) + "\n" + getResources().getString(R.string.neg_30));
            }

            utcButton.setText(getResources().getString(R.string.minus_30_min));
            localButton.setText(getResources().getString(R.string.plus_30_min));
            utcButton.setOnClickListener(this);
            localButton.setOnClickListener(this);
        }

        // This fires the utc handler once, which sets the first command and the shown date and
        // time. For statuses other than 101 or 102, no listener is attached, so nothing runs and
        // command stays "".
        utcButton.performClick();
    }
}
