/*
 * Runs the app's main dashboard: it either sends a first-time user to UserInfoActivity or builds a
 * grid of service tiles, sizes them to the screen, and routes each tap to another activity, a
 * dialer call or a share. In the background it asks the server for version and status data and
 * stores a "disable" flag and message in "disable_preferences". It then shows a blocking error or
 * an update dialog. The update path runs checkForUpdate, then showUpdateDialog, then downloadApk,
 * then installApk, and hasMatchingSignature guards both reuse and install of the APK. The fields
 * shouldExit, downloadCanceled and serverVersion carry state between these steps and the lifecycle
 * callbacks.
 */
package com.brineno.app.charge.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;
import com.brineno.app.charge.network.DateFormatter;
import com.brineno.app.charge.network.FileDownloader;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.ServiceCallback;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ir.aftabcharge.app.R;

/**
 * Registered as the click listener for the tiles and drawer buttons, so one onClick method
 * dispatches all of them by view id.
 */
public class DashboardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The first eight layouts are the service tiles: onCreate gives them a computed height once
     * layout is done, and swapLandscapeChildren changes them in landscape. The others are drawer
     * entries.
     */
    LinearLayout chargeTopUpLayout,
            chargePinLayout,
            payBillLayout,
            giftCardLayout,
            antiVirusLayout,
            reportsLayout,
            operatorsServicesLayout,
            internetPackagesLayout,
            userInfoButton,
            supportButton,
            shareAppButton,
            shareDividerLayout,
            chargePhoneButton,
            frequentlyQuestionsButton,
            newsButton;

    ScrollView scrollView;
    /**
     * Set once in onCreate. imageWidth and imageHeight are read later by resizeImageViews.
     */
    int orientation;
    int imageWidth;
    int imageHeight;

    float defaultScale = 0;
    /**
     * Both are assigned in onCreate before any update check can run, because the response
     * callbacks write through the editor.
     */
    SharedPreferences.Editor preferencesEditor;
    SharedPreferences preferences;
    String errorMessage;
    String downloadUrl;
    boolean launchedDirectly = false;
    /**
     * Both stay -1 until a "Success" response arrives. userVersion keeps 1000 if the package
     * lookup fails, so a server version of 1000 or less then offers no update.
     */
    int minVersion = -1;
    int serverVersion = -1;
    int userVersion = 1000;
    /**
     * Set by showUpdateDialog when the installed version is below the server's minimum. It decides
     * whether cancelling the download or coming back to this screen closes the app.
     */
    boolean shouldExit = false;
    /**
     * Set when the user presses cancel, so the downloader's failure callback shows a "canceled"
     * toast instead of a generic error.
     */
    boolean downloadCanceled = false;
    TextView newsCountText;
    int newsCount;

    Dialog operatorDialog;
    DrawerLayout drawerLayout;
    android.support.v4.app.ActionBarDrawerToggle drawerToggle;
    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;

    /**
     * Leaving the dashboard with back ends the whole process, not just this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        System.exit(0);
    }

    /**
     * The badge is hidden first because refreshNewsCount only ever makes it visible. With zero
     * unread rows it therefore stays hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After a forced update has been offered, returning here (for example from the package
        // installer) closes the app instead of letting the old version keep running.
        if (shouldExit) {
            finish();
            System.exit(0);
        } else {
            newsCountText.setVisibility(View.GONE);
            refreshNewsCount();
        }
    }

    /**
     * Posts the webservice id and handles the reply on its callback. On success it may queue the
     * update dialog. On an error status it persists the disable flag. Every path ends in
     * showErrorIfDisabled.
     */
    private void checkForUpdate() {
        G.logDebug("checking for update");
        try {
            // On NameNotFoundException the previous userVersion value is kept.
            userVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("WebserviceId", G.webserviceId);
        // One POST with a timeout of 30 and one retry, both in the units HttpRequest defines. The
        // reply arrives later, in the ServiceCallback below.
        new HttpRequest("https://www.vendor.example/webservices/downloadApplication/android").setTimeout(30).setRetryCount(1).setMethod(Request.Method.POST).setParams(params).send(new ServiceCallback() {
            @Override
            public void onResponse(JSONObject json, String JSONresponse) {
                G.logDebug(JSONresponse);
                try {
                    // The body is parsed again from the raw string. The status fields sit inside a
                    // "result" object, and a missing key lands in the JSONException handler.
                    JSONObject jsonResult = new JSONObject(JSONresponse).getJSONObject("result");
                    String status = jsonResult.getString("Status").trim();
                    // A success status clears any earlier disable flag, so a server-side unblock
                    // takes effect on the next check.
                    if (status.equals("Success")) {
                        preferencesEditor.putBoolean("disable", false);
                        preferencesEditor.apply();
                        minVersion = jsonResult.getInt("MinVersion");
                        serverVersion = jsonResult.getInt("Version");

                        Log.i("LOG", "server version: " + serverVersion);
                        Log.i("LOG", "user version: " + userVersion);

                        downloadUrl = jsonResult.getString("DownloadURL");
                        G.isEnabled = jsonResult.getBoolean("OnlinePaymentGateway");
                        // For example, server version 12 against installed 10 queues the dialog.
                        // Equal versions do nothing. The dialog is posted through G.mainHandler
                        // instead of being shown inside the callback.
                        if (serverVersion > userVersion) {
                            G.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateDialog();
                                }
                            });
                        }
                    } else if (status.equals("Error")) {
                        errorMessage = jsonResult.getString("ErrorMessage");
                        preferencesEditor.putBoolean("disable", true);
                        preferencesEditor.putString("error_message", errorMessage);
                        preferencesEditor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("LOG", "catch: ", e);
                }

                // This also runs when Status is neither value, so a flag stored by an earlier run
                // still blocks the screen.
                showErrorIfDisabled();
            }

            @Override
            public void onError(int errorcode, String errorMessage) {
                Log.i("LOG", "data error: " + errorMessage);
                showErrorIfDisabled();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog whose only guaranteed button starts the download. For
     * example, with minVersion 11 and userVersion 10 shouldExit becomes true and no "not now"
     * button is added, so the user can only download. With userVersion 11 the user may dismiss it.
     */
    private void showUpdateDialog() {
        alertBuilder = new AlertDialog.Builder(G.currentActivity)
                .setTitle(getString(R.string.downloadTitle))
                .setMessage(getString(R.string.downloadText))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.downloadNow),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes shouldExit as it stands when the button is pressed. The
                                // branch below sets it before the dialog is shown.
                                downloadApk(downloadUrl, shouldExit);
                            }
                        });

        if (userVersion < minVersion) {
            shouldExit = true;
        } else {
            shouldExit = false;
            alertBuilder.setNegativeButton(getString(R.string.notNow), null);
        }

        // Kept in a field so onSaveInstanceState can tell whether it is still showing.
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Reuses an APK already stored for serverVersion if its signature matches. Otherwise it
     * downloads the APK on a worker thread behind a non-cancelable progress dialog that only its
     * own cancel button closes. exitOnCancel makes cancelling offer to close the app.
     */
    private void downloadApk(final String url, final boolean exitOnCancel) {
        final Dialog dialog = new Dialog(G.currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.downloader_dialog);
        dialog.setCancelable(false);

        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.downlloaderDialog_Progress);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.downlloaderDialogCancel);
        final NaskhTextView downloadedInfo = (NaskhTextView) dialog.findViewById(R.id.downloaderDialog_Downloaded);
        final NaskhTextView txtMb = (NaskhTextView) dialog.findViewById(R.id.txtMb);
        final NaskhTextView txtPercent = (NaskhTextView) dialog.findViewById(R.id.txtPercent);

        final FileDownloader downloader = new FileDownloader();
        final FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {

            @Override
            public void onProgress(long size, long downloaded, int progress) {
                progressBar.setProgress(progress);
                txtPercent.setText("% " + progress);
                // Shows downloaded and total sizes in megabytes, each with one decimal place,
                // joined by fixed text.
                downloadedInfo.setText(formatMegabytes(downloaded) + " \u0627\u0632 " + formatMegabytes(size));
                txtMb.setText("\u0645\u06af\u0627\u0628\u0627\u06cc\u062a");
            }

            @Override
            public void onFailed() {
                if (downloadCanceled) {
                    G.showToast(getString(R.string.downloadCanceled));
                } else {
                    Log.i("download", "download failed");
                    G.showToast(getString(R.string.unknown_error));
                }
            }

            @Override
            public void onDownloaded(File file) {
                dialog.cancel();
                installApk(file);
            }
        };

        // For a forced update, cancelling asks for confirmation and then kills the app, while the
        // negative button keeps the download running. For an optional update it stops the download
        // at once.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadCanceled = true;
                if (exitOnCancel) {
                    new AlertDialog.Builder(G.currentActivity)
                            .setTitle(getString(R.string.closeApp))
                            .setMessage(getString(R.string.AppWillBeClosed))
                            .setPositiveButton(getString(R.string.closeApp),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            exitApp(true);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.continueApp), null)
                            .create().show();
                } else {
                    exitApp(false);
                }
            }

            // Disabling the button first stops repeated taps from cancelling twice. The process is
            // only ended when exitExtra is true.
            private void exitApp(boolean exitExtra) {
                cancelButton.setEnabled(false);
                downloader.cancel();
                dialog.cancel();

                if (exitExtra) {
                    finish();
                    System.exit(0);
                }
            }
        });

        final String storage = G.storagePath;
        // The name is built from serverVersion, for example storagePath plus "12.apk". No
        // separator is inserted, so the storage path must already end with one.
        File apkFile = new File(G.storagePath + serverVersion + ".apk");

        // A cached file is installed directly without showing the progress dialog. A file with the
        // wrong or unreadable signature is deleted so that a fresh download replaces it.
        if (apkFile.exists() && hasMatchingSignature(apkFile)) {
            installApk(apkFile);
        } else {
            if (apkFile.exists()) {
                apkFile.delete();
            }

            // Runs the download on a separate thread so the network transfer does not block the UI
            // thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    downloader.download(url, serverVersion + "", storage, downloadListener);
                }
            }).start();

            dialog.show();
        }
    }

    /**
     * Divides bytes by 1024 twice: 5,242,880 bytes gives "5.0". String.format uses the default
     * locale, so the decimal mark and digits follow the device settings.
     */
    public String formatMegabytes(float bytes) {
        return String.format("%.1f", bytes / 1024 / 1024);
    }

    /**
     * Returns true only when the archive parses, carries signatures, has this app's package name,
     * and its signature set equals the installed app's signature set, with order ignored. Any
     * exception counts as a mismatch.
     */
    @SuppressWarnings("deprecation")
    private boolean hasMatchingSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the signature again at install time. A mismatching file is deleted and only a toast
     * is shown. Otherwise it hands the file to the system installer through a file Uri with the
     * APK MIME type.
     */
    protected void installApk(File file) {
        if (!hasMatchingSignature(file)) {
            file.delete();
            G.showToast(getString(R.string.unknown_error));
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // A new-task flag is needed because installApk can be reached from download callbacks.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Shares the installed APK itself, taken from the package's public source directory, through a
     * chooser. Any failure shows a toast.
     */
    public void shareApp() {
        try {
            ApplicationInfo mApplicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File mFileShare = new File(mApplicationInfo.publicSourceDir);

            Intent mIntent = new Intent();
            mIntent.setAction(Intent.ACTION_SEND);
            mIntent.setType("application/*");
            mIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFileShare));

            startActivity(Intent.createChooser(mIntent, getString(R.string.shareApp) + " " + G.appName));
        } catch (Exception e) {
            e.printStackTrace();
            G.showToast(getString(R.string.unknown_error));
        }
    }

    /**
     * When launched without a "move" extra and no user info is saved, it redirects and builds no
     * UI. Otherwise it inflates the dashboard, restores dialogs, starts the update check, wires
     * the clicks and sizes the tiles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of the "move" extra matters here. Its value is not read.
        launchedDirectly = !getIntent().hasExtra("move");

        if ((launchedDirectly) && (!G.isUserInfoSaved())) {
            G.logDebug(" moved !");
            redirectToUserInfo();
        } else {
            G.logDebug(" not moved !");
            setContentView(R.layout.activity_dashboard);
            setupActionBar();

            // Runs before the preferences are loaded, and may immediately open NewsActivity on top
            // of this screen.
            handleNewsExtras();

            // Must come before any checkForUpdate or showErrorIfDisabled call, because both read
            // these preferences.
            preferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
            preferencesEditor = preferences.edit();

            // Another screen can start the dashboard with the "Exit" extra to end the process.
            if (getIntent().getBooleanExtra("Exit", false)) {
                finish();
                System.exit(0);
            }

            if (savedInstanceState != null) {
                // Reopens the operator dialog if it was showing when the state was saved.
                if (savedInstanceState.getBoolean("save_dialog_state")) {
                    showOperatorDialog();
                }

                if (savedInstanceState.getBoolean("save_disable_state")) {
                    if (G.isNetworkAvailable()) {
                        checkForUpdate();
                    }
                    if (preferences.getBoolean("disable", false)) {
                        showBlockingDialog(preferences.getString("error_message", ""));
                    }
                }
                // The update dialog was visible before recreation, so the check runs again to
                // bring it back. Setting G.isLoading stops the block below from checking a second
                // time.
                if (savedInstanceState.getBoolean("save_builder_state")) {
                    if (G.isNetworkAvailable()) {
                        checkForUpdate();
                    }
                    G.isLoading = true;
                }
            }

            // While G.isLoading stays true, later re-creations skip this check. When offline, only
            // the stored disable flag is applied.
            if (!G.isLoading) {
                if (G.isNetworkAvailable()) {
                    checkForUpdate();
                } else {
                    showErrorIfDisabled();
                }
                G.isLoading = true;
            }

            drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

            // Moves drawerIcon while the drawer slides. For example, layout width 1080, offset 0.5
            // and icon width 60 give 540 / 180 = 3 pixels.
            drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_right, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    float moveFactor = (drawerLayout.getWidth() * slideOffset) / (drawerIcon.getWidth() * 3);
                    drawerIcon.setTranslationX(moveFactor);
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);

            scrollView = (ScrollView) findViewById(R.id.scrollView);

            chargeTopUpLayout = (LinearLayout) findViewById(R.id.ChargeTopUp);
            chargePinLayout = (LinearLayout) findViewById(R.id.ChargePin);
            payBillLayout = (LinearLayout) findViewById(R.id.PayBill);
            giftCardLayout = (LinearLayout) findViewById(R.id.GiftCard);
            antiVirusLayout = (LinearLayout) findViewById(R.id.AntiVirus);
            reportsLayout = (LinearLayout) findViewById(R.id.Reports);
            operatorsServicesLayout = (LinearLayout) findViewById(R.id.OperatorsServices);
            internetPackagesLayout = (LinearLayout) findViewById(R.id.InternetPackages);
            userInfoButton = (LinearLayout) findViewById(R.id.ButtonUserInfo);
            supportButton = (LinearLayout) findViewById(R.id.ButtonSupport);
            chargePhoneButton = (LinearLayout) findViewById(R.id.ButtonChargePhone);
            frequentlyQuestionsButton = (LinearLayout) findViewById(R.id.ButtonFrequentlyQuestions);
            newsButton = (LinearLayout) findViewById(R.id.ButtonNews);
            shareAppButton = (LinearLayout) findViewById(R.id.ButtonShareApp);
            shareDividerLayout = (LinearLayout) findViewById(R.id.layoutShareDivider);

            newsCountText = (TextView) findViewById(R.id.txtNewsCount);

            final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
            final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentRoot);

            chargeTopUpLayout.setOnClickListener(this);
            chargePinLayout.setOnClickListener(this);
            payBillLayout.setOnClickListener(this);
            internetPackagesLayout.setOnClickListener(this);
            giftCardLayout.setOnClickListener(this);
            antiVirusLayout.setOnClickListener(this);
            reportsLayout.setOnClickListener(this);
            operatorsServicesLayout.setOnClickListener(this);
            // Tapping the logo is handled in onClick by toggling the right-hand drawer.
            logoLayout.setOnClickListener(this);
            userInfoButton.setOnClickListener(this);
            supportButton.setOnClickListener(this);
            chargePhoneButton.setOnClickListener(this);
            frequentlyQuestionsButton.setOnClickListener(this);
            newsButton.setOnClickListener(this);
            shareAppButton.setOnClickListener(this);

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    refreshNewsCount();
                }
            };

            // Waits 500 ms before the first badge refresh. onResume also refreshes it each time
            // the screen returns.
            G.mainHandler.postDelayed(runnable, 500);

            // This replaces the listener set to this activity a few lines above, so onClick never
            // receives ButtonUserInfo. The "move" extra makes UserInfoActivity's launch differ
            // from the first-run redirect.
            findViewById(R.id.ButtonUserInfo).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DashboardActivity.this, UserInfoActivity.class).putExtra("move", false));
                }
            });

            findViewById(R.id.btnAboutUs).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DashboardActivity.this, AboutUsActivity.class));
                }
            });


            orientation = this.getResources().getConfiguration().orientation;

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;

            // In portrait, screenWidth / screenHeight * (screenHeight * 0.13) reduces to 0.13 *
            // width. For 720x1280 both sides come out as 93, so the icons are square. Landscape
            // 1280x720 gives 93 for the height and 1280 * 0.13 * 0.5625 = 93 for the width.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                imageHeight = (int) ((float) screenWidth / screenHeight * (screenHeight * 0.13));
                imageWidth = (int) (screenWidth * 0.13);
            } else {
                // Must run before the tiles are sized, so that the children shown in landscape are
                // the ones laid out.
                swapLandscapeChildren();
                imageHeight = (int) (screenHeight * 0.13);
                imageWidth = (int) (screenWidth * 0.13 * ((float) screenHeight / screenWidth));

            }

            resizeImageViews();

            // Heights are only known after the first layout pass, so tile sizing waits for it. The
            // listener removes itself first so it runs once, using the old method name below API
            // 16.
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    int width = chargeTopUpLayout.getWidth();
                    int contentPaddingTop = contentLayout.getPaddingTop();
                    int contentPaddingBottom = contentLayout.getPaddingBottom();

                    Rect rect = new Rect();
                    mainLayout.getWindowVisibleDisplayFrame(rect);
                    // Measures how far the visible frame ends above the root view's bottom, and
                    // adds that back when positive.
                    int distanceToStatusBar = mainLayout.getRootView().getHeight() - rect.bottom;

                    int layoutHeight;

                    if (distanceToStatusBar > 0) {
                        layoutHeight = distanceToStatusBar + mainLayout.getHeight();
                    } else {
                        layoutHeight = mainLayout.getHeight();
                    }

                    // A width of 0 means the tiles were not laid out yet, so nothing is resized.
                    // Four rows share the height: for example, 1700 minus 20 and 20 padding with
                    // no navigation bar gives 1660 / 4 = 415 pixels per tile.
                    if (width != 0) {
                        LinearLayout.LayoutParams layoutParams;
                        if (getNavigationBarHeight() > 0) {
                            layoutParams = new LinearLayout.LayoutParams(width, (layoutHeight - contentPaddingTop - contentPaddingBottom - getNavigationBarHeight()) / 4);
                        } else {
                            layoutParams = new LinearLayout.LayoutParams(width, (layoutHeight - contentPaddingTop - contentPaddingBottom) / 4);
                        }


                        chargeTopUpLayout.setLayoutParams(layoutParams);
                        chargePinLayout.setLayoutParams(layoutParams);
                        payBillLayout.setLayoutParams(layoutParams);
                        giftCardLayout.setLayoutParams(layoutParams);
                        antiVirusLayout.setLayoutParams(layoutParams);
                        reportsLayout.setLayoutParams(layoutParams);
                        operatorsServicesLayout.setLayoutParams(layoutParams);
                        internetPackagesLayout.setLayoutParams(layoutParams);

                    }
                }
            });
        }
    }

    /**
     * Reads only the stored state, so it works offline and after any server reply.
     */
    private void showErrorIfDisabled() {
        if (preferences.getBoolean("disable", false)) {
            showBlockingDialog(preferences.getString("error_message", ""));
        }
    }

    /**
     * Only flags the dialogs that are showing. The restore code in onCreate reads these keys to
     * reopen them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (operatorDialog != null && operatorDialog.isShowing()) {
            bundle.putBoolean("save_dialog_state", true);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            bundle.putBoolean("save_builder_state", true);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Vibrates for 30 ms on every tap. The ids are tested in a chain of independent ifs, so at
     * most one branch matches a given view.
     */
    @Override
    public void onClick(View view) {
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        if (view.getId() == R.id.ChargeTopUp) {
            startActivity(new Intent(this, TopUpActivity.class));
        }

        if (view.getId() == R.id.ChargePin) {
            startActivity(new Intent(this, PinActivity.class));
        }

        if (view.getId() == R.id.PayBill) {
            // Clears these shared values before opening the bill screen so earlier text is not
            // shown there.
            G.appTitle = "";
            G.lastError = "";
            Intent intent = new Intent(getBaseContext(), BillActivity.class);
            intent.putExtra("activity_name", G.resources.getString(R.string.pay_bill));
            startActivity(intent);
        }

        if (view.getId() == R.id.InternetPackages) {
            Intent intent = new Intent(this, OperatorsActivity.class);
            intent.putExtra("activity_name", G.appContext.getString(R.string.internet_packages));
            startActivity(intent);
        }

        if (view.getId() == R.id.GiftCard) {
            startActivity(new Intent(this, GiftCardActivity.class));
        }

        if (view.getId() == R.id.AntiVirus) {
            startActivity(new Intent(this, AntiVirusActivity.class));
        }

        if (view.getId() == R.id.OperatorsServices) {
            Intent intent = new Intent(this, OperatorsActivity.class);
            intent.putExtra("activity_name", G.appContext.getString(R.string.operator_services));
            startActivity(intent);
        }

        if (view.getId() == R.id.Reports) {
            startActivity(new Intent(this, ReportsActivity.class));
        }

        if (view.getId() == R.id.ButtonFrequentlyQuestions) {
            startActivity(new Intent(this, FrequentlyQuestionsActivity.class));
        }

        if (view.getId() == R.id.ButtonNews) {
            startActivity(new Intent(this, NewsActivity.class));
        }

        if (view.getId() == R.id.ButtonSupport) {
            // Without the call permission it shows an explanation dialog. Confirming it hands the
            // number to PermissionsResultActivity, and the return skips the direct call.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(G.currentActivity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_need_permission);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();


                TextView description = (TextView) dialog.findViewById(R.id.txtDescription);
                description.setText(G.resources.getString(R.string.support_permission_description));

                Button yesButton = (Button) dialog.findViewById(R.id.btnUnderstand);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("service", "operatorsServices");
                        intent.putExtra("operator", "02100000000");
                        G.appContext.startActivity(intent);
                    }
                });
                return;
            }

            // With the permission granted the support number is dialed directly instead of opening
            // the dialer.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02100000000"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.currentActivity.startActivity(intent);
        }

        if (view.getId() == R.id.actionbarLogo) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawer(Gravity.RIGHT);
            else
                drawerLayout.openDrawer(Gravity.RIGHT);
        }

        if (view.getId() == R.id.ButtonChargePhone) {
            showOperatorDialog();
        }

        if (view.getId() == R.id.ButtonShareApp) {
            shareApp();
        }
    }

    /**
     * Shows a picker whose four entries each dial a USSD code and then close the dialog. layoutRTL
     * and layoutTAL dial the same code.
     */
    public void showOperatorDialog() {
        // A raw '#' in a tel: URI would start a fragment and be cut off, so it is percent-encoded.
        final String encodedHash = Uri.encode("#");

        operatorDialog = new Dialog(this);
        operatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        operatorDialog.setContentView(R.layout.dialog_select_operator);
        operatorDialog.show();


        operatorDialog.findViewById(R.id.layoutMCI).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialNumber("*140*11" + encodedHash);
                operatorDialog.cancel();
            }
        });

        operatorDialog.findViewById(R.id.layoutMTN).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialNumber("*141*1" + encodedHash);
                operatorDialog.cancel();
            }
        });

        operatorDialog.findViewById(R.id.layoutRTL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialNumber("*140" + encodedHash);
                operatorDialog.cancel();
            }
        });

        operatorDialog.findViewById(R.id.layoutTAL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialNumber("*140" + encodedHash);
                operatorDialog.cancel();
            }
        });
    }

    /**
     * Without CALL_PHONE this does nothing and gives no feedback.
     */
    protected void dialNumber(String dialCode) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialCode)));
    }

    /**
     * Finishing first means back from UserInfoActivity does not return to an empty dashboard.
     */
    private void redirectToUserInfo() {
        finish();
        startActivity(new Intent(this, UserInfoActivity.class));
    }

    /**
     * Looks up views named image1 through image16 by resource name and skips names that do not
     * exist. Each found view gets new LinearLayout params of the computed size, which assumes each
     * one sits in a LinearLayout.
     */
    public void resizeImageViews() {
        for (int i = 1; i < 17; i++) {
            String id = "image" + i;
            int imageId = getResources().getIdentifier(id, "id", getPackageName());
            if (imageId != 0) {
                ImageView iv = (ImageView) findViewById(imageId);
                iv.getLayoutParams().height = imageHeight;
                iv.getLayoutParams().width = imageWidth;
                iv.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
            }
        }
    }

    /**
     * Each tile holds a portrait child at index 0 and a landscape child at index 1. This hides the
     * first and shows the second on all eight tiles.
     */
    public void swapLandscapeChildren() {
        chargePinLayout.getChildAt(0).setVisibility(View.GONE);
        chargePinLayout.getChildAt(1).setVisibility(View.VISIBLE);
        chargeTopUpLayout.getChildAt(0).setVisibility(View.GONE);
        chargeTopUpLayout.getChildAt(1).setVisibility(View.VISIBLE);
        giftCardLayout.getChildAt(0).setVisibility(View.GONE);
        giftCardLayout.getChildAt(1).setVisibility(View.VISIBLE);
        payBillLayout.getChildAt(0).setVisibility(View.GONE);
        payBillLayout.getChildAt(1).setVisibility(View.VISIBLE);
        internetPackagesLayout.getChildAt(0).setVisibility(View.GONE);
        internetPackagesLayout.getChildAt(1).setVisibility(View.VISIBLE);
        antiVirusLayout.getChildAt(0).setVisibility(View.GONE);
        antiVirusLayout.getChildAt(1).setVisibility(View.VISIBLE);
        reportsLayout.getChildAt(0).setVisibility(View.GONE);
        reportsLayout.getChildAt(1).setVisibility(View.VISIBLE);
        operatorsServicesLayout.getChildAt(0).setVisibility(View.GONE);
        operatorsServicesLayout.getChildAt(1).setVisibility(View.VISIBLE);
    }

    /**
     * Counts news rows whose is_read is '0' and shows the count on the badge. Database errors are
     * only logged, leaving the badge as it was.
     */
    public void refreshNewsCount() {
        try {
            Cursor newsCursor = G.database.rawQuery("SELECT * FROM news WHERE is_read='0'", null);
            newsCount = newsCursor.getCount();
            newsCursor.close();
            if (newsCount > 0) {
                newsCountText.setVisibility(View.VISIBLE);
                newsCountText.setText(newsCount + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "select database news exception in dashboard");
        }
    }

    /**
     * The navigation bar height is taken as real display height minus usable height, for example
     * 1920 - 1794 = 126. It is 0 below API 17 or when there is no difference.
     */
    @SuppressLint("NewApi")
    private int getNavigationBarHeight() {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            int usableHeight;
            int realHeight;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
            if (realHeight > usableHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Subscribes to the "news" messaging topic on every dashboard creation. When the launch intent
     * carries "content", it opens NewsActivity with title, content and today's formatted date. It
     * stores the item as already read only if "need_saving" is "1".
     */
    private void handleNewsExtras() {
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news");
        Bundle extras = getIntent().getExtras();
        Log.i("LOG", "extras: " + extras);

        if (extras != null) {
            Log.i("LOG", "extras is not null");
            if (extras.get("content") != null) {
                Log.i("LOG", "have content");

                // Concatenating with "" turns an absent extra into the text "null". For example,
                // with no "need_saving" extra the check below sees "null" and does not save.
                String title = getIntent().getExtras().get("title") + "";
                String content = getIntent().getExtras().get("content") + "";
                new DateFormatter();
                String date = DateFormatter.format(G.currentDate()) + "";
                String needSaving = getIntent().getExtras().get("need_saving") + "";
                Intent intent = new Intent(this, NewsActivity.class);

                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.putExtra("date", date);

                startActivity(intent);

                // The item is saved with is_read "1" because it is being shown right now, so it
                // does not raise the unread badge.
                ContentValues newNews = new ContentValues();
                newNews.put("title", title);
                newNews.put("content", content);
                newNews.put("date", date);
                newNews.put("is_read", "1");

                if (needSaving.equals("1")) {
                    try {
                        // Insert errors are only logged, and the NewsActivity already started
                        // above still shows the item.
                        G.database.insert("news", null, newNews);
                    } catch (Exception e) {
                        Log.i("LOG", "exception in dashboard activity saving news: ", e);
                    }
                }
            }
        }
    }
}
