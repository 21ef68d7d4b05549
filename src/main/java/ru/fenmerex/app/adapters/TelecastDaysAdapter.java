/*
 * Pages a channel's programme guide by day, one TelecastsPageFragment per page. Positions map to
 * days relative to the moment of construction: position 27 (INIT_ITEM) is today, position 0 is 27
 * days back, and the last position, 34, is 7 days ahead. Tab titles are words for yesterday
 * through the day after tomorrow, weekday names for the rest of the past week, and day and month
 * otherwise.
 */
package ru.fenmerex.app.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import org.joda.time.DateTime;

import ru.fenmerex.app.R;
import ru.fenmerex.app.fragments.TelecastsPageFragment;

public class TelecastDaysAdapter extends FragmentStatePagerAdapter {
    //region Constants

    public static final int INIT_ITEM = 27;
    public static final int DAYS_BACK = 28;
    public static final int DAYS_FORWARD = 7;

    //endregion

    //region Variables

    private final Context mContext;
    private final int mEpgId;
    /**
     * Taken once in the constructor. If the adapter outlives midnight, every page and title stays
     * relative to the earlier day.
     */
    private final DateTime mNow;

    //endregion

    public TelecastDaysAdapter(FragmentManager fm, int epgId, Context context) {
        super(fm);
        mEpgId = epgId;
        mContext = context;
        mNow = new DateTime();
    }

    private DateTime getDayByPosition(int position) {
        return mNow.minusDays(getDaysAgoByPosition(position));
    }

    private int getDaysAgoByPosition(int position) {
        // Position 26 gives 1 (yesterday), 27 gives 0 (today) and 30 gives -3 (three days ahead).
        // For negative values minusDays moves forward in time.
        return (DAYS_BACK - position - 1);
    }

    @Override
    public int getCount() {
        // 28 + 7 = 35 pages, where the 28 pages back include today.
        return DAYS_BACK + DAYS_FORWARD;
    }

    @Override
    public Fragment getItem(int position) {
        return TelecastsPageFragment.newInstance(mEpgId, getDayByPosition(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result;
        switch (getDaysAgoByPosition(position)) {
            case 1: {
                result = mContext.getApplicationContext().getString(R.string.telecasts_tab_yesterday);
                break;
            }

            case 0: {
                result = mContext.getApplicationContext().getString(R.string.telecasts_tab_today);
                break;
            }

            case -1: {
                result = mContext.getApplicationContext().getString(R.string.telecasts_tab_tomorrow);
                break;
            }

            case -2: {
                result = mContext.getApplicationContext().getString(R.string.telecasts_tab_day_after_tomorrow);
                break;
            }

            // Days 2 to 7 in the past show an abbreviated weekday name, which Joda formats in the
            // default locale.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                result = getDayByPosition(position).toString("EEE");
                break;
            }

            // Covers 8 to 27 days back and 3 to 7 days ahead, shown as the day number followed by
            // the short month name.
            default: {
                result = getDayByPosition(position).toString("d MMM");
                break;
            }
        }

        return result;
    }
}
