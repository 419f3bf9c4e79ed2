/*
 * Plays Unity's host role end to end under Robolectric and prints each plugin call with the
 * callbacks it triggers. It sets the host activity and turns verbose logging on before Init, so
 * console output is logged. It then loads HTML, feeds a console message, positions and shows the
 * view, and destroys it. Finally it registers the consent listener, stores a consent string,
 * replays it, and unregisters. The printed order shows which callback each call causes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.valtavia.webview.WebViewCallback;
import com.valtavia.webview.WebViewLogCallback;
import com.valtavia.webview.WebViewPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ValtaviaTCF;

/**
 * Does Unity's part under Robolectric: run it with `mvn -q test -Dtest=UnityHostExample`.
 * Robolectric's WebView runs no HTML, so this also plays the engine's part in its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Prints every call, as Unity's C# proxies hand them on to scripts. */
    static class PrintingCallbacks implements WebViewCallback, WebViewLogCallback {
        /**
         * The indented prints make each callback line appear under the call that caused it.
         */
        public void OnSuccess() { System.out.println("  callback OnSuccess()"); }
        public void OnFailure(String message) { System.out.println("  callback OnFailure(" + message + ")"); }
        public void LogDefault(String message) { System.out.println("  callback LogDefault(" + message + ")"); }
        public void LogWarning(String message) { System.out.println("  callback LogWarning(" + message + ")"); }
        public void LogError(String message) { System.out.println("  callback LogError(" + message + ")"); }
        public void LogInfo(String message) { System.out.println("  callback LogInfo(" + message + ")"); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before Init, because the plugin places its view in this activity's content.
        UnityPlayer.currentActivity = activity;
        System.out.println("Unity player started; currentActivity = " + activity);
        PrintingCallbacks callbacks = new PrintingCallbacks();

        System.out.println("SetVerboseLogging(true), Init()");
        WebViewPlugin.SetVerboseLogging(true);
        WebViewPlugin.Init();
        System.out.println("IsWebViewInitialized() = " + WebViewPlugin.IsWebViewInitialized());
        System.out.println("GetUserAgentField() = " + WebViewPlugin.GetUserAgentField());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plugin's view is the last child of content, as in WebViewPluginTest.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        // Without this, the shadow never fires the page-load callbacks and OnSuccess is never
        // printed.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        System.out.println("LoadHtmlString(<h1>Hello from Unity</h1>)");
        WebViewPlugin.LoadHtmlString("<h1>Hello from Unity</h1>", callbacks, callbacks);
        // Runs the queued page-load callbacks, so OnSuccess prints here.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The page logs to the console:");
        // With verbose logging on, this LOG-level message reaches LogDefault as formatted detail
        // text.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page ready", "about:blank", 1, ConsoleMessage.MessageLevel.LOG));

        System.out.println("SetMargins(0, 100, 0, 50), SetVisibility(true)");
        WebViewPlugin.SetMargins(0, 100, 0, 50);
        WebViewPlugin.SetVisibility(true);
        // MarginLayoutParams is enough to read the margins, which should print as 0 100 0 50.
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        System.out.println("  view visible = " + (webView.getVisibility() == View.VISIBLE) + ", margins = "
                + margins.leftMargin + " " + margins.topMargin + " " + margins.rightMargin + " " + margins.bottomMargin);
        System.out.println("Destroy()");
        WebViewPlugin.Destroy();
        // Prints false, since Destroy tears the view down.
        System.out.println("IsWebViewInitialized() = " + WebViewPlugin.IsWebViewInitialized());

        System.out.println("ValtaviaTCF.registerListeners(...)");
        // The listener is handed consent values; per ValtaviaTCFTest, these are a non-empty
        // IABTCF_TCString and IABConsent_CMPPresent as text.
        ValtaviaTCF.registerListeners(activity,
                consent -> System.out.println("  listener onPreferencesChanged(" + consent + ")"));
        System.out.println("A consent tool stores IABTCF_TCString:");
        // Storing the string triggers the registered listener, which prints it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA").commit();
        System.out.println("CheckForExistingConsent()");
        // Forwards the stored string again, so the listener prints it a second time.
        ValtaviaTCF.CheckForExistingConsent();
        System.out.println("unregister()");
        ValtaviaTCF.unregister();
    }
}
