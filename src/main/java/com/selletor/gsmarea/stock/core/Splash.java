/*
 * Runs the launch screen: it gets storage permission where the platform needs it at runtime,
 * creates status folders on external storage, starts Firebase and logs the instance token, then
 * fetches remote config to compare the app's built-in version with the published one. The flow is
 * a chain of callbacks. onCreate reaches createStatusFolders either directly or through the
 * permission listener, and that method sets up and fetches remote config. The config listeners
 * then call checkAppVersion, which either opens MainActivity or shows an update dialog whose
 * buttons lead to the Play Store or home. The activity finishes on each of these exits.
 */
package com.selletor.gsmarea.stock.core;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.selletor.utils.DebugLog;
import com.selletor.utils.PrefsStore;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;

public class Splash extends AppCompatActivity {

    private Context context;
    /**
     * Version built into this app, set to 3.0 in onCreate; checkAppVersion compares it numerically
     * with the remote value.
     */
    private Double currentVersion;
    private FirebaseRemoteConfig remoteConfig;
    private PrefsStore prefs;
    /**
     * Held in a field so the button listeners, created before the dialog is shown, can dismiss it.
     */
    private Dialog dialog;

    /**
     * Builds and shows the update prompt from the dialog_update layout. When isForceful is true
     * the No button is hidden, and because the dialog is not cancelable the only way out is the
     * Play Store button. Otherwise No dismisses it and continues to MainActivity.
     */
    private void showUpdateDialog(String info, boolean isForceful) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);

        // Finishing here means MainActivity is not opened on this path; the user is sent to the
        // store listing instead.
        View.OnClickListener yesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openPlayStore();
                finish();
            }
        };

        View.OnClickListener noListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openHome();
            }
        };

        // Copies the dialog window's current attributes before changing only the size, so the
        // dialog stretches to the screen width while keeping its other window settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        TextView tvDialogTitle = dialog.findViewById(R.id.tvDialogTitle);
        tvDialogTitle.setText("Update");

        TextView tvDialogMessage = dialog.findViewById(R.id.tvDialogMessage);

        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);

        btnYes.setOnClickListener(yesListener);
        btnNo.setOnClickListener(noListener);

        // Back presses and outside taps can't close it, so one of the buttons must be used to
        // leave the dialog.
        dialog.setCancelable(false);
        if (isForceful) {
            btnNo.setVisibility(View.GONE);
            btnYes.setText("OK, TAKE ME TO GOOGLE PLAY");
            // With info "Fixes" the message gets "\n" plus "Fixes" appended; with info "test" or
            // "TEST" only the fixed sentence remains.
            tvDialogMessage.setText(Html.fromHtml("We've released a new version of the app. Please update to continue." + (info.equalsIgnoreCase("test") ? "" : "\n" + info)));
        } else {
            btnNo.setVisibility(View.VISIBLE);
            btnYes.setText("YES, SURE");
            tvDialogMessage.setText(Html.fromHtml("We've released a new version of the app. Do you want to update it?" + (info.equalsIgnoreCase("test") ? "" : "\n" + info)));
        }
        dialog.show();
    }

    /**
     * Must run before fetchRemoteConfig, which reads the remoteConfig field assigned here. The XML
     * defaults give getString a value for each key used in checkAppVersion when no fetched value
     * has been activated.
     */
    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    /**
     * Starts an asynchronous fetch-and-activate and returns at once; the version check runs later
     * from the task's callbacks.
     */
    private void fetchRemoteConfig() {
        // developer-mode flag is read here but its value is not used
        remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();

        DebugLog.log("Version", "PROD: false DEV MODE: " + remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled());
        // OnCompleteListener runs on failure as well as success, so the version check still runs
        // and the splash still moves on when the task does not succeed. A cancelled task completes
        // too; the cancel listener alone checks for it, so the check runs once.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                DebugLog.log("Config", "Success");
                if (!task.isCanceled()) checkAppVersion();
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                DebugLog.log("Config", "False");
                checkAppVersion();
            }
        });
    }

    /**
     * Reads three remote keys: the published version, a forceful flag and an info text. With
     * currentVersion 3.0, a remote "3.1" shows the dialog, while "3.0" or "2.5" goes straight to
     * MainActivity. The flag counts as forceful only when it equals "1", ignoring case.
     */
    private void checkAppVersion() {
        // The version string must parse as a decimal number; Double.valueOf throws
        // NumberFormatException for anything else.
        Double latestVersion = Double.valueOf(remoteConfig.getString("status_saver_android_version") + "");
        String updateFlag = remoteConfig.getString("status_saver_android_version_forceful") + "";
        String updateInfo = remoteConfig.getString("status_saver_android_version_info") + "";
        prefs.setAdEnabled("1".equalsIgnoreCase("1"));
        DebugLog.log("Config", latestVersion + "  --  " + updateFlag);
        if (currentVersion < latestVersion) {
            showUpdateDialog(updateInfo, updateFlag.equalsIgnoreCase("1"));
        } else openHome();
    }

    /**
     * Uses the market: scheme with this app's own package name, so the listing opened is the
     * running app's.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName(); // package name of the app
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        startActivity(intent);
    }

    /**
     * Finishing after the start removes the splash from the back stack, so Back from MainActivity
     * does not return here.
     */
    private void openHome() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Asks for both external storage permissions together; the outcome arrives in
     * permissionListener rather than as a return value.
     */
    private void requestStoragePermission() {
        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Granting continues the launch chain; a denial finishes the activity without opening
     * MainActivity.
     */
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            createStatusFolders();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            finish();
        }
    };

    /**
     * Ensures the three status directories and the MediaVault directory exist, then starts the
     * Firebase work. It is the only caller of setupRemoteConfig and fetchRemoteConfig, so the rest
     * of the launch depends on reaching it.
     */
    public void createStatusFolders() {

        File whatsAppStatus = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + "WhatsApp/Media/.Statuses");
        // Skips mkdirs when the path already is a directory; mkdirs also creates missing parents
        // such as Media.
        if (!whatsAppStatus.isDirectory()) {
            whatsAppStatus.mkdirs();
        }

        File whatsAppBusinessStatus = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + "WhatsApp Business/Media/.Statuses");
        if (!whatsAppBusinessStatus.isDirectory()) {
            whatsAppBusinessStatus.mkdirs();
        }

        File gbWhatsAppStatus = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + "GBWhatsApp/Media/.Statuses");
        if (!gbWhatsAppStatus.isDirectory()) {
            gbWhatsAppStatus.mkdirs();
        }

        File statusSaverFolder = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + "MediaVault/");
        // Called without a check; mkdirs just returns false when the directory already exists.
        statusSaverFolder.mkdirs();

        // Initialized before FirebaseInstanceId and remote config are used below.
        FirebaseApp.initializeApp(context);

        // The token is only logged; the launch flow does not wait for this task.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    DebugLog.log("Token", "getInstanceId failed" + task.getException().getMessage());
                } else {
                    DebugLog.log("Token", task.getResult().getToken());
                }
            }
        });

        // Order matters: setup assigns remoteConfig and its defaults, which the fetch and the
        // version check both use.
        setupRemoteConfig();
        fetchRemoteConfig();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        currentVersion = 3.0;
        prefs = new PrefsStore(context);
        // From Android M, storage permissions are granted at runtime, so folder creation waits for
        // the permission result; earlier versions grant them at install and go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();
        } else {
            createStatusFolders();
        }
    }
}
