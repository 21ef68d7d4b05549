/*
 * Overrides only getSummary. Once the stored value matches an entry, that entry's label is the
 * summary. Otherwise the summary set in XML or code is used.
 */
package ru.fenmerex.app.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the chosen entry.
 */
public class ListPreferenceWithSummary extends ListPreference {
    public ListPreferenceWithSummary(Context context) {
        super(context);
    }

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        // getEntry is null when no value is stored or the value is not among the entry values, so
        // the plain summary is the fallback.
        return entry != null ? entry : super.getSummary();
    }
}
