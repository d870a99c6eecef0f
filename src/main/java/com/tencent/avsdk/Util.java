/*
 * Small helpers for the AV screens. getNetWorkType maps the active network to NETTYPE_NONE,
 * NETTYPE_WIFI or NETTYPE_MOBILE. The dialog helpers build a non-cancelable indeterminate progress
 * dialog and an error dialog. switchWaitingDialog shows through the Activity's managed dialogs by
 * id, so the activity's onCreateDialog must create that dialog.
 */
package com.tencent.avsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
    public static final int NETTYPE_NONE = 0;
    public static final int NETTYPE_WIFI = 1;
    public static final int NETTYPE_MOBILE = 2;

    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETTYPE_NONE;
        }
        // Any connected type other than Wi-Fi counts as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETTYPE_WIFI : NETTYPE_MOBILE;
    }

    public static ProgressDialog newProgressDialog(Context context, int titleId) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(titleId));
        dialog.setIndeterminate(true);
        // The back key cannot close it; dismiss, e.g. switchWaitingDialog with false, does.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The message is set by the caller (onPrepareDialog) before each show.
     */
    public static AlertDialog newErrorDialog(Context context, int titleId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage("")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * To show: shows the activity's managed dialog of this id unless the given dialog already shows. To hide:
     * dismisses the given dialog when it shows.
     */
    public static void switchWaitingDialog(Activity activity, ProgressDialog dialog, int dialogId, boolean isToShow) {
        if (isToShow) {
            // A null dialog means it has not been created yet; showDialog creates it through the
            // activity.
            if (dialog == null || !dialog.isShowing()) {
                activity.showDialog(dialogId);
            }
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
