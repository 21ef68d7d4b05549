package ru.fenmerex.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import ru.fenmerex.app.R;
import ru.fenmerex.app.network.ApiException;

/**
 * Shows an API error's localized message with an OK button.
 */
public class ApiExceptionDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static ApiExceptionDialogFragment newInstance(ApiException e, Context context) {
        ApiExceptionDialogFragment fragment = new ApiExceptionDialogFragment();
        Bundle args = new Bundle();
        // The message is resolved now, so the dialog can be recreated without the exception
        args.putString(ARG_MESSAGE, e.getLocalizedMessage(context));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
