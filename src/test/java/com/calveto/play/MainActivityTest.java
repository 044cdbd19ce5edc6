/*
 * Tests MainActivity under Robolectric by writing the admin's settings to a temporary JSON file,
 * serving it through AdminApi and starting the app with AppHost. Each test then plays the system's
 * or the WebView's part directly: it calls the WebViewClient and WebChromeClient callbacks, clicks
 * dialog buttons, sends download broadcasts and feeds activity results. It checks what the app did
 * through Robolectric shadows: the URL loaded, view visibility, toasts, started intents and logged
 * lines. The server is made on a test's first launch, shared by its later launches, and stopped
 * after the test.
 */
package com.calveto.play;

import static com.calveto.play.AppHost.await;
import static com.calveto.play.AppHost.dialog;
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
import android.net.NetworkCapabilities;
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
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here calls launch at least once, so the server that stopServing stops exists in each
 * of them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The website_url that launch writes into every settings file; when the app takes the
     * settings, it loads this URL.
     */
    private static final String PORTAL = "https://portal.example/home.php";
    /**
     * The URL the app loads when it gets no usable settings, either because the JSON can't be
     * parsed or because the server is gone.
     */
    private static final String BUILT_IN = "https://portal.example/user/login.php";

    /**
     * One file per test, rewritten before each launch; AdminApi reads it again on every request,
     * so a rewrite changes what the next launch gets.
     */
    private Path settings;
    /**
     * JUnit makes a new test object per test, so each test gets its own server and file.
     */
    private AdminApi api;

    @After
    public void stopServing() throws Exception {
        // Closes the HTTPS server and the proxy tunnel that the first launch opened.
        api.stop();
    }

    /** Starts the app while the admin's settings are the portal's URL and the given "key": value pairs. */
    private Activity launch(String pairs) throws Exception {
        // Only the first launch of a test makes the file and the server;
        // updatePromptIsForcedOrOffered, for example, launches three times against one server.
        if (api == null) {
            settings = Files.createTempFile("settings", ".json");
            api = new AdminApi(settings);
        }
        Files.writeString(settings, "{\"website_url\": \"" + PORTAL + "\"" + pairs + "}");
        // Returns once the app has loaded a URL, shown a dialog, finished or shown its error
        // layout, or once the wait runs out.
        return AppHost.launch();
    }

    private static WebView webView(Activity a) {
        return a.findViewById(R.id.myWebView);
    }

    /**
     * Null until the app has called loadUrl on the WebView.
     */
    private static String loaded(Activity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    /**
     * The client the app installed, so tests can call its callbacks as the WebView would.
     */
    private static WebViewClient client(Activity a) {
        return shadowOf(webView(a)).getWebViewClient();
    }

    private static int errorLayout(Activity a) {
        return a.findViewById(R.id.errorLayout).getVisibility();
    }

    /**
     * Runs the tasks that a click, broadcast or result has posted to the main looper before the
     * test checks their effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Needs an AlertDialog to be showing: dialog() gives null otherwise, and the cast and
     * getButton then fail.
     */
    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Sets the active network's capabilities: a Wi-Fi transport when online, and none at all when
     * offline.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The offline test expects the app to treat capabilities with no transport as having no
        // connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online
                ? shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                : ShadowNetworkCapabilities.newInstance());
    }

    /** The WebView's request for {@code url}: the app asks only its URL and whether it is the main frame. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every method other than getUrl returns the Boolean mainFrame, so isForMainFrame answers
        // correctly and nothing else on the request should be asked.
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * Covers the WebView setup, the first load and the loader, which must stay visible until the
     * page has finished.
     */
    @Test
    public void startsAndShowsThePortal() throws Exception {
        Activity a = launch("");
        WebView web = webView(a);
        View loader = a.findViewById(R.id.lottieLoader);

        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidApp") instanceof MainActivity.WebAppInterface);
        assertEquals(PORTAL, loaded(a));
        assertEquals(View.GONE, errorLayout(a));
        assertEquals(View.VISIBLE, loader.getVisibility());

        // Plays the WebView finishing the page; the app answers by running a script that scales
        // the page.
        client(a).onPageFinished(web, PORTAL);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("transform: scale(0.95)"));
        // The loader is expected to be hidden only once main-looper time moves a second ahead, not
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void adminSwitchOffOffersOnlyExit() throws Exception {
        Activity a = launch(", \"app_enabled\": false");
        // The title view inside appcompat's AlertDialog layout.
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);

        assertEquals("App Disabled", title.getText().toString());
        // With the app disabled, the portal is never loaded.
        assertNull(loaded(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void maintenanceHandsOverToMaintenanceActivity() throws Exception {
        // The app must hand the message and the until time to MaintenanceActivity as they stand,
        // without reformatting them.
        Activity a = launch(", \"maintenance_mode\": true, \"maintenance_message\": \"Back at ten\","
                + " \"maintenance_until\": \"2030-01-01 10:00:00\"");
        Intent next = shadowOf(a).getNextStartedActivity();

        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Back at ten", next.getStringExtra("message"));
        assertEquals("2030-01-01 10:00:00", next.getStringExtra("until"));
        assertTrue(a.isFinishing());
    }

    /**
     * Three launches share one server: a required minimum version, then force_update, both with no
     * Later button, then an optional update.
     */
    @Test
    public void updatePromptIsForcedOrOffered() throws Exception {
        launch(", \"min_supported_version\": 2, \"latest_version\": 2");
        assertEquals(View.GONE, ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);
        // With no update_url in the settings, Update gives this toast.
        assertEquals("Update link not available", ShadowToast.getTextOfLatestToast());

        launch(", \"latest_version\": 2, \"force_update\": true");
        assertEquals(View.GONE, ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // A dialog left showing would make the next AppHost.launch stop waiting at once, before
        // the app has acted on its new settings.
        dialog().dismiss();

        Activity a = launch(", \"latest_version\": 2, \"update_message\": \"New!\"");
        assertEquals("Later", ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // While the optional prompt is showing the portal waits, and it loads only after Later is
        // chosen.
        assertNull(loaded(a));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(PORTAL, loaded(a));
    }

    private static DownloadManager downloads(Activity a) {
        return (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The largest id in the download queue, or -1 when the queue is empty; the test takes it as
     * the request the app has just queued.
     */
    private static long queuedId(Activity a) {
        Cursor queue = downloads(a).query(new DownloadManager.Query());
        long id = -1;
        while (queue.moveToNext()) {
            id = Math.max(id, queue.getLong(queue.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        }
        return id;
    }

    /**
     * Sends the broadcast the system would send when a download ends, then idles so the app's
     * receiver runs.
     */
    private static void downloadComplete(Activity a, long id) {
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /**
     * Builds a SigningInfo holding one Signature made from the given hex string; "cafe" and "beef"
     * only need to differ.
     */
    private static SigningInfo signedBy(String signer) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signer)});
        return signing;
    }

    /**
     * Walks the completion handler through each of its outcomes in turn: a foreign id, a missing
     * file, a wrong signature, no install permission, and a successful install intent.
     */
    @Test
    public void downloadsAndInstallsTheUpdateOnceItIsChecked() throws Exception {
        Activity a = launch(", \"latest_version\": 2, \"update_url\": \"http://portal.example/app.apk\"");
        press(AlertDialog.BUTTON_POSITIVE);
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        long id = queuedId(a);
        DownloadManager.Request queued = shadowOf(downloads(a)).getRequest(id);
        assertEquals("http://portal.example/app.apk", shadowOf(queued).getUri().toString());
        // The app saves the download as update.apk in its external Downloads directory, the same
        // path the test checks below.
        assertTrue(shadowOf(queued).getDestination().toString().endsWith("/update.apk"));
        // Gives the installed app a signature that the downloaded archive's signature is compared
        // with.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signingInfo =
                signedBy("cafe");
        // what the device's APK parser reads from the download
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName();
        // Registers what parsing the APK at this path returns, so the app reads the archive's
        // package and signing info without a real APK.
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The count of toasts shown so far, so that the next step can show that no new toast
        // appeared.
        int toasts = ShadowToast.shownToastCount();

        // id + 1 belongs to no request the app made, so the app must ignore the broadcast: no
        // toast.
        downloadComplete(a, id + 1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        downloadComplete(a, id);
        // The broadcast names the right download but no file has been written yet.
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());

        // A one-byte file is enough for the file to exist; what the app learns about the package
        // comes from the archive info registered above.
        Files.write(apk.toPath(), new byte[] {1});
        archive.signingInfo = signedBy("beef");
        downloadComplete(a, id);
        assertEquals("Update package could not be verified", ShadowToast.getTextOfLatestToast());
        // A signature that doesn't match makes the app delete the download as well as report it.
        assertFalse(apk.exists());

        Files.write(apk.toPath(), new byte[] {1});
        archive.signingInfo = signedBy("cafe");
        // Without permission to install packages, the app sends the user to the settings screen
        // that grants it for this package.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        downloadComplete(a, id);
        Intent settingsScreen = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settingsScreen.getAction());
        // The data is a package: URI naming the app's own package.
        assertEquals("package:com.calveto.play", settingsScreen.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        downloadComplete(a, id);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI from the app's own provider
        // authority, with read access granted.
        assertEquals("com.calveto.play.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void offlineShowsTheErrorLayoutAndRetryAsksAgain() throws Exception {
        // Set before launch, so that the app's very first check finds no network.
        setOnline(false);
        Activity a = launch("");
        assertEquals(View.VISIBLE, errorLayout(a));
        assertEquals(View.GONE, webView(a).getVisibility());

        setOnline(true);
        // Retry goes through the settings request again, which is answered off the main thread, so
        // the test polls until a URL is loaded.
        a.findViewById(R.id.btnRetry).performClick();
        await(() -> loaded(a) != null);
        assertEquals(PORTAL, loaded(a));
        assertEquals(View.GONE, errorLayout(a));
    }

    @Test
    public void failuresFallBackToThePortalOrTheErrorLayout() throws Exception {
        // "<html>" breaks the JSON, so the app falls back to the built-in login page.
        assertEquals(BUILT_IN, loaded(launch("<html>")));

        // With the server stopped, the settings request can't connect; the settings file no longer
        // matters, so AppHost.launch is called directly.
        api.stop();
        Activity a = AppHost.launch();
        assertEquals(BUILT_IN, loaded(a));

        // A failed subresource such as an image leaves the page showing; only a main-frame failure
        // brings up the error layout. The error argument is passed as null in both calls.
        client(a).onReceivedError(webView(a), request(PORTAL + "/logo.png", false), null);
        assertEquals(View.GONE, errorLayout(a));
        client(a).onReceivedError(webView(a), request(PORTAL, true), null);
        assertEquals(View.VISIBLE, errorLayout(a));
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPage() throws Exception {
        Activity a = launch("");
        // The pushed page becomes the WebView's current one, so the refresh must load it and not
        // PORTAL.
        shadowOf(webView(a)).pushEntryToHistory(PORTAL + "?page=2");
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection and the listener is called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeRefresh))).onRefresh();
        assertEquals(PORTAL + "?page=2", loaded(a));
    }

    @Test
    public void backGoesBackThenAsksTwiceBeforeClosing() throws Exception {
        MainActivity a = (MainActivity) launch("");
        // Two history entries make the first back press go back one page.
        shadowOf(webView(a)).pushEntryToHistory(PORTAL);
        shadowOf(webView(a)).pushEntryToHistory(PORTAL + "?page=2");

        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());

        // With no page left to go back to, the first press only warns.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        // A press after the window has passed warns again and leaves the app open; only a second
        // press right after it finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksStayInThePortalOrOpenTheirApp() throws Exception {
        Activity a = launch("");
        WebView web = webView(a);

        // Returning false lets the WebView load a link in the portal itself.
        assertFalse(client(a).shouldOverrideUrlLoading(web, request("https://portal.example/pay", true)));
        // Each payment scheme is started for a result with request code 1001, and the link is the
        // intent's data.
        for (String upi : new String[] {"upi://pay?pa=shop@bank", "phonepe://pay", "tez://upi/pay", "paytmmp://pay"}) {
            assertTrue(client(a).shouldOverrideUrlLoading(web, request(upi, true)));
            IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(upi, started.intent.getDataString());
            assertEquals(1001, started.requestCode);
        }
        // tel: links are started as plain activities, with no result expected.
        assertTrue(client(a).shouldOverrideUrlLoading(web, request("tel:100", true)));
        assertEquals("tel:100", shadowOf(a).getNextStartedActivity().getDataString());

        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the app's fallback toasts are reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client(a).shouldOverrideUrlLoading(web, request("upi://pay?pa=shop@bank", true));
        assertEquals("No UPI App found", ShadowToast.getTextOfLatestToast());
        client(a).shouldOverrideUrlLoading(web, request("whatsapp://send", true));
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
    }

    /** Pays through the UPI app, which answers {@code result} and {@code data}; gives back the page's callback. */
    private static String pay(Activity a, int result, Intent data) {
        client(a).shouldOverrideUrlLoading(webView(a), request("upi://pay?pa=shop@bank", true));
        // Delivers the result for the intent the app started, which reaches the app's
        // onActivityResult; the idle lets any posted script run.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), result, data);
        idle();
        return shadowOf(webView(a)).getLastEvaluatedJavascript();
    }

    @Test
    public void paymentResultReachesThePage() throws Exception {
        Activity a = launch("");
        // A quote in the response becomes \" inside the script's string literal, so it can't end
        // the string early.
        assertEquals("javascript:paymentCallback(\"Status=SUCCESS&txnId=\\\"7\\\"\")",
                pay(a, Activity.RESULT_OK, new Intent().putExtra("response", "Status=SUCCESS&txnId=\"7\"")));
        // Without a response extra, the app builds the reply from the Status extra:
        // Status=FAILURE&.
        assertEquals("javascript:paymentCallback(\"Status=FAILURE&\")",
                pay(a, Activity.RESULT_OK, new Intent().putExtra("Status", "FAILURE")));
        // RESULT_OK with no data gives SUBMITTED, and a cancelled result gives failed.
        assertEquals("javascript:paymentCallback(\"Status=SUBMITTED\")", pay(a, Activity.RESULT_OK, null));
        assertEquals("javascript:paymentCallback(\"failed\")", pay(a, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void javaScriptDialogsAnswerThePage() throws Exception {
        WebView web = webView(launch(""));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Five results, one per dialog below; the receivers do nothing because the test reads each
        // outcome from the result itself.
        JsResult[] results = new JsResult[5];
        for (int i = 0; i < results.length; i++) {
            results[i] = new JsResult(r -> {
            });
        }

        chrome.onJsAlert(web, PORTAL, "Saved", results[0]);
        // The alert uses the app's own layout with an OK button, not an AlertDialog, so it is
        // clicked directly rather than through press.
        View ok = dialog().findViewById(R.id.btnOk);
        assertEquals("Saved", ((TextView) ok.getRootView().findViewById(R.id.txtMessage)).getText().toString());
        ok.performClick();
        chrome.onJsConfirm(web, PORTAL, "Delete?", results[1]);
        press(AlertDialog.BUTTON_POSITIVE);
        chrome.onJsConfirm(web, PORTAL, "Delete?", results[2]);
        press(AlertDialog.BUTTON_NEGATIVE);
        chrome.onJsBeforeUnload(web, PORTAL, "Unsaved changes", results[3]);
        press(AlertDialog.BUTTON_POSITIVE);
        chrome.onJsBeforeUnload(web, PORTAL, "Unsaved changes", results[4]);
        press(AlertDialog.BUTTON_NEGATIVE);

        // OK and each positive button confirm their result, and each negative button cancels it.
        assertTrue(results[0].getResult() && results[1].getResult() && results[3].getResult());
        assertTrue(shadowOf(results[2]).wasCancelled() && shadowOf(results[4]).wasCancelled());
    }

    @Test
    public void pushIsSetUpWithTheAdminsAppId() throws Exception {
        Activity a = launch(", \"onesignal_id\": \"admin-app-id\"");
        // All log messages joined into one string, so each check below is a substring search.
        String log = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining("\n"));

        // Push setup is logged twice, first with the placeholder id and then with the admin's
        // onesignal_id, before the permission request.
        assertTrue(log.contains("appId: YOUR_ONESIGNAL_APP_ID)"));
        assertTrue(log.contains("appId: admin-app-id)"));
        assertTrue(log.contains("NotificationsManager.requestPermission()"));
        Object bridge = shadowOf(webView(a)).getJavascriptInterface("AndroidApp");
        // The bridge gives an empty token in this environment.
        assertEquals("", ((MainActivity.WebAppInterface) bridge).getFcmToken());
    }
}
