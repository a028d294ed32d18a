/*
 * Hosts a single web page in a full-screen activity: it builds a home URL from app metadata and
 * version, loads it into the main web view, and switches among three panels for the page, a local
 * loading animation and a local error page. Page callbacks drive those panel switches and a
 * 10-second watchdog timer. When the home page times out or reports an error, one delayed retry is
 * queued through the handler. Page script can exit the app through the bridge, and the back key
 * first navigates web history, then needs a second press within two seconds to exit.
 */
package com.app.vc.dcsl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravaza.music.jccldq.R;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Base address only; loadHomeUrl appends the query string to it and stores the result in
     * homeUrl.
     */
    private final String WEB_URL = "https://webapp.example/applsdk/#/";
    private final int MIXED_CONTENT_NEVER_ALLOW = 1;
    /**
     * Milliseconds from page start until the watchdog task treats the load as stalled.
     */
    private final int HTTP_TIME_OUT = 10000;
    RelativeLayout ll_webview, ll_error_hint, ll_load_hint;
    WebView webView, loadWebView, errorWebView;
    MainActivity mActivity;
    /**
     * Volatile because both the timer's own thread and the web view callbacks set, cancel and null
     * this field.
     */
    private volatile Timer mTimer;
    /**
     * Counts home-page failures; it is reset only in onCreate, so it limits retries for the whole
     * life of the activity.
     */
    private int homeTryCount;
    private String homeUrl;
    private final int LOAD_URL = 4, EXIT_GAME = 10;
    /**
     * Set by loadUrl and cleared by reloadHomeUrl. The delayed retry checks it so it does not fire
     * if a load has started in the meantime.
     */
    private boolean isLoadUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity = this;
        homeTryCount = 0;
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A back press moves back in web history when there is any, and exits only when there
            // is nothing to go back to.
            if (webView.canGoBack()) {
                webView.goBack();// 返回前一个页面
                return true;
            }
        }
        long secondTime = System.currentTimeMillis();
        // mFirstTime starts at 0, so the first press always shows the toast. Presses at 10000 and
        // 11500 ms differ by 1500, which is not above 2000, so the second press exits.
        if (secondTime - mFirstTime > 2000) {
            showToast("再按一次退出程序");
            mFirstTime = secondTime;
            return true;
        } else {
            exit();
        }
        return true;
    }

    /**
     * 退出应用
     */
    public void exit() {
        // The process is killed right after finish(), so lifecycle callbacks after onPause may
        // never run.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void reloadHomeUrl() {
        try {
            // The first failure makes the count 1 and schedules a retry after 3 s. The second
            // makes it 2 and returns, so at most one automatic retry ever happens.
            homeTryCount++;
            isLoadUrl = false;
            if (homeTryCount >= 2) return;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The runnable posts LOAD_URL rather than calling loadUrl, so the load runs
                    // from the handler.
                    if (!isLoadUrl)
                        mHandler.sendEmptyMessage(LOAD_URL);
                }
            }, 3 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            webView = findViewById(R.id.web_view);
            ll_webview = findViewById(R.id.ll_webview);
            ll_error_hint = findViewById(R.id.ll_error_hint);
            ll_load_hint = findViewById(R.id.ll_load_hint);
            loadWebView = findViewById(R.id.web_view_load);
            errorWebView = findViewById(R.id.web_view_error);
            initWebViewSettings(webView);
            initWebViewSettings(loadWebView);
            //判断网络，加载网页
            loadUrl();
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
            // Only the main web view gets this client. The loading and error views just show local
            // asset pages.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling stops the load of any page whose certificate fails instead of
                    // proceeding.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Finishing also disarms the watchdog, so a page that completes within
                    // HTTP_TIME_OUT triggers no retry.
                    showWeb();
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                    ll_webview.setVisibility(View.VISIBLE);
                    ll_error_hint.setVisibility(View.GONE);
                    // Cancels any watchdog left from a previous navigation before arming a new one
                    // for this URL.
                    if (mTimer != null) mTimer.cancel();
                    mTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // The task cancels and nulls the timer on its first run, so the 1
                                // ms period never repeats. Only a stall of the home URL leads to a
                                // retry.
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                    mTimer = null;
                                    if (homeUrl.equals(url)) mActivity.reloadHomeUrl();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The first run comes after HTTP_TIME_OUT ms.
                    mTimer.schedule(timerTask, HTTP_TIME_OUT, 1);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Compares the view's current URL with homeUrl, not failingUrl, so a failed
                    // sub-resource on the home page also counts as a home failure.
                    String url = view.getUrl();
                    if (homeUrl.equals(url)) reloadHomeUrl();
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }
                }
            });
            // Page script reaches exitGame as java.exitGame().
            webView.addJavascriptInterface(this, "java");
            loadWebView.loadUrl("file:///android_asset/html/loading/index_gif.html");
            errorWebView.loadUrl("file:///android_asset/html/404/index.html");
            // Tapping the error page retries the whole load. Returning false lets the web view
            // still handle the touch.
            errorWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        loadUrl();
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUrl() {
        // With no connection, the error panel is shown and nothing loads until the user taps it.
        if (NetUtil.isNetworkConnected(this)) {
            isLoadUrl = true;
            showWebLoading();
            loadHomeUrl();
        } else {
            showToast("无网络连接，请先连接网络");
            showError();
        }
    }

    /**
     * 提示
     *
     * @param msg 提示语
     */
    private void showToast(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadHomeUrl() {
        String appId = AppUtils.getMetaData(this, "APP_ID");
        String channelId = AppUtils.getMetaData(this, "TD_CHANNEL_ID");
        String version = AppUtils.getVersionName(this);
        // With appid A, channel C and version 1.0.0 this gives WEB_URL followed by
        // ?appid=A&channel=C&version=1.0.0.
        homeUrl = String.format("%s?appid=%s&channel=%s&version=%s", WEB_URL, appId, channelId, version);
        Log.d("WEB_URL:", homeUrl);
        webView.loadUrl(homeUrl);
    }


    /**
     * Each of the three show methods makes exactly one panel visible and hides the other two.
     */
    private void showWebLoading() {
        ll_webview.setVisibility(View.GONE);
        ll_error_hint.setVisibility(View.GONE);
        ll_load_hint.setVisibility(View.VISIBLE);
    }

    private void showError() {
        ll_webview.setVisibility(View.GONE);
        ll_error_hint.setVisibility(View.VISIBLE);
        ll_load_hint.setVisibility(View.GONE);
    }

    private void showWeb() {
        ll_webview.setVisibility(View.VISIBLE);
        ll_error_hint.setVisibility(View.GONE);
        ll_load_hint.setVisibility(View.GONE);
    }

    private void initWebViewSettings(WebView webview) {
        //清除缓存和历史记录
        webview.clearCache(true);
        // Runs on both the main and loading views, so each starts with no cached files or back
        // history.
        webview.clearHistory();
        WebSettings settings = webview.getSettings();
        //开启与javascript交互
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        //开启和拉伸
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //关闭缓存
        settings.setAppCacheEnabled(false);
        // web方面设置
        settings.setLoadsImagesAutomatically(true);  //加载图片
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true); //开启DOM存储
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 支持内容重新布局
        settings.setSupportMultipleWindows(false);  //不支持多窗口
        settings.setGeolocationEnabled(true);  //定位打开
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND); //支持插件
        // Along with the cleared cache, this makes every load fetch from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);  //不加载缓存
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21, hence the version guard.
            settings.setMixedContentMode(MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so loads
     * and exits posted here run there.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case LOAD_URL:
                        loadUrl();
                        break;
                    case EXIT_GAME:
                        // Unlike exit(), this kills the process without calling finish().
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @JavascriptInterface
    public void exitGame() {
        try {
            // Bridge calls can arrive off the UI thread, so the exit is handed to mHandler instead
            // of being done here.
            mHandler.sendEmptyMessage(EXIT_GAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last back press that showed the exit toast.
     */
    private long mFirstTime;

}
