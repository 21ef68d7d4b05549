/*
 * Shows the signed-in user's profile: account name, balance, VIP status and TS proxy access. On
 * creation it fills the views from the user info cached in Storage, then starts a loader that asks
 * Api for fresh info on a background thread. A successful result is written back to Storage and
 * redrawn. A failure is shown as a long toast while the cached values stay on screen. Anonymous
 * sessions get the same screen with the add-funds and subscribe actions hidden.
 */
package ru.fenmerex.app.activities;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.fenmerex.app.R;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.models.UserInfo;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.ApiResult;
import ru.fenmerex.app.utils.SimpleLoader;
import ru.fenmerex.app.utils.Utils;

public class ProfileActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<ApiResult<UserInfo>>
{
    //region View Holder

    private static class ViewHolder
    {
        TextView account;
        TextView balance;
        TextView tsProxyStatus;
        TextView vipStatus;
    }

    //endregion

    private static final String TAG = "ProfileActivity";

    private ViewHolder mHolder;

    /**
     * Does nothing for null, so a missing cached value leaves the layout's own text in place until
     * the loader delivers data. Both flags map to the same pair of yes/no strings.
     */
    private void updateUserInfo(UserInfo userInfo)
    {
        if (userInfo != null)
        {
            mHolder.account.setText(userInfo.getUsername());
            // The balance reads as the formatted balance string, a space, then the currency word
            // from resources.
            mHolder.balance.setText(userInfo.getBalanceString() + " " + getString(R.string.profile_rubbles));

            if (userInfo.hasVipStatus())
                mHolder.vipStatus.setText(getString(R.string.profile_status_yes));
            else
                mHolder.vipStatus.setText(getString(R.string.profile_status_no));

            if (userInfo.hasTsProxyAccess())
                mHolder.tsProxyStatus.setText(getString(R.string.profile_status_yes));
            else
                mHolder.tsProxyStatus.setText(getString(R.string.profile_status_no));
        }
    }

    //region Callbacks

    public void onAddFundsLinkClicked(View view)
    {
        Utils.startAddFundsActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mHolder = new ViewHolder();
        mHolder.account = (TextView)findViewById(R.id.profile_account);
        mHolder.balance = (TextView)findViewById(R.id.profile_balance);
        mHolder.vipStatus = (TextView)findViewById(R.id.profile_vip_status);
        mHolder.tsProxyStatus = (TextView)findViewById(R.id.profile_ts_status);

        if (Storage.isAnonymousSession())
        {
            findViewById(R.id.action_add_funds).setVisibility(View.GONE);
            findViewById(R.id.action_subscribe_to_tsproxy).setVisibility(View.GONE);
        }

        // The cached info is shown first so the screen is filled before the network request
        // returns. initLoader with id 0 and this activity as callbacks then creates the single
        // loader, or reconnects to an existing one.
        updateUserInfo(Storage.getUserInfo());
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ApiResult<UserInfo>> onCreateLoader(int id, Bundle args)
    {
        return new SimpleLoader<ApiResult<UserInfo>>(this)
        {
            @Override
            public ApiResult<UserInfo> loadInBackground()
            {
                try
                {
                    // An ApiException is caught and wrapped, so the loader returns an ApiResult
                    // either way and onLoadFinished chooses between data and error.
                    return new ApiResult<>(Api.getUserInfo());
                }
                catch (ApiException e)
                {
                    return new ApiResult<>(e);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ApiResult<UserInfo>> loader, ApiResult<UserInfo> result)
    {
        // Storing before redrawing keeps the cache in step with what is shown, so the next
        // onCreate starts from the newest values.
        if (result.isSuccess())
        {
            Storage.setUserInfo(result.getData());
            updateUserInfo(result.getData());
        }
        else
            Toast.makeText(ProfileActivity.this, result.getException().getLocalizedMessage(ProfileActivity.this), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoaderReset(Loader<ApiResult<UserInfo>> loader)
    {

    }
    /**
     * The click handlers are public, return void and take a single View, which is the signature
     * the android:onClick layout attribute requires.
     */
    public void onLogoutButtonClicked(View view)
    {
        Utils.logoutAndStartLauncherActivity(this);
    }

    public void onSubscribeLinkClicked(View view)
    {
        Utils.startTsProxySubscribeManagementActivity(this);
    }

    //endregion
}
