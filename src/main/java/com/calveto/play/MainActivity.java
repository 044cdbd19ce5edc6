/*
 * Wraps a web portal in a WebView and gates it behind a remote JSON config fetched at startup.
 * onCreate wires the views, starts push setup and configures the WebView, then
 * fetchConfigFromAdmin decides whether to disable the app, hand off to MaintenanceActivity, show
 * an update dialog, or load the portal through loadSafeUrl. The config response can overwrite the
 * shared fields WEBSITE_URL and ONESIGNAL_APP_ID, which later fallbacks read. downloadId links the
 * download enqueued by downloadApk to the broadcast receiver that calls installApk, and installApk
 * proceeds only when the archive's package name and signer set match the installed app. Links with
 * payment schemes open in external apps, and their results return to the page through a JavaScript
 * callback.
 */
package com.calveto.play;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Starting push app id; a different "onesignal_id" in the config response replaces it and runs
     * initOneSignal again.
     */
    private String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    /**
     * Portal start page; the config's "website_url" overwrites it, and the swipe-refresh fallback,
     * the "Later" button and every config failure path load whatever value it holds then.
     */
    private String WEBSITE_URL = "https://portal.example/user/login.php";

    private final String CONFIG_API_URL = "https://portal.example/api/check_update.php";
    /**
     * Compared with the config's version numbers: with this at 1, a min_supported_version of 2
     * forces the unsupported dialog, while min 1 and latest 2 shows the update dialog with the
     * server's force_update flag.
     */
    private final int CURRENT_APP_VERSION = 1;

    WebView myWebView;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    RelativeLayout errorLayout;
    Button btnRetry;
    LottieAnimationView lottieLoader;
    RequestQueue requestQueue;

    /**
     * Matched in onActivityResult to pick out results from payment intents launched by
     * shouldOverrideUrlLoading.
     */
    private final int UPI_PAYMENT_REQUEST_CODE = 1001;
    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms finishes
     * the activity.
     */
    private long lastBackTime = 0;

    /**
     * Id returned by DownloadManager.enqueue in downloadApk; each new enqueue replaces it, so only
     * the latest download's completion is acted on.
     */
    private long downloadId = -1;
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // Completion broadcasts whose id differs from the stored downloadId are ignored.
            if (downloadId == id) {
                installApk();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.myWebView);
        progressBar = findViewById(R.id.progressBar);
        lottieLoader = findViewById(R.id.lottieLoader);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        errorLayout = findViewById(R.id.errorLayout);
        btnRetry = findViewById(R.id.btnRetry);
        // Queue owned by this activity and stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        // Progress Bar ko hamesha hide rakhein
        progressBar.setVisibility(View.GONE);

        // Push starts with the built-in id before the config arrives; the response may restart it
        // with another id.
        initOneSignal(ONESIGNAL_APP_ID);

        // The WebView must be configured before fetchConfigFromAdmin, because every config path
        // ends in a load or a dialog that later loads into it.
        setupWebView();
        fetchConfigFromAdmin();

        // Retry re-runs the whole config check instead of reloading the page, so the disable,
        // maintenance and version rules are applied again.
        btnRetry.setOnClickListener(v -> {
            showPrimeLoader();
            fetchConfigFromAdmin();
        });

        swipeRefresh.setOnRefreshListener(() -> {
            showPrimeLoader();
            // Reloads the current page, or WEBSITE_URL when nothing has loaded yet.
            loadSafeUrl(myWebView.getUrl() != null ? myWebView.getUrl() : WEBSITE_URL);
        });

        // Returning true while the page can still scroll up lets the pull-to-refresh gesture start
        // only when the page sits at its top.
        swipeRefresh.setOnChildScrollUpCallback((p, c) -> myWebView.canScrollVertically(-1));

        // Back first walks the WebView history; only when no history is left does the double-press
        // exit rule apply.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the toast
                    // again and restart the window from the second press.
                    if (currentTime - lastBackTime < 2000) {
                        finish();
                    } else {
                        lastBackTime = currentTime;
                        Toast.makeText(MainActivity.this,
                                "Press back again to exit", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Download Complete Receiver Register
        ContextCompat.registerReceiver(this,
                onDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued config requests are no longer processed after
        // the activity is gone.
        requestQueue.stop();
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is only
            // logged so teardown continues.
            unregisterReceiver(onDownloadComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows and plays the Lottie loader; repeated calls just keep it visible.
     */
    private void showPrimeLoader() {
        if (lottieLoader != null) {
            lottieLoader.setVisibility(View.VISIBLE);
            lottieLoader.playAnimation();
        }
    }

    /**
     * The hide runs one second later through postDelayed, and a later showPrimeLoader does not
     * cancel that pending hide.
     */
    private void hidePrimeLoader() {
        if (lottieLoader != null) {
            lottieLoader.postDelayed(() -> {
                lottieLoader.cancelAnimation();
                lottieLoader.setVisibility(View.GONE);
            }, 1000);
        }
    }

    /**
     * Without Wi-Fi or cellular, the error screen is shown and no request is sent.
     */
    private void fetchConfigFromAdmin() {
        if (!isInternetAvailable()) {
            showErrorLayout();
            return;
        }
        showPrimeLoader();
        StringRequest request = new StringRequest(Request.Method.GET, CONFIG_API_URL,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // When the key is missing the current id is returned, the equals check
                        // holds, and push is not re-initialised.
                        String newAppId = json.optString("onesignal_id", ONESIGNAL_APP_ID);
                        if (!newAppId.equals(ONESIGNAL_APP_ID)) {
                            ONESIGNAL_APP_ID = newAppId;
                            initOneSignal(ONESIGNAL_APP_ID);
                        }
                        WEBSITE_URL = json.optString("website_url", WEBSITE_URL);
                        // These defaults mean an empty "{}" response is treated as enabled, not in
                        // maintenance, versions 1 and 1, which falls through to loading the
                        // portal.
                        boolean appEnabled = json.optBoolean("app_enabled", true);
                        boolean maintenance = json.optBoolean("maintenance_mode", false);
                        int minSupported = json.optInt("min_supported_version", 1);
                        int latestVersion = json.optInt("latest_version", 1);
                        boolean forceUpdate = json.optBoolean("force_update", false);

                        // Checks run in order disable, maintenance, minimum version, latest
                        // version, and each returns, so the first matching rule wins.
                        if (!appEnabled) {
                            // The dialog cannot be cancelled and offers only Exit, so the portal
                            // is never loaded on this path.
                            new AlertDialog.Builder(this).setTitle("App Disabled")
                                    .setMessage("App is currently disabled by admin.")
                                    .setCancelable(false)
                                    .setPositiveButton("Exit", (d, w) -> finish())
                                    .show();
                            return;
                        }

                        if (maintenance) {
                            // Message and end time go to MaintenanceActivity as extras; finishing
                            // here means its restart creates a fresh MainActivity that fetches the
                            // config again.
                            Intent intent = new Intent(this,
                                    MaintenanceActivity.class);
                            intent.putExtra("message",
                                    json.optString("maintenance_message"));
                            intent.putExtra("until",
                                    json.optString("maintenance_until"));
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // Below the minimum the dialog is always forced, whatever force_update
                        // says.
                        if (CURRENT_APP_VERSION < minSupported) {
                            showUpdateDialog(json.optString("update_url"),
                                    "Your app version is no longer supported. Please update.", true);
                            return;
                        }

                        // A newer version shows the server's message with its force_update flag;
                        // the portal then loads only from the "Later" button of a non-forced
                        // dialog.
                        if (latestVersion > CURRENT_APP_VERSION) {
                            showUpdateDialog(
                                    json.optString("update_url"),
                                    json.optString("update_message"),
                                    forceUpdate);
                        } else {
                            loadSafeUrl(WEBSITE_URL);
                        }
                    } catch (JSONException e) {
                        loadSafeUrl(WEBSITE_URL);
                    }
                },
                error -> loadSafeUrl(WEBSITE_URL));
        requestQueue.add(request);
    }

    /**
     * Sets verbose SDK logging, initialises OneSignal with the given id, and requests notification
     * permission with the flag set to fall back to the settings screen; the permission result is
     * ignored, and any exception is only logged so startup continues.
     */
    private void initOneSignal(String appId) {
        try {
            OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
            OneSignal.initWithContext(this, appId);
            OneSignal.getNotifications()
                    .requestPermission(true,
                            Continue.with(r -> {
                            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdateDialog(String url, String msg, boolean force) {
        // When force is true the dialog cannot be dismissed by back or outside taps and has no
        // "Later" button, leaving only the download.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Update Available \ud83d\ude80")
                .setMessage(msg)
                .setCancelable(!force)
                .setPositiveButton("Update Now", (d, w) -> downloadApk(url));
        if (!force) {
            builder.setNegativeButton("Later", (d, w) -> {
                d.dismiss();
                loadSafeUrl(WEBSITE_URL);
            });
        }
        builder.show();
    }

    /**
     * Connectivity is checked before every load; on success the error screen is swapped for the
     * WebView and the loader stays up until onPageFinished hides it.
     */
    private void loadSafeUrl(String url) {
        if (isInternetAvailable()) {
            errorLayout.setVisibility(View.GONE);
            myWebView.setVisibility(View.VISIBLE);
            showPrimeLoader();
            myWebView.loadUrl(url);
        } else {
            showErrorLayout();
        }
    }

    private void showErrorLayout() {
        myWebView.setVisibility(View.GONE);
        hidePrimeLoader();
        errorLayout.setVisibility(View.VISIBLE);
        // Also stops the pull-to-refresh spinner so a failed refresh does not keep spinning.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Only Wi-Fi or cellular transports on the active network count; no active network gives null
     * capabilities and false, and other transports such as Ethernet also return false.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null
                && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    private void setupWebView() {
        WebSettings s = myWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(myWebView, true);

        // Gives a haptic tick on each touch-down; returning false lets the WebView still handle
        // the touch.
        myWebView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return false;
        });

        // Page scripts reach WebAppInterface as window.AndroidApp.
        myWebView.addJavascriptInterface(new WebAppInterface(), "AndroidApp");

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String u, Bitmap f) {
                showPrimeLoader();
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // Hides the loader, stops the refresh spinner and flushes cookies to storage once
                // each page finishes.
                hidePrimeLoader();
                swipeRefresh.setRefreshing(false);
                CookieManager.getInstance().flush();
                // Injects a style that shrinks and fades pressed buttons and links and removes the
                // tap highlight; it runs on every finished page because each page has a new DOM.
                String css = "var style = document.createElement('style');" +
                        "style.innerHTML = 'button:active, a:active, input[type=submit]:active, div[role=button]:active {"
                        +
                        "   transform: scale(0.95);" +
                        "   opacity: 0.8;" +
                        "   transition: transform 0.1s;" +
                        "}" +
                        "* { -webkit-tap-highlight-color: transparent !important; }';" +
                        "document.head.appendChild(style);";
                v.evaluateJavascript(css, null);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures switch to the error screen; failed subresources such as
                // images leave the page shown.
                if (r.isForMainFrame())
                    showErrorLayout();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri uri = r.getUrl();
                String url = uri.toString();

                showPrimeLoader();

                // URLs starting with "http", which covers https, return false so the WebView loads
                // them itself.
                if (url.startsWith("http")) {
                    return false;
                } else if (url.startsWith("upi:") || url.startsWith("phonepe:") || url.startsWith("tez:")
                        || url.startsWith("paytmmp:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Throws ActivityNotFoundException when no installed app handles the
                        // scheme, caught below.
                        startActivityForResult(intent, UPI_PAYMENT_REQUEST_CODE);
                    } catch (Exception e) {
                        hidePrimeLoader();
                        Toast.makeText(MainActivity.this, "No UPI App found", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        hidePrimeLoader();
                        Toast.makeText(MainActivity.this, "App not installed", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView v, String u, String m, JsResult r) {
                // Returning true means the app completes r itself, and the page's alert call waits
                // until the dialog confirms it.
                showPrimeDialog(m, r);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView v, String u, String m, JsResult r) {
                // Non-cancellable, so r is always resolved by exactly one of the two buttons.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Confirmation")
                        .setMessage(m)
                        .setPositiveButton("Yes", (d, w) -> r.confirm())
                        .setNegativeButton("No", (d, w) -> r.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView v, String u, String m, JsResult r) {
                // "Leave" lets the navigation continue and "Stay" cancels it.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Confirm Navigation")
                        .setMessage(m)
                        .setPositiveButton("Leave", (d, w) -> r.confirm())
                        .setNegativeButton("Stay", (d, w) -> r.cancel())
                        .setCancelable(false).show();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPI_PAYMENT_REQUEST_CODE) {
            String responseString = "";
            if (data != null) {
                String standardRes = data.getStringExtra("response");
                if (standardRes != null && !standardRes.isEmpty()) {
                    responseString = standardRes;
                } else if (data.getExtras() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String key : data.getExtras().keySet()) {
                        sb.append(key).append("=").append(data.getExtras().get(key)).append("&");
                    }
                    responseString = sb.toString();
                }
            }

            // No data, an empty response or the literal text "null" all end here, and any result
            // code other than OK then reports "failed".
            if (responseString.isEmpty() || responseString.equals("null")) {
                // An OK result without the app's response confirms no payment: it is only submitted
                responseString = (resultCode == RESULT_OK) ? "Status=SUBMITTED" : "failed";
            }

            final String finalResponse = responseString;
            if (myWebView != null) {
                // Quote the external app's response as a JS string literal
                myWebView.post(() -> myWebView.evaluateJavascript(
                        "javascript:paymentCallback(" + JSONObject.quote(finalResponse) + ")",
                        null));
            }
        }
    }

    /**
     * Shows the page's alert in the dialog_prime layout on a transparent window so the layout's
     * own background shows; r is confirmed on OK, and if building or showing the dialog throws, r
     * is confirmed at once so the page script is not left waiting.
     */
    private void showPrimeDialog(String m, JsResult r) {
        try {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_prime, null);
            TextView txtMessage = dialogView.findViewById(R.id.txtMessage);
            Button btnOk = dialogView.findViewById(R.id.btnOk);

            if (txtMessage != null)
                txtMessage.setText(m);

            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            if (btnOk != null) {
                btnOk.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (r != null)
                        r.confirm();
                });
            }
            dialog.show();
        } catch (Exception e) {
            if (r != null)
                r.confirm();
        }
    }

    /**
     * Page scripts call getFcmToken through the "AndroidApp" bridge; it returns the push
     * subscription id, or "" when none exists yet.
     */
    public static class WebAppInterface {
        @JavascriptInterface
        public String getFcmToken() {
            if (OneSignal.getUser().getPushSubscription().getId() != null) {
                return OneSignal.getUser().getPushSubscription().getId();
            }
            return "";
        }
    }

    private void downloadApk(String apkUrl) {
        // A null or empty update_url from the config ends here with a toast and no download.
        if (apkUrl == null || apkUrl.isEmpty()) {
            Toast.makeText(this, "Update link not available", Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = "update.apk";
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // Removing the old file lets the new download be written under the exact name installApk
        // reads back.
        if (file.exists()) {
            file.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("App Update");
        request.setDescription("Downloading latest version...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setMimeType("application/vnd.android.package-archive");

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (dm != null) {
            // The returned id is stored for the receiver; tapping update again replaces it, so
            // only the latest download installs.
            downloadId = dm.enqueue(request);
            Toast.makeText(this, "Downloading started...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from the completion receiver and checks in order that the file exists, that it is
     * signed like this app, and on API 26+ that installs from this app are allowed, before handing
     * the file to the system installer.
     */
    private void installApk() {
        try {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "update.apk");

            if (!file.exists()) {
                Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isSignedLikeThisApp(file)) {
                // An archive that fails verification is deleted so it is never offered to the
                // installer.
                file.delete();
                Toast.makeText(this, "Update package could not be verified", Toast.LENGTH_LONG).show();
                return;
            }

            // Agar Android 8 ya higher hai to permission check karein
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the permission the user is sent to the settings screen and nothing
                // installs now; the verified file stays on disk.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    // Agar permission nahi hai, to user ko Settings screen par bhejein
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    Toast.makeText(this, "Update ke liye permission ON karein", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // File URIs cannot be shared with other apps on API 24+, so a content URI is built;
            // the authority is the package name plus ".provider" and must match a declared
            // FileProvider.
            Uri apkUri = FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    file);

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Install Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the archive with the same flags as the installed package (signing certificates on API
     * 28+, signatures before), rejects any other package name, and requires the installed signer
     * set to be non-empty and equal to the archive's; any exception yields false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), flags);
            Set<Signature> expected = signersOf(installed);
            // An empty expected set fails, so two packages with no readable signers never count as
            // a match.
            return !expected.isEmpty() && expected.equals(signersOf(archive));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On API 28+ this takes the current APK content signers from signingInfo, earlier the
     * signatures array; null gives an empty set, and set equality ignores order and duplicates.
     */
    private Set<Signature> signersOf(PackageInfo info) {
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sigs = info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
        } else {
            sigs = info.signatures;
        }
        return sigs != null ? new HashSet<>(Arrays.asList(sigs)) : new HashSet<>();
    }
}
