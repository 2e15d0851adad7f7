/*
 * Displays eight counters from a TachoRecord on one tab, keeps them across recreation and opens a
 * detail dialog when a column is tapped. Data arrives through updateSummary, which stores the
 * record and fills the views at once when attached. onActivityCreated replays the stored record
 * later, and both methods hide the eighth column unless the DTCO version read from the activity
 * passes a version test. onSaveInstanceState saves the displayed texts and onCreateView restores
 * them, so after recreation the texts come from the Bundle until a new record arrives. onClick
 * maps each column to its text, description string and drawable and passes them to the activity.
 */
package de.solraria.vdocounter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.util.codec.TachoRecord;

/**
 * Shows eight weekly counters from a TachoRecord in eight clickable columns. Tapping a column
 * opens an info dialog with that column's current text, a description and a picture. The click
 * handler casts getActivity() to VdoCounter.
 */
public class SummaryTabFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Tap targets for the eight counters. onClick tells them apart by the view ids col1 to col8,
     * and column8Layout is the one the version check can hide.
     */
    private LinearLayout column1Layout;
    private LinearLayout column2Layout;
    private LinearLayout column3Layout;
    private LinearLayout column4Layout;
    private LinearLayout column5Layout;
    private LinearLayout column6Layout;
    private LinearLayout column7Layout;
    private LinearLayout column8Layout;

    /**
     * Text views filled from the record and read back by onSaveInstanceState and onClick; they
     * stay null until onCreateView has run.
     */
    private TextView durationNextRestView;
    private TextView openCompLastWeekView;
    private TextView cumulatedDrivingTimeView;
    private TextView openCompWeekBeforeLastView;
    private TextView remainingDrivingThisWeekView;
    private TextView openCompSecondWeekBeforeLastView;
    private TextView remainingTimeTillNextRestView;
    private TextView remainingDrivingTillNextRestView;

    /**
     * Last record given to updateSummary, replayed by onActivityCreated. It is null until the
     * first update and is not saved in the Bundle, so a recreated fragment starts with null here.
     */
    private TachoRecord summary;

    /**
     * Stores msg under the key "msg" in the fragment's arguments.
     */
    public static SummaryTabFragment newInstance(String msg) {
        SummaryTabFragment f = new SummaryTabFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(de.solraria.main.activity.R.layout.vdo_tab_3, container, false);
        column1Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col1);
        column2Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col2);
        column3Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col3);
        column4Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col4);
        column5Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col5);
        column6Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col6);
        column7Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col7);
        column8Layout = (LinearLayout) v.findViewById(de.solraria.main.activity.R.id.col8);

        // The fragment itself listens on all eight columns; the per-column logic lives in the
        // switch in onClick.
        column1Layout.setOnClickListener(this);
        column2Layout.setOnClickListener(this);
        column3Layout.setOnClickListener(this);
        column4Layout.setOnClickListener(this);
        column5Layout.setOnClickListener(this);
        column6Layout.setOnClickListener(this);
        column7Layout.setOnClickListener(this);
        column8Layout.setOnClickListener(this);


        durationNextRestView = (TextView) v.findViewById(de.solraria.main.activity.R.id.durationofnextweeklyrestperiod);
        openCompLastWeekView = (TextView) v.findViewById(de.solraria.main.activity.R.id.opencompensationinthelastweek);
        cumulatedDrivingTimeView = (TextView) v.findViewById(de.solraria.main.activity.R.id.cumualtedDrivingTimePreviousAndCurrentWeek);
        openCompWeekBeforeLastView = (TextView) v.findViewById(de.solraria.main.activity.R.id.opencompensationintheweekbeforelast);
        remainingDrivingThisWeekView = (TextView) v.findViewById(de.solraria.main.activity.R.id.remainignDrivingTiemOfCurrentWeek);
        openCompSecondWeekBeforeLastView = (TextView) v.findViewById(de.solraria.main.activity.R.id.opencompensationinthesecondweekbeforelast);
        remainingTimeTillNextRestView = (TextView) v.findViewById(de.solraria.main.activity.R.id.remainingtimetillnextweeklyrestperiod);
        remainingDrivingTillNextRestView=(TextView) v.findViewById(de.solraria.main.activity.R.id.remainingDrivingTimeTillNextWeeklyRestPeriod);

        // When the fragment is recreated, the texts come back under the keys written in onSaveInstanceState(Bundle).
        // A key renamed in only one place restores nothing.
        if (savedInstanceState != null) {
            // getString returns null for a missing key, which TextView shows as empty text.
            // onActivityCreated runs after this and overwrites these texts whenever summary is
            // set.
            durationNextRestView.setText(savedInstanceState.getString("durationOfNextWeeklyRestPeriod"));
            openCompLastWeekView.setText(savedInstanceState.getString("openCompensationInTheLastWeek"));
            cumulatedDrivingTimeView.setText(savedInstanceState.getString("cumulatedDrivingTimeCurrentAndPreviousWeek"));
            openCompWeekBeforeLastView.setText(savedInstanceState.getString("openCompensationInTheWeekBeforeLast"));
            remainingDrivingThisWeekView.setText(savedInstanceState.getString("remainingDrivingTimeOfCurrentWeek"));
            openCompSecondWeekBeforeLastView.setText(savedInstanceState.getString("openCompensationInTheSecondWeekBeforeLast"));
            remainingTimeTillNextRestView.setText(savedInstanceState.getString("remainingTimeTillNextWeeklyRestPeriod"));
            remainingDrivingTillNextRestView.setText(savedInstanceState.getString("remainingDrivingTimeTillNextWeeklyRestPeriod"));

        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The record is stored first. If getActivity() is null, the views are left untouched and onActivityCreated(Bundle) fills
     * them later from the stored field.
     */
    public void updateSummary(TachoRecord summary) {
        this.summary = summary;
        if (getActivity() != null) {
            // The first seven views are filled in the same order as in onActivityCreated, with
            // cumulatedDrivingTimeView taking summary.getDate().
            durationNextRestView.setText(summary.getActivityNames().getDurationOfNextWeeklyRestPeriod());
            openCompLastWeekView.setText(summary.getActivityNames().getOpenCompensationInTheLastWeek());
            cumulatedDrivingTimeView.setText(summary.getDate());
            openCompWeekBeforeLastView.setText(summary.getActivityNames().getOpenCompensationInTheWeekBeforeLast());
            remainingDrivingThisWeekView.setText(summary.getActivityNames().getRemainingDrivingTimeOfCurrentWeek());
            openCompSecondWeekBeforeLastView.setText(summary.getActivityNames().getOpenCompensationInTheSecondWeekBeforeLast());
            remainingTimeTillNextRestView.setText(summary.getActivityNames().getRemainingTimeTillNextWeeklyRestPeriod());

            // the eighth column is only shown for DTCO version 2.2 or 3.0 and later
            if(!de.solraria.util.DtcoUtils.getDtcoVersion(getActivity()).isEmpty())
            {

                // An empty version skips both branches and leaves column 8 visible with its
                // previous text. Otherwise "2.2" anywhere in the string shows the value, and
                // because || short-circuits, parseDouble runs only when that test fails. For
                // example, "3.0" parses to 3.0 >= 3 and shows the value, "2.1" parses to 2.1 and
                // hides the column, and a string that is neither a number nor contains "2.2" makes
                // parseDouble throw NumberFormatException.
                if(de.solraria.util.DtcoUtils.getDtcoVersion(getActivity()).contains("2.2") || (Double.parseDouble(de.solraria.util.DtcoUtils.getDtcoVersion(getActivity())))>=3)
                {
                    remainingDrivingTillNextRestView.setText(summary.getText9());
                }
                else
                {
                    // Nothing in this class makes the column visible again, so once hidden it
                    // stays hidden for the life of this view.
                    column8Layout.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Replays the stored record, which covers an updateSummary call that arrived while getActivity() was
     * null. The field mapping here duplicates updateSummary, so a change in one must be made in
     * the other.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set only when updateSummary ran on this instance. After recreation the field is null, so
        // the texts restored in onCreateView remain.
        if (summary != null) {
            durationNextRestView.setText(summary.getActivityNames().getDurationOfNextWeeklyRestPeriod());
            openCompLastWeekView.setText(summary.getActivityNames().getOpenCompensationInTheLastWeek());
            cumulatedDrivingTimeView.setText(summary.getDate());
            openCompWeekBeforeLastView.setText(summary.getActivityNames().getOpenCompensationInTheWeekBeforeLast());
            remainingDrivingThisWeekView.setText(summary.getActivityNames().getRemainingDrivingTimeOfCurrentWeek());
            openCompSecondWeekBeforeLastView.setText(summary.getActivityNames().getOpenCompensationInTheSecondWeekBeforeLast());
            remainingTimeTillNextRestView.setText(summary.getActivityNames().getRemainingTimeTillNextWeeklyRestPeriod());

            // the eighth column is only shown for DTCO version 2.2 or 3.0 and later
            if(!de.solraria.util.DtcoUtils.getDtcoVersion(getActivity()).isEmpty())
            {
                // Same version rule as in updateSummary; getActivity() is non-null here because
                // the fragment is attached by the time onActivityCreated runs.
                if(de.solraria.util.DtcoUtils.getDtcoVersion(getActivity()).contains("2.2") || (Double.parseDouble(de.solraria.util.DtcoUtils.getDtcoVersion(getActivity())))>=3)
                {
                    remainingDrivingTillNextRestView.setText(summary.getText9());
                }
                else
                {
                    column8Layout.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Saves what the views show rather than the record, because the record is not put in the
     * Bundle, and the keys must match those read in onCreateView. Column 8's text is saved even
     * when that column is hidden.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("durationOfNextWeeklyRestPeriod", durationNextRestView.getText().toString());
        bundle.putString("openCompensationInTheLastWeek", openCompLastWeekView.getText().toString());
        bundle.putString("cumulatedDrivingTimeCurrentAndPreviousWeek", cumulatedDrivingTimeView.getText().toString());
        bundle.putString("openCompensationInTheWeekBeforeLast", openCompWeekBeforeLastView.getText().toString());
        bundle.putString("remainingDrivingTimeOfCurrentWeek", remainingDrivingThisWeekView.getText().toString());
        bundle.putString("openCompensationInTheSecondWeekBeforeLast", openCompSecondWeekBeforeLastView.getText().toString());
        bundle.putString("remainingTimeTillNextWeeklyRestPeriod", remainingTimeTillNextRestView.getText().toString());
        bundle.putString("remainingDrivingTimeTillNextWeeklyRestPeriod", remainingDrivingTillNextRestView.getText().toString());
    }

    @Override
    public void onClick(View view) {

        // These defaults remain only for an unknown id, where the default branch opens no dialog.
        String value = "";
        String desc = "";
        int id = 0;

        // Each case reads the text its column currently shows, a description string and a
        // drawable, then calls showInfoDialog on the activity, so a value restored from the Bundle
        // is reported the same way as one taken from a record.
        switch (view.getId()) {

            case de.solraria.main.activity.R.id.col1:
                value = durationNextRestView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.durationofnextweeklyrestperiod);
                id = de.solraria.main.activity.R.drawable.durationofnextweeklyrestperiod;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            case de.solraria.main.activity.R.id.col2:
                value = openCompLastWeekView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.opencompensationinthelastweek);
                id = de.solraria.main.activity.R.drawable.opencompensationinthelastweek;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            case de.solraria.main.activity.R.id.col3:
                value = cumulatedDrivingTimeView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.cumulateddrivingtimepreviousandcurrentweek);
                id = de.solraria.main.activity.R.drawable.driver1cumulateddrivingtimepreviousandcurrentweek;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            case de.solraria.main.activity.R.id.col4:
                value = openCompWeekBeforeLastView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.opencompensationintheweekbeforelast);
                id = de.solraria.main.activity.R.drawable.opencompensationintheweekbeforelast;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            case de.solraria.main.activity.R.id.col5:
                value = remainingDrivingThisWeekView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.remainingdrivingtimeofcurrentweek);
                id = de.solraria.main.activity.R.drawable.remainingdrivingtimeofcurrentweek;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            case de.solraria.main.activity.R.id.col6:
                value = openCompSecondWeekBeforeLastView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.opencompenstationinthesecondweekbeforelast);
                id = de.solraria.main.activity.R.drawable.opencompensationinthesecondndweekbeforelast;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            case de.solraria.main.activity.R.id.col7:
                value = remainingTimeTillNextRestView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.remainingtimetillnextweeklyrestperiod);
                id = de.solraria.main.activity.R.drawable.remainingtimetillnextweeklyrestperiod;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;

            // Column 8 has its own drawable. A view set to GONE receives no taps, so this case
            // runs only when the version check left the column visible.
            case de.solraria.main.activity.R.id.col8:
                value = remainingDrivingTillNextRestView.getText().toString();
                desc = getString(de.solraria.main.activity.R.string.remainingdrivingtimetillnextweeklyrestperiod);
                id = de.solraria.main.activity.R.drawable.remainingtimetillnextweeklyrestperiod_new;
                ((VdoCounter)getActivity()).showInfoDialog(value, desc, id);

                break;
            default:
                break;
        }


    }

}
