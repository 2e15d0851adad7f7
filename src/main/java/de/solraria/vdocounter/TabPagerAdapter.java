/*
 * Supplies the three counter tabs to a ViewPager and pushes one TachoRecord, fixed at
 * construction, into them. getItem creates the fragments by position. ViewPager calls
 * getItemPosition for each live page after notifyDataSetChanged, and it hands the record to that
 * fragment before returning the default result.
 */
package de.solraria.vdocounter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.solraria.util.codec.TachoRecord;

public class TabPagerAdapter  extends FragmentStatePagerAdapter {

    private TachoRecord summary;

    public TabPagerAdapter(FragmentManager fm, TachoRecord summary) {
        super(fm);
        this.summary = summary;
    }

    /**
     * The inherited result is POSITION_UNCHANGED, so pages are kept and updated in place rather
     * than recreated.
     */
    @Override
    public int getItemPosition(Object object) {

        // hand the current counter data to the fragment
        DrivingTimeFragment drivingTimeFragment = null;
        DailyRestFragment dailyRestFragment = null;
        SummaryTabFragment summaryTabFragment = null;

        if (object instanceof DrivingTimeFragment) {
            drivingTimeFragment = (DrivingTimeFragment) object;
        } else if (object instanceof DailyRestFragment) {
            dailyRestFragment = (DailyRestFragment) object;
        } else if (object instanceof SummaryTabFragment) {
            summaryTabFragment = (SummaryTabFragment) object;
        }

        if (drivingTimeFragment != null)
            drivingTimeFragment.setCounterData(summary);
        if (dailyRestFragment != null)
            dailyRestFragment.setCounterData(summary);
        if (summaryTabFragment != null)
            summaryTabFragment.updateSummary(summary);

        return super.getItemPosition(object);
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // Positions outside 0 to 2 fall back to the driving-time tab; with getCount at 3 the pager
        // does not ask for them.
        switch (position) {

            case 0:
                return DrivingTimeFragment.newInstance("c1");
            case 1:
                return DailyRestFragment.newInstance("d1");
            case 2:
                return SummaryTabFragment.newInstance("w1");
            default:
                return DrivingTimeFragment.newInstance("c1");
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
