/*
 * Shows one full-screen WebView over the current activity and reports the outcome of each HTML
 * load to callbacks the caller supplies. Init must run first: it builds the view on the UI thread,
 * hidden and with JavaScript enabled, so IsWebViewInitialized and GetUserAgentField reflect it
 * only after that posted work runs. The other public methods check _webView on the calling thread,
 * then post to the UI thread and check again, because Destroy may clear it in between. All state
 * is static and shared, including the callbacks that both clients report through.
 */
package com.valtavia.webview;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin {

    /**
     * Set only inside the posted Init work, after the view exists; Destroy clears it so a later
     * Init can build a new view.
     */
    private static boolean _isInitialized = false;
    private static boolean _isVerboseLogging = false;
    private static WebView _webView;
    private static Activity _activity;
    private static WebViewCallback _currentWebViewCallback;
    private static WebViewLogCallback _webViewLogCallback;
    private static String _userAgent;
    /**
     * Reset at the start of each load and set by a resource error or a console error;
     * onPageFinished reads it to decide whether to report success.
     */
    private static boolean _hasLoadFailed = false;
    private static WebViewClient _webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A load that already reported failure reports no success.
            if (!_hasLoadFailed) {
                _currentWebViewCallback.OnSuccess();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback fires for subresources as well as the page itself, so a failed image
            // also marks the load failed and calls OnFailure; the main-frame flag in the message
            // tells them apart.
            String message = "Error Message: " + error.getDescription() + "\n" +
                    "URL: " + request.getUrl() + "\n" +
                    "Method: " + request.getMethod() + "\n" +
                    "Is Main Frame: " + request.isForMainFrame();
            
            if (_isVerboseLogging) {
                _webViewLogCallback.LogError(message);
            }
            _hasLoadFailed = true;
            _currentWebViewCallback.OnFailure(message);
        }
    };

    private static WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
           // The enum constant's name, such as "LOG" or "WARNING", compared below without regard
           // to case.
           String messageLevel = consoleMessage.messageLevel().name();
           
           if (_isVerboseLogging) {
               String messageDetail =
                       "Message: " + consoleMessage.message() + "\n" +
                       "Line Number: " + consoleMessage.lineNumber() + "\n" +
                       "Source ID: " + consoleMessage.sourceId() + "\n" +
                       "Message Level: " + messageLevel;

               if ("log".equalsIgnoreCase(messageLevel)) {
                   _webViewLogCallback.LogDefault(messageDetail);
               } else if ("warning".equalsIgnoreCase(messageLevel)) {
                   _webViewLogCallback.LogWarning(messageDetail);
               } else if ("error".equalsIgnoreCase(messageLevel)) {
                   _webViewLogCallback.LogError(messageDetail);
                   _hasLoadFailed = true;
                   _currentWebViewCallback.OnFailure(messageDetail);
               } else if ("info".equalsIgnoreCase(messageLevel)) {
                   _webViewLogCallback.LogInfo(messageDetail);
               } else {
                   // Levels matched by no branch above, such as TIP or DEBUG, are logged as
                   // default messages.
                   _webViewLogCallback.LogDefault(messageDetail);
               }
           } else if ("error".equalsIgnoreCase(messageLevel)) {
               String messageDetail =
                       "Message: " + consoleMessage.message() + "\n" +
                       "Line Number: " + consoleMessage.lineNumber() + "\n" +
                       "Source ID: " + consoleMessage.sourceId() + "\n" +
                       "Message Level: " + consoleMessage.messageLevel();
               _hasLoadFailed = true;
               _currentWebViewCallback.OnFailure(messageDetail);
           }

           // The return value is left to the base class rather than forced either way.
           return super.onConsoleMessage(consoleMessage);
        }
    };

    public static void Init() {
        // Checked on the calling thread; a second call made before the posted work has run passes
        // here and is stopped by the check inside the runnable.
        if (_isInitialized) {
            if (_isVerboseLogging) Log.d("WebViewPlugin", "WebView is already initialized");
            return;
        }

        // Kept for every later post to the UI thread; Destroy does not clear it.
        _activity = UnityPlayer.currentActivity;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second Init posted before the first one ran builds no second view.
                if (_isInitialized) {
                    return;
                }
                _webView = new WebView(_activity);
                _webView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                // Added on top of the activity's existing content and hidden until
                // SetVisibility(true).
                _activity.addContentView(_webView, _webView.getLayoutParams());
                _webView.setVisibility(View.INVISIBLE);
                _webView.setWebViewClient(_webViewClient);
                _webView.setWebChromeClient(_webChromeClient);
                WebSettings webSettings = _webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // Captured once, so GetUserAgentField returns null until this runnable has run.
                _userAgent = webSettings.getUserAgentString();
                _isInitialized = true;
            }
        });
    }

    public static boolean IsWebViewInitialized() {
        return _isInitialized;
    }
    
    public static void LoadHtmlString(String htmlString, WebViewCallback webViewCallback,
            WebViewLogCallback webViewLogCallback) {
        if (_webView == null) {
            if (_isVerboseLogging) Log.e("WebViewPlugin", "Error: WebView is not initialized");
            return;
        }
        
        // Stored before posting, so they replace the previous load's callbacks at once, even while
        // that earlier load is still reporting.
        _currentWebViewCallback = webViewCallback;
        _webViewLogCallback = webViewLogCallback;
        
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isVerboseLogging) Log.d("WebViewPlugin", "Loading HTML content... " + htmlString);
                if (_webView == null) {
                    if (_isVerboseLogging) Log.e("WebViewPlugin", "Error: WebView is not initialized");
                    return;
                }
                // Cleared on the UI thread just before loading, so an error from an earlier load
                // cannot suppress this load's success.
                _hasLoadFailed = false;
                // Loads the string as UTF-8 HTML with no base URL and no history URL.
                _webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            }
        });
    }

    public static String GetUserAgentField() {
        return _userAgent;
    }
    
    public static void SetVerboseLogging(boolean verbose) {
        _isVerboseLogging = verbose;
    }

    public static void Destroy() {
        if (_webView == null) {
            if (_isVerboseLogging) Log.d("WebViewPlugin", "WebView is already null, skipping destroy");
            return;
        }

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }

                // Order matters: stop the load, drop pending messages, detach the client so no
                // page events follow, then detach and destroy the view.
                _webView.stopLoading();
                

                if (_webView.getHandler() != null) {
                    _webView.getHandler().removeCallbacksAndMessages(null);
                }
                

                _webView.setWebViewClient(null);

                ((ViewGroup) _webView.getParent()).removeView(_webView);
                _webView.destroy();
                _webView = null;
                
                // Allows Init to build a fresh view afterwards.
                _isInitialized = false;
                if (_isVerboseLogging) Log.d("WebViewPlugin", "WebView destroyed successfully");
            }
        });
    }
    
    /**
     * Margins are in pixels; SetMargins(0, 100, 0, 0) leaves a 100-pixel band above the view. Each
     * call builds new parameters, so margins are replaced, not added to.
     */
    public static void SetMargins(final int left, final int top, final int right, final int bottom) {
        if (_webView == null) {
            return;
        }

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.NO_GRAVITY
                );
                layoutParams.setMargins(left, top, right, bottom);
                _webView.setLayoutParams(layoutParams);
            }
        });
    }
    
    /**
     * false uses INVISIBLE, not GONE, so the view keeps its place in the layout.
     */
    public static void SetVisibility(final boolean visibility) {
        if (_webView == null) {
            return;
        }
        
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                
                if (visibility) {
                    _webView.setVisibility(View.VISIBLE);
                } else {
                    _webView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
