/*
 * Builds a list preference whose choices are the apps that can open a video URL, each shown with
 * its icon, plus a final default entry. queryPlayerApps fills the entries, the entry values
 * (package names) and a parallel icon list. onCreateView calls it before the view is built, and
 * onPrepareDialogBuilder later passes the same entries and icons to AppArrayAdapter. The adapter
 * draws one row per app and checks the row of the current value. The three lists stay
 * index-aligned, so position n in the adapter matches entry n and icon n.
 */
package ru.fenmerex.app.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import ru.fenmerex.app.R;

public class PlayersPreference extends ListPreferenceWithSummary {
    private static final String TAG = "PlayersPreference";
    
    /**
     * Список иконок приложений
     */
    private List<Drawable> mAppIcons;

    public PlayersPreference(Context context) {
        super(context);
    }

    public PlayersPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Re-queries the installed players each time the view is created, then shows the label of
        // the stored value as the summary.
        queryPlayerApps();
        setSummary(getEntry());

        return super.onCreateView(parent);
    }

    @Override
    protected void onPrepareDialogBuilder(@NonNull AlertDialog.Builder builder) {
        // Returns -1 when the stored package is not among the current values, for example an
        // uninstalled player, so no row gets checked.
        int selectedIndex = findIndexOfValue(getValue());
        ArrayAdapter<CharSequence> adapter = new AppArrayAdapter(getContext(), R.layout.item_preference_app, getEntries(), mAppIcons, selectedIndex);
        // The custom adapter replaces the plain list, and this preference receives the row clicks.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * ArrayAdapter для списка плееров
     */
    private class AppArrayAdapter extends ArrayAdapter<CharSequence> {
        private final List<Drawable> mImageDrawables;
        private final int mSelectedIndex;

        public AppArrayAdapter(Context context, int resource, CharSequence[] objects, List<Drawable> imageDrawables, int selectedIndex) {
            super(context, resource, objects);
            this.mImageDrawables = imageDrawables;
            this.mSelectedIndex = selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Inflates a fresh row on every call without reusing convertView; the cast requires
            // the context to be an Activity.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            View rowView = inflater.inflate(R.layout.item_preference_app, viewGroup, false);

            final CheckedTextView labelView = (CheckedTextView)rowView.findViewById(R.id.app_label);
            labelView.setText(getItem(position));
            if (position == mSelectedIndex)
            {
                labelView.setChecked(true);
            }

            ImageView imageView = (ImageView)rowView.findViewById(R.id.app_image);
            // The default row's icon is null, which leaves its image empty.
            imageView.setImageDrawable(mImageDrawables.get(position));
            return rowView;
        }
    }

    /**
     * Поиск приложений-плееров
     */
    public void queryPlayerApps()
    {
        mAppIcons = new ArrayList<>();
        final List<String> packageNames = new ArrayList<>();
        final List<CharSequence> titles = new ArrayList<>();

        final PackageManager pm = getContext().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/video.mp4"), "video/*");
        try {
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resInfo : resolveInfos) {
                if (resInfo.activityInfo == null) {
                    continue;
                }
                final String packageName = resInfo.activityInfo.packageName;
                // An app with several matching activities is listed once, using the label and icon
                // of its first match.
                if (!packageNames.contains(packageName)) {
                    packageNames.add(packageName);
                    titles.add(resInfo.activityInfo.loadLabel(pm));
                    mAppIcons.add(resInfo.activityInfo.loadIcon(pm));
                }
            }
        }
        catch (RuntimeException ex) {
            // On failure the exception is logged, and the list keeps only the apps gathered so far
            // plus the default entry.
            Crashlytics.logException(ex);
        }

        // Appended after the loop so the default entry is always last, with value "default" and no
        // icon.
        mAppIcons.add(null);
        packageNames.add("default");
        titles.add("По умолчанию");

        // Entries and values are set from the aligned lists, so entry n pairs with package n.
        setEntries(titles.toArray(new CharSequence[titles.size()]));
        setEntryValues(packageNames.toArray(new CharSequence[packageNames.size()]));
    }
}
