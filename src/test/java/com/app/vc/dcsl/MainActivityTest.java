/*
 * Robolectric tests that launch MainActivity from the manifest's launcher Intent and drive it
 * through shadows of its system WebViews, connectivity, toasts, looper and process. Each test
 * takes the WebView client or JavaScript bridge the activity registered and calls it directly. It
 * then checks which of the loading, error and web layers is visible, which URL was loaded last and
 * what was logged. Network state and the security manager are swapped inside single tests and put
 * back, and the private timer is read by reflection.
 */
package com.app.vc.dcsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected home address; several tests compare loaded URLs and error callbacks against it
     * exactly.
     */
    private static final String HOME_URL = "https://webapp.example/applsdk/#/?appid=10000&channel=vivo&version=1.0.0";

    /** 像系统一样，从清单的启动Intent启动 */
    private MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the class from the launch Intent makes the cast below fail if MainActivity is
        // not the manifest's launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** X5在Robolectric下退回的系统WebView */
    private static android.webkit.WebView view(WebView webView) {
        return (android.webkit.WebView) webView.getView();
    }

    /**
     * The shadow records loaded URLs, history, back calls, the client and JavaScript interfaces,
     * which the assertions read.
     */
    private static ShadowWebView web(WebView webView) {
        return shadowOf(view(webView));
    }

    @Test
    public void startShowsLoadingAndLoadsPages() throws Exception {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.ll_load_hint.getVisibility());
        assertEquals(View.GONE, activity.ll_webview.getVisibility());
        // Both helper WebViews load bundled assets at start, before any network check result
        // matters.
        assertEquals("file:///android_asset/html/loading/index_gif.html", web(activity.loadWebView).getLastLoadedUrl());
        assertEquals("file:///android_asset/html/404/index.html", web(activity.errorWebView).getLastLoadedUrl());
        // open throws IOException if an asset is missing, so these lines check that the pages and
        // the gif are bundled.
        activity.getAssets().open("html/loading/index_gif.html").close();
        activity.getAssets().open("html/loading/loading.gif").close();
        activity.getAssets().open("html/404/index.html").close();
        assertEquals(HOME_URL, web(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorIsCancelled() throws Exception {
        MainActivity activity = launch();
        final StringBuilder calls = new StringBuilder();
        // The handler only records which method ran, so the assertion shows cancel was called once
        // and proceed never.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.append("proceed");
            }

            @Override
            public void cancel() {
                calls.append("cancel");
            }
        };
        android.webkit.WebView view = view(activity.webView);
        web(activity.webView).getWebViewClient().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME_URL));
        assertEquals("cancel", calls.toString());
    }

    @Test
    public void backKeyGoesBackElseAsksTwiceThenExits() throws Exception {
        MainActivity activity = launch();
        // A non-back key must not trigger the exit prompt.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(ShadowToast.getTextOfLatestToast());
        ShadowWebView web = web(activity.webView);
        // Two history entries make canGoBack true, so back navigates inside the page.
        web.pushEntryToHistory(HOME_URL);
        web.pushEntryToHistory(HOME_URL + "/page");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // true means the activity consumed the back key instead of passing it on.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, web.getGoBackInvocations());

        // With no history left, the first back press only shows the prompt and keeps the activity
        // open.
        web.setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        SecurityManager manager = System.getSecurityManager();
        // checkPermission allows everything, including restoring the old manager later, while
        // checkExit throws so System.exit(0) can be seen without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            activity.dispatchKeyEvent(back);
            // Reaching here means the second press never called System.exit.
            throw new AssertionError("second back press did not exit");
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        } finally {
            // Restored in finally so later tests run under the original manager even if an
            // assertion fails.
            System.setSecurityManager(manager);
        }
        // Checked after the blocked exit call, so the activity is already marked finishing at that
        // point.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void javascriptExitGameKillsProcess() throws Exception {
        MainActivity activity = launch();
        // The bridge is registered under the name "java" and is the activity object itself.
        Object java = web(activity.webView).getJavascriptInterface("java");
        assertSame(activity, java);
        ((MainActivity) java).exitGame();
        // Idling the main looper runs any work exitGame queued before the kill is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void noNetworkShowsErrorAndTapRetries() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real connection can be restored later in this test.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // A null active network makes the connectivity check report no connection during launch.
        network.setActiveNetworkInfo(null);
        MainActivity activity = launch();
        assertEquals("无网络连接，请先连接网络", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.ll_error_hint.getVisibility());
        assertEquals(View.GONE, activity.ll_load_hint.getVisibility());
        assertEquals("file:///android_asset/html/404/index.html", web(activity.errorWebView).getLastLoadedUrl());
        // Without a network the home page is never requested.
        assertNull(web(activity.webView).getLastLoadedUrl());

        network.setActiveNetworkInfo(connected);
        // An ACTION_UP at (0, 0) on the error page acts as the tap that retries once the network
        // is back.
        activity.errorWebView.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, activity.ll_load_hint.getVisibility());
        assertEquals(View.GONE, activity.ll_error_hint.getVisibility());
        assertEquals(HOME_URL, web(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedShowsWebAndCancelsTimer() throws Exception {
        MainActivity activity = launch();
        android.webkit.WebView view = view(activity.webView);
        WebViewClient client = web(activity.webView).getWebViewClient();
        // The timer field is private, so it is read by reflection to follow its lifecycle.
        Field timer = MainActivity.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        client.onPageStarted(view, HOME_URL, null);
        assertEquals(View.VISIBLE, activity.ll_webview.getVisibility());
        Timer first = (Timer) timer.get(activity);
        // A second start, as on a redirect, must cancel the first timer and create a new one.
        client.onPageStarted(view, HOME_URL + "/redirect", null);
        // Timer.schedule throws IllegalStateException on a cancelled timer, which proves the first
        // one was cancelled.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        assertNotNull(timer.get(activity));

        client.onPageFinished(view, HOME_URL);
        assertEquals(View.VISIBLE, activity.ll_webview.getVisibility());
        assertEquals(View.GONE, activity.ll_load_hint.getVisibility());
        assertEquals(View.GONE, activity.ll_error_hint.getVisibility());
        // A finished page clears the timer reference as well as hiding both hint layers.
        assertNull(timer.get(activity));
    }

    @Test
    public void homeErrorReloadsOnceAfterThreeSeconds() throws Exception {
        MainActivity activity = launch();
        android.webkit.WebView view = view(activity.webView);
        WebViewClient client = web(activity.webView).getWebViewClient();
        client.onPageStarted(view, HOME_URL, null);
        // A host lookup error on the home URL starts the delayed reload.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", HOME_URL);
        // At 2999 ms only the first entry under the tag exists; one more millisecond reaches 3000
        // ms and adds the reload's entry.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowLog.getLogsForTag("WEB_URL:").size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(2, ShadowLog.getLogsForTag("WEB_URL:").size());

        // A second error on the same URL adds no entry even after ten seconds, so the reload
        // happens only once.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", HOME_URL);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, ShadowLog.getLogsForTag("WEB_URL:").size());
    }
}
