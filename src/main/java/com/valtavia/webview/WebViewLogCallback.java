/*
 * Log sink for WebView messages, split by level; the tests show only verbose logging reaches it.
 */
package com.valtavia.webview;

/** Implemented on Unity's C# side; receives the WebView's messages when verbose logging is on. */
public interface WebViewLogCallback {
    void LogDefault(String message);

    void LogWarning(String message);

    void LogError(String message);

    void LogInfo(String message);
}
