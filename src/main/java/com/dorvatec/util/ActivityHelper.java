package com.dorvatec.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;

import com.dorvatec.DorvaTec;
import com.dorvatec.DorvaTecConst;
import com.dorvatec.DorvaTecHelper;
import com.dorvatec.Logger;

import java.io.File;

public class ActivityHelper {

    /**
     * Checks if it is a new version, installed at the device.
     * 
     * @return true if there's a new version; otherwise false
     */
    public static boolean checkNewVersion(Context mContext) {
        boolean newVersion = false;
        if (!DorvaTec.isInitialized()) {
            Logger.warn("Application not initialized");
        } else {
            try {
                // A null PackageInfo from a failed lookup throws here and ends in the catch,
                // returning false.
                PackageInfo packageInfo = ActivityHelper.getApplicationInfo(mContext);
                int currentAppVersionCode = packageInfo.versionCode;
                // read the stored version number from SharedPreferences
                SharedPreferences prefs = mContext.getSharedPreferences(DorvaTecConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
                String _appVersionCode = prefs.getString(DorvaTecConst.PREF_appVersionCode, "0");
                int appVersionCode = Integer.parseInt(_appVersionCode);
                // The stored code defaults to "0", so a missing entry yields false; a non-numeric
                // value throws, is logged and also yields false.
                newVersion = currentAppVersionCode < appVersionCode;
            } catch (Exception e) {
                Logger.trace("Excetpion in method checkNewVersion: %s", e.getMessage());
            }
        }
        return newVersion;
    }

    /**
     * Show a message to rate the application.
     * 
     * @param context Context of the caller activity.
     * @param days Number of days after the first execution until display a rate dialog.
     * @param launches Number of launches until display a rate dialog.
     */
    public static void rateApplication(final Context context, int days, int launches) {
        rateApplication(context, days, launches, null, null, null, null, null);
    }

    /**
     * Show a message to rate the application.
     * 
     * @param context Context of the caller activity.
     * @param daysUntilPrompt Number of days after the first execution until display a rate dialog.
     * @param launchesUntilPrompt Number of launches until display a rate dialog.
     */
    public static void rateApplication(final Context context, int daysUntilPrompt, int launchesUntilPrompt, String dialogTitle,
            String dialogMessage, String labelButtonRateNow, String labelbuttonRateLater, String labelButtonNo) {
        if (!DorvaTec.isInitialized()) {
            Logger.warn("Application not initialized");
        } else {
            // The opt-out flag and counters live in their own "rateApplication" file, apart from
            // other stored data.
            final SharedPreferences prefs = context.getSharedPreferences("rateApplication", 0);
            // check if the user not opted out of the rating
            if (!prefs.getBoolean("dontShowAgain", false)) {
                // Any null text falls back to a built-in English default.
                if (dialogTitle == null)
                    dialogTitle = "Rate Application";
                if (dialogMessage == null)
                    dialogMessage = "If you enjoy using this app, please take a moment to rate it. Thanks for your support!";
                if (labelButtonNo == null)
                    labelButtonNo = "No thanks";
                if (labelbuttonRateLater == null)
                    labelbuttonRateLater = "Later";
                if (labelButtonRateNow == null)
                    labelButtonRateNow = "Yes";
                // init the control variables
                final SharedPreferences.Editor editor = prefs.edit();
                // get the launch counter
                long launch_count = prefs.getLong("launchCounter", 0) + 1;
                editor.putLong("launchCounter", launch_count);
                // get the first time execution
                Long date_firstLaunch = prefs.getLong("firstLaunchTimeStamp", 0);
                // Zero marks "never launched", so the first call stores the current time as the
                // start of the wait.
                if (date_firstLaunch == 0) {
                    date_firstLaunch = System.currentTimeMillis();
                    editor.putLong("firstLaunchTimeStamp", date_firstLaunch);
                }
                // check if the parameters were reached
                if (launch_count >= launchesUntilPrompt) {
                    // The 24L makes the product long, so large day counts do not overflow int; 30
                    // days adds 2,592,000,000 ms.
                    if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24L * 60 * 60 * 1000)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setCancelable(false);
                        builder.setTitle(dialogTitle);
                        builder.setMessage(dialogMessage);
                        builder.setPositiveButton(labelButtonRateNow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(MarketHelper.getGoogleMarketURI(context));
                                context.startActivity(intent);
                                if (editor != null) {
                                    editor.putBoolean("dontShowAgain", true);
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton(labelbuttonRateLater, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (editor != null) {
                                    // Clearing wipes the counter and first launch time, so "Later"
                                    // restarts both waits from scratch.
                                    editor.clear();
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(labelButtonNo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (editor != null) {
                                    editor.putBoolean("dontShowAgain", true);
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
                // Commits the counter and first launch time on every call; a button handler
                // commits again later with its own change.
                editor.commit();
            }
        }
    }

    /**
     * Get application information.
     */
    public static PackageInfo getApplicationInfo(Context mContext) {
        PackageInfo packageInfo = null;
        try {
            // The package is taken from the library's own helper class resolved against the
            // caller's context, which gives the host app's package.
            ComponentName comp = new ComponentName(mContext, DorvaTecHelper.class);
            packageInfo = mContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        } catch (Exception e) {
            // Failures are logged and reported as null, so callers must check the result.
            Logger.error("Error retrieving application info: %s", e.getMessage());
        }
        return packageInfo;
    }

    /**
     * Test if the device is rooted.
     */
    public static boolean isDeviceRooted() {
        boolean isRooted = false;
        String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            // Stops at the first su binary found; only these fixed paths are checked.
            if (new File(path).exists()) {
                isRooted = true;
                break;
            }
        }
        return isRooted;
    }

    /**
     * Is permission available.
     */
    public static boolean isPermissionAvailable(Context mContext, String permission) {
        PackageManager pm = mContext.getPackageManager();
        // Short names like "INTERNET" are expanded to "android.permission.INTERNET"; a null
        // permission throws.
        if (!permission.startsWith("android.permission."))
            permission = "android.permission." + permission;
        boolean isAvailable = (pm.checkPermission(permission, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        Logger.trace("The permission %s is %s", permission, isAvailable ? "GRANTED" : "DENIED");
        return isAvailable;
    }

    /**
     * Helper method to send messages to a handler Runnable.
     * 
     * @param handler The Handler to receive the message.
     * @param error Code of the error.
     * @param message Message to the handler.
     * @param param1 Any extra parameters needed by the handler.
     * @param param2 Any extra parameters needed by the handler.
     */
    public static void sendAsyncMessage(Handler handler, int error, Object message, int param1, int param2) {
        try {
            Message msg = handler.obtainMessage();
            msg.arg1 = param1;
            msg.arg2 = param2;
            msg.obj = message;
            msg.what = error;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            // A null handler or send failure is only logged; the message is lost.
            Logger.error("Error sending message. What:%d, arg1:%d, arg2:%d", error, param1, param2);
        }
    }

    /**
     * Get the available internal memory.
     * 
     * @return Available internal memory in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product does not overflow on large storage.
        return availableBlocks * blockSize;
    }

    /**
     * Get the total internal memory.
     * 
     * @return Size, in bytes, of the total internal memory.
     */
    @SuppressWarnings("deprecation")
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Show a dialog.
     * 
     * @param icon Icon to show on the dialog (If 0 this won't be used).
     * @param title Title of the dialog.
     * @param message Message to be displayed.
     * @param labelPositiveButton Text in the positive button (Null shows a default Ok button).
     * @param positiveClickListener {@link DialogInterface.OnClickListener}.
     * @param labelNeutralButton Text in the neutral button (Null won't display the button).
     * @param neutralClickListener {@link DialogInterface.OnClickListener}.
     * @param labelNegativeButton Text in the negative button (Null won't display the button).
     * @param negativeClickListener {@link DialogInterface.OnClickListener}.
     */
    public static void showDialog(Context context, int icon, String title, String message, String labelPositiveButton,
            DialogInterface.OnClickListener positiveClickListener, String labelNeutralButton, DialogInterface.OnClickListener neutralClickListener, String labelNegativeButton,
            DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Zero or negative icon ids are skipped, leaving the dialog without an icon.
        if (icon > 0)
            builder.setIcon(icon);
        // The dialog cannot be dismissed with Back or an outside touch; a button must close it.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        // A label without a listener, or the reverse, falls back to a plain Ok button that only
        // dismisses.
        if ((labelPositiveButton == null) || (positiveClickListener == null)) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(labelPositiveButton, positiveClickListener);
        }
        // The neutral and negative buttons appear only when both label and listener are given.
        if ((labelNeutralButton != null) && (neutralClickListener != null))
            builder.setNeutralButton(labelNeutralButton, neutralClickListener);
        if ((labelNegativeButton != null) && (negativeClickListener != null))
            builder.setNegativeButton(labelNegativeButton, negativeClickListener);
        builder.create().show();
    }

    /**
     * Show a simple dialog with just a message and an Ok button.
     * 
     * @param icon Icon to show on the dialog (If 0 this won't be used).
     * @param title Title of the dialog.
     * @param message Message to be displayed.
     */
    public static void showSimpleDialog(Context context, int icon, String title, String message) {
        showDialog(context, icon, title, message, null, null, null, null, null, null);
    }

    /**
     * Show a dialog for a given view, for example, showing a multi select list.
     * 
     * @param icon Icon to show on the dialog (If 0 this won't be used).
     * @param title Title of the dialog.
     * @param view View to be displayed inside the dialog.
     * @param labelPositiveButton Text in the positive button (Null shows a default Ok button).
     * @param onClickListener {@link DialogInterface.OnClickListener}.
     * @param labelNegativeButton Text in the negative button (Null won't display the button).
     */
    public static void showDialogWithView(Context context, int icon, String title, View view, String labelPositiveButton,
            DialogInterface.OnClickListener onClickListener, String labelNeutralButton, DialogInterface.OnClickListener neutralClickListener, String labelNegativeButton,
            DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (icon > 0)
            builder.setIcon(icon);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setView(view);
        // Same button rules as showDialog, but the view replaces the message text.
        if ((labelPositiveButton == null) || (onClickListener == null)) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(labelPositiveButton, onClickListener);
        }
        if ((labelNeutralButton != null) && (neutralClickListener != null))
            builder.setNeutralButton(labelNeutralButton, neutralClickListener);
        if ((labelNegativeButton != null) && (negativeClickListener != null))
            builder.setNegativeButton(labelNegativeButton, negativeClickListener);
        builder.create().show();
    }
}
