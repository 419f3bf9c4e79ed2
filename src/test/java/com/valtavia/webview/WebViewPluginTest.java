/*
 * Robolectric tests drive WebViewPlugin's static API against a fresh activity's content view. A
 * single Recorder serves as both the load callback and the log callback, so one list shows the
 * exact order of callbacks. Robolectric's WebView runs no pages, so the tests fire the view's
 * client callbacks by hand through its shadow. The plugin is used only through static calls, so
 * its view and its verbose flag outlive a test unless tearDown resets them.
 */
package com.valtavia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private ViewGroup content;
    /**
     * Holds each callback's name followed by its message, e.g. "OnFailure Error Message: ...", in
     * arrival order, so the tests compare whole sequences.
     */
    private final List<String> calls = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    /**
     * Because one object takes both roles, the tests can check relative order, such as LogError
     * arriving before OnFailure for the same error.
     */
    private class Recorder implements WebViewCallback, WebViewLogCallback {
        public void OnSuccess() { calls.add("OnSuccess"); }
        public void OnFailure(String message) { calls.add("OnFailure " + message); }
        public void LogDefault(String message) { calls.add("LogDefault " + message); }
        public void LogWarning(String message) { calls.add("LogWarning " + message); }
        public void LogError(String message) { calls.add("LogError " + message); }
        public void LogInfo(String message) { calls.add("LogInfo " + message); }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init puts its view into this activity's content, so this must be set before any Init
        // call.
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() {
        // Resets the static state so the next test starts with no view and verbose logging off;
        // initAddsOneHiddenJavaScriptWebView relies on this.
        WebViewPlugin.Destroy();
        WebViewPlugin.SetVerboseLogging(false);
    }

    private WebView initAndLoad() {
        WebViewPlugin.Init();
        WebViewPlugin.LoadHtmlString("<p>hi</p>", recorder, recorder);
        return webView();
    }

    /**
     * Takes the last child so that a view rebuilt after Destroy and Init is found, not a stale
     * one.
     */
    private WebView webView() {
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void initAddsOneHiddenJavaScriptWebView() {
        assertFalse(WebViewPlugin.IsWebViewInitialized());
        // The second Init must not add a second view, as the child count of 1 below checks.
        WebViewPlugin.Init();
        WebViewPlugin.Init();

        assertEquals(1, content.getChildCount());
        WebView view = webView();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(WebViewPlugin.IsWebViewInitialized());
        assertEquals(view.getSettings().getUserAgentString(), WebViewPlugin.GetUserAgentField());
    }

    @Test
    public void loadHtmlStringLoadsAndReportsSuccessOnlyAfterInit() {
        // A load before Init is expected to be dropped entirely: no load is recorded and no
        // callback fires, since calls stays empty.
        WebViewPlugin.LoadHtmlString("<p>early</p>", recorder, recorder);
        WebViewPlugin.Init();
        WebView view = webView();
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());

        // Makes the shadow run the page-load client callbacks for later loads; without it
        // OnSuccess never arrives.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        WebViewPlugin.LoadHtmlString("<p>hi</p>", recorder, recorder);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(view).getLastLoadDataWithBaseURL();
        assertNull(load.baseUrl);
        assertEquals("<p>hi</p>", load.data);
        assertEquals("text/html", load.mimeType);
        assertEquals("utf-8", load.encoding);
        // Success is not reported synchronously with the load; it arrives only once the main
        // looper runs its queued tasks below.
        assertTrue(calls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("OnSuccess"), calls);
    }

    @Test
    public void failedResourceReachesOnFailureAndLogErrorWhenVerbose() {
        WebView view = initAndLoad();
        // A subresource request (isForMainFrame false) still counts as a failure of the load.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.com/a.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The expected text puts the description, URL, method and main-frame flag on separate
        // lines, in that order.
        String message = "Error Message: net::ERR_NAME_NOT_RESOLVED\nURL: https://example.com/a.png\n"
                + "Method: GET\nIs Main Frame: false";

        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        // After an error, onPageFinished must add no OnSuccess; the single OnFailure is the only
        // result.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals(List.of("OnFailure " + message), calls);
        // A new load clears the error state, so the next onPageFinished reports OnSuccess.
        WebViewPlugin.LoadHtmlString("<p>again</p>", recorder, recorder);
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals(List.of("OnFailure " + message, "OnSuccess"), calls);

        calls.clear();
        WebViewPlugin.SetVerboseLogging(true);
        // OnFailure fires from onReceivedError itself, even without onPageFinished and after a
        // load already succeeded; verbose mode adds LogError just before it.
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        assertEquals(List.of("LogError " + message, "OnFailure " + message), calls);
    }

    private String console(WebView view, ConsoleMessage.MessageLevel level) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage("m", "page.js", 7, level));
        return "Message: m\nLine Number: 7\nSource ID: page.js\nMessage Level: " + level;
    }

    @Test
    public void consoleMessagesReachLogsWhenVerboseAndErrorsAlwaysReachOnFailure() {
        WebView view = initAndLoad();
        // Without verbose logging, non-error console messages are dropped.
        console(view, ConsoleMessage.MessageLevel.LOG);
        assertTrue(calls.isEmpty());
        // A console ERROR reaches OnFailure even when not verbose, and it suppresses OnSuccess at
        // onPageFinished.
        String error = console(view, ConsoleMessage.MessageLevel.ERROR);
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals(List.of("OnFailure " + error), calls);

        calls.clear();
        WebViewPlugin.SetVerboseLogging(true);
        List<String> expected = new ArrayList<>();
        // WARNING maps to LogWarning, ERROR to LogError followed by OnFailure, and every other
        // level (TIP, LOG, DEBUG) to LogDefault; console messages never reach LogInfo.
        for (ConsoleMessage.MessageLevel level : ConsoleMessage.MessageLevel.values()) {
            String detail = console(view, level);
            switch (level) {
                case WARNING: expected.add("LogWarning " + detail); break;
                case ERROR: expected.addAll(Arrays.asList("LogError " + detail, "OnFailure " + detail)); break;
                default: expected.add("LogDefault " + detail);
            }
        }
        assertEquals(expected, calls);
    }

    @Test
    public void setMarginsReplacesAllFourMargins() {
        WebViewPlugin.Init();
        WebViewPlugin.SetMargins(1, 2, 3, 4);
        // The second call must replace every margin, not add to the first, so the result is 10 20
        // 30 40.
        WebViewPlugin.SetMargins(10, 20, 30, 40);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView().getLayoutParams();
        assertEquals(Gravity.NO_GRAVITY, params.gravity);
        assertEquals(Arrays.asList(10, 20, 30, 40),
                Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
    }

    @Test
    public void setVisibilityShowsAndHides() {
        WebViewPlugin.Init();
        WebViewPlugin.SetVisibility(true);
        assertEquals(View.VISIBLE, webView().getVisibility());
        WebViewPlugin.SetVisibility(false);
        // Hiding uses INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, webView().getVisibility());
    }

    @Test
    public void destroyTearsDownTheViewSoInitBuildsAFreshOne() {
        // Destroy with no view must be harmless.
        WebViewPlugin.Destroy();
        WebView view = initAndLoad();
        WebViewPlugin.Destroy();

        // Destroy must destroy the view, detach it from content and clear its client, so late page
        // events cannot reach old callbacks.
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(view.getParent());
        assertNull(shadowOf(view).getWebViewClient());
        assertFalse(WebViewPlugin.IsWebViewInitialized());
        WebViewPlugin.Init();
        assertTrue(WebViewPlugin.IsWebViewInitialized());
        assertNotSame(view, webView());
        // The old view is gone, so content holds only the freshly built one.
        assertEquals(1, content.getChildCount());
    }
}
