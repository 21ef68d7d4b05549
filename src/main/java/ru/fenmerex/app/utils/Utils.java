/*
 * Static helpers used across the app: null-tolerant and dotted-version comparisons, device and
 * network checks, and launching activities for logout, payment, the video player and subscription
 * management. Both player helpers follow the same fallback, trying the stored player package
 * before any other video handler. Several helpers read the session or the player package from
 * Storage.
 */
package ru.fenmerex.app.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.Toast;

import ru.fenmerex.app.R;
import ru.fenmerex.app.activities.LauncherActivity;
import ru.fenmerex.app.managers.storage.Storage;

public class Utils {

    /**
     * Сравнивает 2 объекта
     *
     * @param o1  Первый объект сравнения.
     * @param o2  Второй объект сравнения.
     * @return Отрицательное число, если первый объект должен быть раньше второго в отсортированном списке, 0 если тот же, или положительное число, если позже.
     */
    public static <T extends Comparable<? super T>> int compare(T o1, T o2) {
        // The same reference, including both null, gives 0, and a lone null sorts first:
        // compare(null, x) is -1 and compare(x, null) is 1.
        return o1 == o2 ? 0 : o1 == null ? -1 : o2 == null ? 1 : o1.compareTo(o2);
    }

    /**
     * Сравнивает 2 версии
     *
     * @param version      Первая версия.
     * @param otherVersion Вторая версия.
     * @return -1 если первая версия меньше второй, 0 если они одинаковые, или 1 если первая версия больше второй.
     */
    public static int compareVersions(@NonNull String version, @NonNull String otherVersion) throws IllegalArgumentException {
        // Only digits separated by single dots pass the check, so "1.2" is accepted while "1..2"
        // or "v1" throw.
        if (!version.matches("[0-9]+(\\.[0-9]+)*") || !otherVersion.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        String[] versionSplit = version.split("\\.");
        String[] otherVersionSplit = otherVersion.split("\\.");

        // Loops to the longer length and treats missing parts as 0, so "1.2" equals "1.2.0".
        // Comparing "1.10" with "1.9" compares 10 with 9 and returns 1.
        for (int idx = 0, length = Math.max(versionSplit.length, otherVersionSplit.length); idx < length; idx++) {
            int number = 0;
            if (idx < versionSplit.length) {
                // A part beyond int range passes the regex but makes parseInt throw
                // NumberFormatException, which is itself an IllegalArgumentException.
                number = Integer.parseInt(versionSplit[idx]);
            }

            int otherNumber = 0;
            if (idx < otherVersionSplit.length) {
                otherNumber = Integer.parseInt(otherVersionSplit[idx]);
            }

            if (number < otherNumber) {
                return -1;
            } else if (number > otherNumber) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Возвращает, запущено ли текущее приложение на эмуляторе, или нет.
     *
     * @return Является ли устройство эмулятором.
     */
    public static boolean isEmulator() {
        // Relies only on the build fingerprint starting with "generic".
        return Build.FINGERPRINT.startsWith("generic");
    }

    /**
     * Возвращает, есть ли доступ к интернету.
     *
     * @param context Контекст текущего приложения.
     * @return Есть ли интернет.
     */
    public static boolean isInternetConnectionExists(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which yields false. A
        // network that is still connecting already counts as available.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static void logoutAndStartLauncherActivity(Activity activity) {
        // Storage is cleared for logout before the launcher starts. The flags make the launcher
        // the root of a new task and discard the back stack, and finish also closes the calling
        // activity.
        Storage.clearForLogout();

        final Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void startAddFundsActivity(Activity activity) {
        // Appends the current session from Storage to the payment page query, then opens it in
        // whatever app handles ACTION_VIEW for that URI.
        final Uri addFundsUri = Uri.parse("http://tv-service.example/payment_mobile_version.php?session=" + Storage.getSession());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, addFundsUri));
    }

    public static void startPlayerActivity(Context context, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(Storage.getPlayerPackage());
        intent.setDataAndType(uri, "video/*");

        final PackageManager packageManager = context.getPackageManager();
        if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        } else {
            intent.setPackage(null);
            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, context.getString(R.string.error_no_player), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void startPlayerActivityForResult(Fragment fragment, Uri uri, int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(Storage.getPlayerPackage());
        intent.setDataAndType(uri, "video/*");

        // Same fallback as startPlayerActivity, but the result returns to the fragment under
        // requestCode. getActivity supplies the package manager and the toast context, so the
        // fragment must be attached when this is called.
        final PackageManager packageManager = fragment.getActivity().getPackageManager();
        if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            intent.setPackage(null);
            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_no_player), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void startTsProxySubscribeManagementActivity(Activity activity) {
        // Opens the subscription management page with ACTION_VIEW, and unlike the player helpers
        // it does not check for a handler before starting it.
        final Uri uri = Uri.parse("http://tv-service.example/c_iptv.php");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
