/*
 * Static checks on device connectivity and on string input, with no state kept between calls.
 */
package com.ralrinex.org;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class Utils {

    /**
     * True when the device has an active, connected network. Shows nothing to the user.
     */
    public static boolean isOnlineNoToast(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means there is no active network, and the check below turns that into false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isValidString(String value) {
        // Whitespace-only input fails as well, since it trims to nothing.
        return value != null && !value.trim().equals("");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
