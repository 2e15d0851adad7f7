/*
 * Screen that shows region names from a resource array in a list, under the shared custom title
 * bar with back and edit buttons and a SmartLink status icon. onCreate loads three string arrays
 * but hands only the names to RegionListAdapter. The icon reflects the stored connection flag, and
 * tapping it shows the last stored connection time. On destroy the stored region key preference is
 * reset to an empty string.
 */
package de.solraria.hmi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.adapter.RegionListAdapter;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class Regions extends Activity {

    private ImageView smartLinkStatusIcon;
    SharedPreferences prefs;
    /**
     * Filled in onCreate from region_names, region_hex and region_codes, and null before that.
     */
    public String[] regionNames;
    public String[] regionHex;
    public String[] regionCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView. The result decides whether custom_top_bar replaces the
        // window title.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);
        setContentView(R.layout.begin_country_list);

        Button retunBackButton = (Button) findViewById(R.id.back_Button_begcountry);
        retunBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        regionNames = getResources().getStringArray(R.array.region_names);
        regionHex = getResources().getStringArray(R.array.region_hex);
        regionCodes = getResources().getStringArray(R.array.region_codes);
        // Only the names are handed to the adapter; the hex and code arrays stay in the public
        // fields.
        final RegionListAdapter regionListAdapter = new RegionListAdapter(this, regionNames);
        ListView regionList = (ListView) findViewById(R.id.begcountry_command_list);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        regionList.setAdapter(regionListAdapter);
        TextView headText = (TextView) findViewById(R.id.begcountry_head);
        headText.setText(getResources().getString(R.string.select_region));

        if (customTitleSupported) {

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }

        Button editButton = (Button) findViewById(R.id.edit_button_custom);
        editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                openOptionsMenu();
            }
        });

        ImageView backButton = (ImageView) findViewById(R.id.back_button_custom);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

        smartLinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        TextView customHeadText = (TextView) findViewById(R.id.head_custom);
        customHeadText.setSelected(true);
        customHeadText.setText(getResources().getString(
                R.string.change_begin_country));

        smartLinkStatusIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The toast shows the stored "connectionestablished" text, or only the label if
                // nothing was stored.
                Toast.makeText(Regions.this,
                        getResources().getString(R.string.lastupdatedon)
                        + "  "
                        + prefs.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();

            }
        });

        // The flag stored by other screens, for example false written by
        // PrintVehicle.onDisconnected, so the icon shows the last recorded state.
        boolean isSmartlinkConnected = Preferences.getBoolean2(this, "is dtco connected");

        updateSmartLinkIcon(isSmartlinkConnected);

        setLenierLayoutVisibility(View.GONE);

    }

    /**
     * The region key is cleared on every destroy, including when the activity is recreated after a
     * configuration change.
     */
    @Override
    protected void onDestroy() {
        Preferences.putString(this, HexCodes.regionKey, "");
        super.onDestroy();
    }

    /**
     * Posted to the UI thread; the null check covers a call made before the icon has been looked
     * up.
     */
    private void updateSmartLinkIcon(final boolean isConnected) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(smartLinkStatusIcon != null) {
                    if(true == isConnected) {
                        smartLinkStatusIcon.setImageResource(R.drawable.smartlink_online_small);
                    } else {
                        smartLinkStatusIcon.setImageResource(R.drawable.smartlink_offline_small);
                    }
                }
            }
        });
    }

    public void onClick(View v) {
        DtcoUtils.applySystemLanguage(this);
    }

    /**
     * Shows or hides the view with id lenierlayout; onCreate hides it.
     */
    public void setLenierLayoutVisibility(int visibility) {

        View linearLayout = findViewById(R.id.lenierlayout);

        linearLayout.setVisibility(visibility);

    }

    /**
     * Default back handling finishes the activity, which then reaches onDestroy and the region key
     * reset.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
