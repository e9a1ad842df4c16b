/*
 * Runs a short dialog flow. show() presents an information note with a "Run Test" button. That
 * button opens a checking dialog and schedules a StatusCheckTask 3.5 seconds later. The task
 * checks for either of two package names together with its status folder on external storage, then
 * closes the checking dialog and shows either a purchase dialog or a not-found dialog. The
 * Purchase button forwards to a static listener set through setPurchaseListener, and every dialog
 * styles its buttons with the typeface the constructor loads.
 */
package com.selletor.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.statussaverteam.statussaver.R;

import java.io.File;

public class ParallelSpaceChecker {

    private Activity activity;
    /**
     * This field is static, so the listener set most recently through any instance is the one
     * every StatusCheckTask calls.
     */
    private static PurchaseListener purchaseListener;
    private Typeface typeface;

    public ParallelSpaceChecker(Activity activity) {
        this.activity = activity;

        // Loaded once per instance and reused by the onShow styling of every dialog in this flow.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/p_regular.ttf");
    }

    private String getInfoText() {
        return "We need to Run some Tests to check if Parallel Space Statuses can work or not...\n" +
                "You can unlock Parallel Space Statuses if the Test is Successful, if it fails then you cannot!\n\n" +
                "Pre-Requisites: \n" +
                "• Parallel Space App must be Installed or \n" +
                "• Parallel Space Lite App must be Installed \n" +
                "• You should be using WhatsApp in those Apps!\n\n" +
                "Additional Note: It may happen that even if the Pre-Requisites are fulfilled, the Test might still Fail! \n" +
                "We are not connected with Parallel Space & therefore have no Power over this issue!\n\n" +
                "Thank You";
    }

    private void showTestDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(inflater.inflate(R.layout.ps_check, null));
        AlertDialog dialog = alertDialogBuilder.create();
        // The no-argument Handler uses the current thread's Looper. Since this is called from a
        // click listener on the UI thread, the task also runs there, where dialogs may be shown.
        dialog.show();

        // Give the checking dialog a moment before showing the result
        new Handler().postDelayed(new StatusCheckTask(this, dialog), 3500);
    }

    /**
     * A missing package makes getPackageInfo throw NameNotFoundException, which becomes false; the
     * GET_ACTIVITIES flag only affects the info returned.
     */
    private boolean isParallelIntlInstalled() {
        try {
            activity.getPackageManager().getPackageInfo("com.lbe.parallel.intl", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isParallelLiteInstalled() {
        try {
            activity.getPackageManager().getPackageInfo("com.parallel.space.lite", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns this so setPurchaseListener can be chained. The listener is only read when Purchase
     * is tapped, so setting it after show() still works.
     */
    public ParallelSpaceChecker show() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final AlertDialog dialog = alertDialogBuilder
                .setTitle(FontUtils.styleText(activity, "Note",
                        activity.getResources().getColor(R.color.colorPrimary)))
                .setMessage(FontUtils.styleText(activity, getInfoText(),
                        activity.getResources().getColor(R.color.colorTextSecondary)))
                .setPositiveButton(FontUtils.styleText(activity, "Run Test",
                        activity.getResources().getColor(R.color.colorPrimary)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checking dialog is opened before this note is dismissed, so
                                // there is no gap with no dialog on screen.
                                showTestDialog();
                                dialog.dismiss();
                            }
                        }).create();

        // Dialog button and message views exist only once the dialog is shown, so the typeface is
        // applied in onShow rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTypeface(typeface);
                // findViewById may return null for the message view; the resulting
                // NullPointerException is printed, and the button keeps its font.
                try {
                    ((TextView) dialog.findViewById(android.R.id.message)).setTypeface(typeface);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });

        dialog.show();
        return this;
    }

    /**
     * Writes the shared static field, so the change affects every instance and every pending
     * check.
     */
    public ParallelSpaceChecker setPurchaseListener(PurchaseListener purchaseListener) {
        ParallelSpaceChecker.purchaseListener = purchaseListener;
        return this;
    }

    public interface PurchaseListener {
        void onPurchase(DialogInterface dialog);
    }

    /**
     * A static nested class that holds the checker explicitly and reads its private activity and
     * typeface fields directly.
     */
    static class StatusCheckTask implements Runnable {
        private final AlertDialog dialog;
        private final ParallelSpaceChecker helper;

        StatusCheckTask(ParallelSpaceChecker helper, AlertDialog dialog) {
            this.helper = helper;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // Paths are built from the external storage root; for example, "/storage/emulated/0"
            // gives "/storage/emulated/0/parallel_intl/0/WhatsApp/Media/.Statuses".
            File parallelStatuses = new File(Environment.getExternalStorageDirectory() + File.separator + "parallel_intl/0/WhatsApp/Media/.Statuses");
            File parallelStatusesLite = new File(Environment.getExternalStorageDirectory() + File.separator + "parallel_lite/0/WhatsApp/Media/.Statuses");

            AlertDialog alert = null;
            // Success needs a package to be installed and its matching folder to exist as a
            // directory. Having the folder without the app, or the app without the folder, leads
            // to the not-found branch.
            if ((helper.isParallelIntlInstalled() && parallelStatuses.exists() && parallelStatuses.isDirectory()) || (helper.isParallelLiteInstalled() && parallelStatusesLite.exists() && parallelStatusesLite.isDirectory())) {
                // The isShowing check skips dismissing a checking dialog the user already closed
                // during the 3.5 second wait.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                LayoutInflater inflater = LayoutInflater.from(helper.activity);
                AlertDialog.Builder builder = new AlertDialog.Builder(helper.activity);
                // Not cancelable, so back presses and outside touches do nothing; only the two
                // buttons close this dialog.
                builder.setCancelable(false);
                builder.setView(inflater.inflate(R.layout.buy_ps, null));

                builder.setPositiveButton(FontUtils.styleText(helper.activity, "Purchase",
                        helper.activity.getResources().getColor(R.color.colorTextPrimary)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no listener set, tapping Purchase does nothing beyond the
                                // dialog's default dismissal after a button click.
                                if (purchaseListener != null) {
                                    purchaseListener.onPurchase(dialog);
                                }
                            }
                        });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert = builder.create();

                // A final copy is needed so the anonymous listener can capture the local alert.
                final AlertDialog finalAlert1 = alert;
                DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        finalAlert1.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTypeface(helper.typeface);
                        finalAlert1.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTypeface(helper.typeface);
                    }
                };
                alert.setOnShowListener(onShowListener);
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                LayoutInflater inflater = LayoutInflater.from(helper.activity);
                AlertDialog.Builder builder = new AlertDialog.Builder(helper.activity);
                builder.setView(inflater.inflate(R.layout.ps_not_found, null));

                // A null listener means the button only dismisses the dialog.
                builder.setNegativeButton(FontUtils.styleText(helper.activity, "Cancel",
                        helper.activity.getResources().getColor(R.color.colorTextPrimary)), null);

                alert = builder.create();

                final AlertDialog finalAlert = alert;
                DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        finalAlert.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTypeface(helper.typeface);
                    }
                };
                alert.setOnShowListener(onShowListener);
            }
            // Both branches assign alert, so it is non-null here.
            alert.show();
        }
    }
}
