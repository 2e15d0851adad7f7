/*
 * Shows one day's calendar detail: date, distance, vehicle registration, odometer and country
 * values, and a list of activity periods. onCreate reads the values from intent extras, sets up
 * the custom title bar and list header, then calls loadEntries to decode the hex "data" extra into
 * ServerConfig rows. It then calls populateViews to bind those rows through CalendarDetailAdapter.
 * onResume sizes the list to its row count, and a configuration change clears and re-decodes the
 * rows. The entries list, rawData and date fields are shared by these steps, so loadEntries must
 * run before populateViews.
 */
package de.solraria.calendar.download;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.adapter.CalendarDetailAdapter;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.ServerConfig;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Calendar_Detail extends Activity {
    private ImageView rightDirection1View;
    private ImageView rightDirection2View;
    /**
     * Holds the most recently created instance; it is assigned in onCreate and never cleared in
     * this class.
     */
    static public Calendar_Detail current;
    private String odometerStartText;
    private String odometerEndText;
    private String countryEndText;
    private String vrn;
    private String countryStartText;
    private TextView cardNumberView;
    private TextView odometerStartView;
    private TextView odometerEndView;
    private TextView countryStartView;
    private TextView countryEndView;
    private TextView distanceView;
    private TextView driverNameView;
    private View syncedView;
    private static final String TAG = "Calendar_Detail";
    public int position;
    private String distanceText;
    private String rawData = null;
    private TextView vrnView;
    private TextView headingView;
    private ListView listView = null;
    private ArrayList<ServerConfig> entries = null;
    private Date date;
    private TextView dateView;
    private CalendarDetailAdapter adapter = null;
    private Button backButton;
    private ImageView smartlinkStatusView;
    private SharedPreferences preferences;
    private String cachedData;
    private String activityIconId;
    private String cardNumber;
    private String driverName;
    private ImageView iconView;
    private ImageView topBarBackButton;
    private TextView topBarTitle;
    private boolean updatePending;
    View headerView;
    private Button editButton;
    private int dividerTotal;

    /**
     * Turns a minute count into "HH:MM": 480 gives hours 8 and minutes 0, so "08:00"; 45 gives
     * "00:45". A count of 6000 or more matches neither branch and yields "00:00". A negative count
     * takes the first branch, so -5 yields "00:0-5", and loadEntries relies on that minus sign.
     */
    private String formatDuration(int dividerTotal) {
        StringBuilder text = new StringBuilder();
        long hours = 0;
        long minutes = 0;
        if (dividerTotal < 60) {
            minutes = dividerTotal;
        } else if (dividerTotal < 6000) {
            hours = dividerTotal / 60;
            minutes = (int) (dividerTotal - 60 * hours);
        }

        if (hours > 0) {
            text.append(twoDigits(hours));
            text.append(":");
        } else {
            text.append("00:");
        }
        text.append(twoDigits(minutes));
        return text.toString();
    }

    /**
     * Pads values below 10 with one zero, so 7 becomes "07". Hours from formatDuration stay at 99
     * or less, because its input stays below 6000.
     */
    private String twoDigits(long number) {
        return (number < 10) ? "0" + number : new Long(number).toString();
    }

    private void populateViews() {
        DtcoUtils.applySystemLanguage(this);
        // The adapter is built once around the entries list object itself, so later calls that
        // refill that same list reuse it.
        if (adapter == null) {
            adapter = new CalendarDetailAdapter(this, entries);
        }

        // Repeated calls, as after a configuration change, would otherwise stack a second copy of
        // the header.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView, null, false);
        }
        listView.setAdapter(adapter);
        rightDirection1View = (ImageView) findViewById(R.id.rightDirection1);
        rightDirection2View = (ImageView) findViewById(R.id.rightDirection2);
        vrnView = (TextView) findViewById(R.id.tvValue_vrn);
        dateView = (TextView) findViewById(R.id.tv_calendar_date);
        odometerStartView = (TextView) findViewById(R.id.tvValue_odometer_start);
        odometerEndView = (TextView) findViewById(R.id.tvvalue_odometer_end);
        countryStartView = (TextView) findViewById(R.id.tvValue_country_start);
        countryEndView = (TextView) findViewById(R.id.tvvalue_country_end);
        distanceView = (TextView) findViewById(R.id.tvvalue_distance);
        // An arrow is shown only when both of its texts are non-null and non-empty; nothing here
        // hides it again once it is shown.
        if (odometerStartText != null && odometerEndText != null
                && !odometerStartText.equals(new String()) && !odometerEndText.equals(new String())) {
            rightDirection1View.setVisibility(View.VISIBLE);
        }
        if (countryStartText != null && countryEndText != null
                && !countryStartText.equals(new String()) && !countryEndText.equals(new String())) {
            rightDirection2View.setVisibility(View.VISIBLE);
        }
        // Month names follow the JVM default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        String dateStr = sdf.format(date);
        dateView.setText(dateStr);

        // vrn is assigned only when the intent carries calendarVrn, so that extra must be present
        // for this trim.
        vrnView.setText(vrn.trim());

        odometerStartView.setText(odometerStartText);
        odometerEndView.setText(odometerEndText);
        distanceView.setText(distanceText);
        countryStartView.setText(countryStartText);
        countryEndView.setText(countryEndText);


    }

    /**
     * Posts the image change to the UI thread and does nothing if the status view has not been
     * found.
     */
    private void updateSmartlinkStatus(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (smartlinkStatusView != null) {
                    if (true == status) {
                        smartlinkStatusView.setImageResource(R.drawable.smartlink_online_small);
                    } else {
                        smartlinkStatusView.setImageResource(R.drawable.smartlink_offline_small);
                    }
                }
            }
        });
    }

    /**
     * Load entries for the calendar.
     */
    private void loadEntries() {
        // Without the data extra, entries stay empty and date is not set.
        if (rawData == null) {
            return;
        }
        if (null != preferences.getString("data", "")) {
            cachedData = preferences.getString("data", "");
        }
        // Hex characters 8 to 15 hold a 32-bit count of seconds since the epoch, multiplied by
        // 1000 to give the milliseconds Date expects.
        date = new Date(
                Long.parseLong(rawData.substring(8, 16), 16) * 1000L);
        // Hex characters 20 to 23 hold the distance; "01F4" parses to 500 and is shown as "500
        // km".
        distanceText = Integer
                .toString(Integer.parseInt(rawData.substring(20, 24), 16))
                + " km";
        // The rest is a run of 4-hex-digit, 16-bit words. A trailing fragment shorter than four
        // characters is dropped by the integer division in the loop bound.
        String additionalRawData = rawData.substring(24);
        // each word starts an entry and also ends the previous one, so the index advances by one word only
        for (int yo = 1; yo <= additionalRawData.length() / 4; ) {
            // The current word is the start. yo then advances and the next word, if any, is the
            // end. The last word has no successor, so its endString stays empty and its entry gets
            // no end time.
            int intSymbol = Integer.parseInt(
                    additionalRawData.substring(yo * 4 - 4, yo * 4), 16);
            String end = Integer.toBinaryString(intSymbol);
            String endString = "";
            yo++;
            if (yo <= additionalRawData.length() / 4) {
                int yoSymbol = Integer.parseInt(
                        additionalRawData.substring(yo * 4 - 4, yo * 4), 16);
                endString = Integer.toBinaryString(yoSymbol);
            }

            // Padding to 16 bits makes each character index stand for a fixed bit. substring(5) is
            // the low 11 bits, a minute count from 0 to 2047; indices 1 to 4 are the flags read
            // below. The word "01E0" is 480, giving "08:00" with every flag bit zero.
            while (end.length() < 16) {
                end = "0" + end;
            }
            // The empty check stops the missing end of the last word from being padded into zeros
            // that would read as a real time.
            while (endString.length() < 16 && endString != "") {
                endString = "0" + endString;
            }
            ServerConfig entry = new ServerConfig();
            entry.setSummary(formatDuration(Integer.parseInt(
                    end.substring(5), 2)));

            if (endString != "") {
                entry.setUrl(formatDuration(Integer.parseInt(
                        endString.substring(5), 2)));
            }

            String titleText = new String();
            // The bit at index 2 picks the inserted title (0) or the not-inserted title (1).
            int cardStatus = Integer.parseInt(end.substring(2, 3), 2);
            switch (cardStatus) {

                case 0:
                    titleText = getResources().getString(R.string.calendardetailinserted);
                    break;
                case 1:
                    titleText = getResources().getString(R.string.calendardetailnotinserted);
                    break;
                default:
                    titleText = getResources().getString(R.string.calendardetailnotknown);
            }

            entry.setTitle(titleText);
            // The bit at index 1 picks single (0) or crew (1) when the card is inserted. With no
            // card, a set bit marks a manual entry, and otherwise the not-known text stays.
            int crewFlag = Integer.parseInt(end.substring(1, 2), 2);
            String detailText = getString(R.string.calendardetailnotknown);
            if (cardStatus == 1) {
                if (crewFlag == 1) {
                    detailText = getString(R.string.manualentry);
                }
            } else {
                detailText = getString(crewFlag == 0 ? R.string.single : R.string.crew);
            }
            entry.setNote(detailText);
            int activity = 0;
            // Indices 3 and 4 together choose the icon: 0 rest, 1 availability, 2 working, 3
            // driving. The word "0800" has only index 4 set, so "01" gives availability.
            switch (Integer.parseInt(end.substring(3, 5), 2)) {

                case 0:
                    activity = R.drawable.rest;
                    break;
                case 1:
                    activity = R.drawable.availability;
                    break;
                case 2:
                    activity = R.drawable.working;
                    break;
                case 3:
                    activity = R.drawable.drivingcustom;
                    break;
                default:
                    activity = 0;
            }

            if (activity != 0) {
                entry.setType(activity);
            }
            // Starts empty, so the last entry, which has no end, still carries a non-null detail.
            entry.setDetail("");
            if (endString != "") {
                String durationend = "";
                // The duration is end minutes minus start minutes: "01E0" then "0258" (480 and
                // 600) differ by 120, giving "02:00". If the end is earlier, the result contains
                // "-", so the end time falls back to the start time and the detail becomes
                // "00.00".
                if ((formatDuration(Integer.parseInt(endString.substring(5),
                        2)
                        - Integer.parseInt(end.substring(5), 2)))
                        .contains("-")) {
                    entry.setUrl(entry.getSummary());
                    durationend = "00.00";
                } else {
                    durationend = formatDuration(Integer
                            .parseInt(endString.substring(5), 2)
                            - Integer.parseInt(end.substring(5), 2));
                }
                entry.setDetail(durationend);
            }
            entries.add(entry);
        }

    }

    /**
     * Sets the list's height so all rows fit without scrolling: 75 dp per row, plus the dividers
     * between rows, plus 45 px. With density 2, five rows and a 1 px divider, dividerTotal is 4
     * and the height is 750 + 4 + 45 = 799 px. The count comes from the adapter the list returns,
     * which includes the added header. Without an adapter, only the scroll flag changes and false
     * is returned.
     */
    public boolean fitListHeight(ListView listviewx) {
        listviewx.setScrollContainer(false);
        ListAdapter listAdapter = listviewx.getAdapter();
        if (listAdapter != null) {
            int totalHeight = listAdapter.getCount();

            dividerTotal = listviewx.getDividerHeight() * (totalHeight - 1);
            ViewGroup.LayoutParams params = listviewx.getLayoutParams();
            params.height = (int) (getResources().getDisplayMetrics().density * 75.0F * totalHeight
                    + dividerTotal + 45.0F);
            listviewx.setLayoutParams(params);
            listviewx.requestLayout();
            return true;

        } else {
            return false;
        }
    }

    /**
     * Clears the rows and decodes them again, so their text resources are read anew, then rebinds
     * them. The adapter holds this same list object, so it has to be cleared in place rather than
     * replaced.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        entries.clear();
        loadEntries();
        populateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and its result decides below
        // whether the custom title layout is installed.
        boolean featureActionBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.calendar_detail);
        DtcoUtils.applySystemLanguage(this);

        listView = (ListView) findViewById(android.R.id.list);
        headerView = getLayoutInflater().inflate(R.layout.caldtcoparam_header, null);
        entries = new ArrayList<ServerConfig>();
        backButton = (Button) findViewById(R.id.back_Button_caldetails);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headingView = (TextView) findViewById(R.id.caldetails_head);
        headingView.setText(getString(R.string.heading_det));

        rawData = getIntent().getStringExtra("data");
        current = this;
        updatePending = false;

        getIntent().getStringExtra("lastUpdatedDate");
        activityIconId = getIntent().getStringExtra("driverActivityIconId");
        cardNumber = getIntent().getStringExtra("driverCardNumber");
        driverName = getIntent().getStringExtra("driverName");
        if (getIntent().getStringExtra("calendarVrn") != null) {
            vrn = getIntent().getStringExtra("calendarVrn");
        }

        syncedView = findViewById(R.id.lastSyncedCalendarlView);
        iconView = (ImageView) syncedView.findViewById(R.id.icon);
        cardNumberView = (TextView) syncedView.findViewById(R.id.driverCardNumber);
        driverNameView = (TextView) syncedView.findViewById(R.id.driverName);

        // A missing or zero odometer extra counts as absent, so the text stays null and the arrow
        // stays hidden. A value of 12345 becomes "12345", then the separator, then the kilometer
        // label.
        if (getIntent().getIntExtra("odometer start", 0) != 0) {
            odometerStartText = String.valueOf(getIntent().getIntExtra("odometer start", 0)) + MessagingConstants.separator + getString(R.string.kilometer);
        }
        if (getIntent().getIntExtra("odometer stop", 0) != 0) {
            odometerEndText = String.valueOf(getIntent().getIntExtra("odometer stop", 0)) + MessagingConstants.separator + getString(R.string.kilometer);
        }
        countryStartText = getIntent().getStringExtra("country begin");
        countryEndText = getIntent().getStringExtra("country end");

        if (cardNumber != null) {
            cardNumberView.setText(cardNumber.trim());
        }
        if (driverName != null) {
            driverNameView.setText(driverName);
        }
        if (featureActionBar) {
            // The custom title layout can be applied only after the content view exists, and only
            // if the feature request succeeded.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.custom_top_bar);
        }

        smartlinkStatusView = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        editButton = (Button) findViewById(R.id.edit_button_custom);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openOptionsMenu();

            }
        });
        editButton.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smartlinkStatusView
                .getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        smartlinkStatusView.setLayoutParams(params);

        topBarBackButton = (ImageView) findViewById(R.id.back_button_custom);
        topBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topBarTitle = (TextView) findViewById(R.id.head_custom);
        topBarTitle.setSelected(true);
        topBarTitle.setText(getResources().getString(R.string.daylog));
        smartlinkStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lastUpdatedOn = getResources().getString(R.string.lastupdatedon);
                // Shows the stored "connectionestablished" value, or an empty string if it was
                // never stored.
                String lastUpdatedDate = preferences.getString("connectionestablished", "");
                Toast.makeText(Calendar_Detail.this, lastUpdatedOn + "  " + lastUpdatedDate, Toast.LENGTH_LONG).show();
            }
        });
        // Only the disconnected state is set here; when connected, the icon keeps the image from
        // the layout.
        boolean isDtcoConnected = Preferences.getBoolean2(this, "is dtco connected");
        if (false == isDtcoConnected) {
            updateSmartlinkStatus(Boolean.FALSE);
        }
        // preferences must be set before loadEntries, which reads from it, and before the status
        // icon's click handler can run.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        position = 0;
        loadEntries();
        populateViews();
    }

    @Override
    protected void onResume() {
        // onCreate has attached the adapter by now, so the height reflects the decoded rows.
        fitListHeight(listView);

        super.onResume();

    }

}
