/*
 * Account details returned by the userinfo method. Extending ApiResponse lets BaseApi check its
 * success flag before any of these values are used.
 */
package ru.fenmerex.app.models;

import java.text.DecimalFormat;

import ru.fenmerex.app.network.models.ApiResponse;

public class UserInfo extends ApiResponse {
    private String email;
    private float balance;
    private boolean vip_status;
    private int timezone_offset;
    private long servertime;
    private boolean tsproxy_access;
    private long tsproxy_date;

    public String getUsername() {
        return email;
    }

    public float getBalance() {
        return balance;
    }

    public String getBalanceString() {
        // Shows up to two decimals and drops trailing zeros: 12.5 gives "12.5", 3.0 gives "3" and
        // 7.456 gives "7.46". The decimal separator follows the default locale.
        return new DecimalFormat("0.##").format(balance);
    }

    public boolean hasVipStatus() {
        return vip_status;
    }

    public int getTimezoneOffset() {
        return timezone_offset;
    }

    public long getServertime() {
        return servertime;
    }

    public boolean hasTsProxyAccess() {
        return tsproxy_access;
    }

    public long getTsProxyDate() {
        return tsproxy_date;
    }
}
