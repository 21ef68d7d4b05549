/*
 * Wraps ListFragment's own view in a vertical LinearLayout and adds a full-width retry button
 * below it. The list takes weight 1 with zero height, so it fills whatever height the button
 * leaves. A subclass calls showRetryButton when a load fails. A click on the button resets the
 * screen to its loading state before handing control to the subclass's onRetryClick.
 */
package ru.fenmerex.app.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.fenmerex.app.R;

/**
 * A ListFragment with a retry button under its list, hidden until showRetryButton. Pressing it hides
 * the button, shows the progress and calls onRetryClick.
 */
public abstract class RetryListFragment extends ListFragment {
    private Button mRetryButton;

    public abstract void onRetryClick(View v);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The stock list view, with its progress and empty views, is passed this layout as
        // container and stretched to all the height the button leaves.
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mRetryButton = new Button(getActivity());
        mRetryButton.setText(R.string.action_retry);
        mRetryButton.setVisibility(View.GONE);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden and progress shown before onRetryClick runs, so a retry
                // that fails at once can call showRetryButton again and leave it visible.
                mRetryButton.setVisibility(View.GONE);
                setListShown(false);
                onRetryClick(v);
            }
        });
        layout.addView(mRetryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    /**
     * Works only after onCreateView has created the button.
     */
    public void showRetryButton() {
        mRetryButton.setVisibility(View.VISIBLE);
    }
}
