package com.calveto.play;

import static com.calveto.play.AppHost.await;
import static com.calveto.play.AppHost.dialog;
import static com.calveto.play.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PORTAL = "http://portal.example/home.php";
    private static final String BUILT_IN = "http://portal.example/user/login.php";

    private Path settings;
    private AdminApi api;

    @Before
    public void serveSettings() throws IOException {
        settings = Files.createTempFile("settings", ".json");
        settings("");
        api = new AdminApi(settings);
    }

    @After
    public void stopServing() {
        api.stop();
    }

    /** Writes the admin's answer: the portal's URL and the given "key": value pairs. */
    private void settings(String pairs) throws IOException {
        Files.writeString(settings, "{\"website_url\": \"" + PORTAL + "\"" + (pairs.isEmpty() ? "" : ", " + pairs) + "}");
    }

    private static WebView webView(Activity a) {
        return a.findViewById(R.id.myWebView);
    }

    private static String loaded(Activity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(webView(a)).getWebViewClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online
                ? shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(1)
                : ShadowNetworkCapabilities.newInstance());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void startsAndShowsThePortal() throws Exception {
        Activity a = launch();
        WebView web = webView(a);
        View loader = a.findViewById(R.id.lottieLoader);

        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidApp") instanceof MainActivity.WebAppInterface);
        assertEquals(PORTAL, loaded(a));
        assertEquals(View.GONE, a.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.VISIBLE, loader.getVisibility());

        client(a).onPageFinished(web, PORTAL);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("transform: scale(0.95)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void adminSwitchOffOffersOnlyExit() throws Exception {
        settings("\"app_enabled\": false");
        Activity a = launch();
        AlertDialog d = (AlertDialog) dialog();

        assertEquals("App Disabled", title(d));
        assertNull(loaded(a));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void maintenanceHandsOverToMaintenanceActivity() throws Exception {
        settings("\"maintenance_mode\": true, \"maintenance_message\": \"Back at ten\","
                + " \"maintenance_until\": \"2030-01-01 10:00:00\"");
        Activity a = launch();
        Intent next = shadowOf(a).getNextStartedActivity();

        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Back at ten", next.getStringExtra("message"));
        assertEquals("2030-01-01 10:00:00", next.getStringExtra("until"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void updatePromptIsForcedOrOffered() throws Exception {
        settings("\"min_supported_version\": 2, \"latest_version\": 2");
        launch();
        AlertDialog forced = (AlertDialog) dialog();
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        forced.dismiss();

        settings("\"latest_version\": 2, \"force_update\": true, \"update_message\": \"New!\"");
        launch();
        AlertDialog flagged = (AlertDialog) dialog();
        assertEquals(View.GONE, flagged.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        flagged.dismiss();

        settings("\"latest_version\": 2, \"update_message\": \"New!\"");
        Activity a = launch();
        AlertDialog offered = (AlertDialog) dialog();
        assertEquals("Later", offered.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertNull(loaded(a));
        press(offered, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(PORTAL, loaded(a));
    }

    @Test
    public void updateNowQueuesTheDownload() throws Exception {
        settings("\"latest_version\": 2, \"update_url\": \"\"");
        launch();
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update link not available", ShadowToast.getTextOfLatestToast());

        settings("\"latest_version\": 2, \"update_url\": \"http://portal.example/app.apk\"");
        Activity a = launch();
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        DownloadManager.Request queued = shadowOf(downloads(a)).getRequest(queuedId(a));
        assertEquals("http://portal.example/app.apk", shadowOf(queued).getUri().toString());
        assertTrue(shadowOf(queued).getDestination().toString().endsWith("/update.apk"));
    }

    private static DownloadManager downloads(Activity a) {
        return (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static long queuedId(Activity a) {
        Cursor queue = downloads(a).query(new DownloadManager.Query());
        long id = -1;
        while (queue.moveToNext()) {
            id = Math.max(id, queue.getLong(queue.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        }
        return id;
    }

    /** Starts the app with an update on offer, presses "Update Now" and gives back the file it downloads to. */
    private File downloadUpdate(Activity a) {
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        return new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
    }

    private static void downloadComplete(Activity a, long id) {
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** The download as the device's APK parser would read it: this app's package, signed by {@code signer}. */
    private static void signed(Activity a, File apk, String signer) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signer)});
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName();
        archive.signingInfo = signing;
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private static void installedSignedBy(Activity a, String signer) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signer)});
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signing;
    }

    @Test
    public void installsTheDownloadedUpdate() throws Exception {
        settings("\"latest_version\": 2, \"update_url\": \"http://portal.example/app.apk\"");
        Activity a = launch();
        File apk = downloadUpdate(a);
        Files.write(apk.toPath(), new byte[] {1});
        installedSignedBy(a, "cafe");
        signed(a, apk, "cafe");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);

        downloadComplete(a, queuedId(a));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.calveto.play.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadedUpdateIsCheckedBeforeInstalling() throws Exception {
        settings("\"latest_version\": 2, \"update_url\": \"http://portal.example/app.apk\"");
        Activity a = launch();
        File apk = downloadUpdate(a);
        installedSignedBy(a, "cafe");
        int toasts = ShadowToast.shownToastCount();

        downloadComplete(a, queuedId(a) + 1);
        assertEquals(toasts, ShadowToast.shownToastCount());

        downloadComplete(a, queuedId(a));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());

        Files.write(apk.toPath(), new byte[] {1});
        signed(a, apk, "beef");
        downloadComplete(a, queuedId(a));
        assertEquals("Update package could not be verified", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        Files.write(apk.toPath(), new byte[] {1});
        signed(a, apk, "cafe");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        downloadComplete(a, queuedId(a));
        Intent settingsScreen = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settingsScreen.getAction());
        assertEquals("package:com.calveto.play", settingsScreen.getDataString());
    }

    @Test
    public void offlineShowsTheErrorLayoutAndRetryAsksAgain() throws Exception {
        setOnline(false);
        Activity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.GONE, webView(a).getVisibility());

        setOnline(true);
        a.findViewById(R.id.btnRetry).performClick();
        await(() -> loaded(a) != null);
        assertEquals(PORTAL, loaded(a));
        assertEquals(View.GONE, a.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void failuresFallBackToThePortalOrTheErrorLayout() throws Exception {
        Files.writeString(settings, "<html>Server error</html>");
        assertEquals(BUILT_IN, loaded(launch()));

        api.stop();
        Activity a = launch();
        assertEquals(BUILT_IN, loaded(a));

        client(a).onReceivedError(webView(a), request(PORTAL + "/logo.png", false), null);
        assertEquals(View.GONE, a.findViewById(R.id.errorLayout).getVisibility());
        client(a).onReceivedError(webView(a), request(PORTAL, true), null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPage() throws Exception {
        Activity a = launch();
        shadowOf(webView(a)).pushEntryToHistory(PORTAL + "?page=2");
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(PORTAL + "?page=2", loaded(a));
    }

    @Test
    public void backGoesBackThenAsksTwiceBeforeClosing() throws Exception {
        MainActivity a = (MainActivity) launch();
        shadowOf(webView(a)).pushEntryToHistory(PORTAL);
        shadowOf(webView(a)).pushEntryToHistory(PORTAL + "?page=2");

        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksStayInThePortalOrOpenTheirApp() throws Exception {
        Activity a = launch();
        WebView web = webView(a);

        assertFalse(client(a).shouldOverrideUrlLoading(web, request("https://portal.example/pay", true)));
        for (String upi : new String[] {"upi://pay?pa=shop@bank", "phonepe://pay", "tez://upi/pay", "paytmmp://pay"}) {
            assertTrue(client(a).shouldOverrideUrlLoading(web, request(upi, true)));
            IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(upi, started.intent.getDataString());
            assertEquals(1001, started.requestCode);
        }
        assertTrue(client(a).shouldOverrideUrlLoading(web, request("tel:100", true)));
        assertEquals("tel:100", shadowOf(a).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client(a).shouldOverrideUrlLoading(web, request("upi://pay?pa=shop@bank", true));
        assertEquals("No UPI App found", ShadowToast.getTextOfLatestToast());
        client(a).shouldOverrideUrlLoading(web, request("whatsapp://send", true));
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
    }

    /** Pays through the UPI app, which answers with {@code result} and {@code data}; gives back the page's callback. */
    private static String pay(Activity a, int result, Intent data) {
        client(a).shouldOverrideUrlLoading(webView(a), request("upi://pay?pa=shop@bank", true));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), result, data);
        idle();
        return shadowOf(webView(a)).getLastEvaluatedJavascript();
    }

    @Test
    public void paymentResultReachesThePage() throws Exception {
        Activity a = launch();
        assertEquals("javascript:paymentCallback(\"Status=SUCCESS&txnId=\\\"7\\\"\")",
                pay(a, Activity.RESULT_OK, new Intent().putExtra("response", "Status=SUCCESS&txnId=\"7\"")));
    }

    @Test
    public void paymentResultWithoutResponseExtra() throws Exception {
        Activity a = launch();
        assertEquals("javascript:paymentCallback(\"Status=FAILURE&\")",
                pay(a, Activity.RESULT_OK, new Intent().putExtra("Status", "FAILURE")));
        assertTrue(pay(a, Activity.RESULT_OK, null)
                .startsWith("javascript:paymentCallback(\"Status=SUCCESS&txnId=App_Success_"));
        assertEquals("javascript:paymentCallback(\"failed\")", pay(a, Activity.RESULT_CANCELED, null));
    }

    private static JsResult jsResult() {
        return new JsResult(r -> {
        });
    }

    @Test
    public void javaScriptDialogsAnswerThePage() throws Exception {
        Activity a = launch();
        WebView web = webView(a);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        JsResult alert = jsResult();
        chrome.onJsAlert(web, PORTAL, "Saved", alert);
        View prime = dialog().findViewById(R.id.btnOk).getRootView();
        assertEquals("Saved", ((TextView) prime.findViewById(R.id.txtMessage)).getText().toString());
        prime.findViewById(R.id.btnOk).performClick();
        assertTrue(alert.getResult());

        JsResult yes = jsResult();
        chrome.onJsConfirm(web, PORTAL, "Delete?", yes);
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        JsResult no = jsResult();
        chrome.onJsConfirm(web, PORTAL, "Delete?", no);
        press((AlertDialog) dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(yes.getResult());
        assertFalse(no.getResult());

        JsResult leave = jsResult();
        chrome.onJsBeforeUnload(web, PORTAL, "Unsaved changes", leave);
        assertEquals("Confirm Navigation", title((AlertDialog) dialog()));
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        JsResult stay = jsResult();
        chrome.onJsBeforeUnload(web, PORTAL, "Unsaved changes", stay);
        press((AlertDialog) dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(leave.getResult());
        assertFalse(stay.getResult());
    }

    @Test
    public void pushIsSetUpWithTheAdminsAppId() throws Exception {
        settings("\"onesignal_id\": \"admin-app-id\"");
        Activity a = launch();
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.msg).append('\n');
        }

        assertTrue(log.toString().contains("appId: YOUR_ONESIGNAL_APP_ID)"));
        assertTrue(log.toString().contains("appId: admin-app-id)"));
        assertTrue(log.toString().contains("NotificationsManager.requestPermission()"));
        Object bridge = shadowOf(webView(a)).getJavascriptInterface("AndroidApp");
        assertEquals("", ((MainActivity.WebAppInterface) bridge).getFcmToken());
    }
}
