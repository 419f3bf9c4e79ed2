/*
 * Callbacks that report whether one WebView load succeeded or failed.
 */
package com.valtavia.webview;

/** Implemented on Unity's C# side and handed in with each load. */
public interface WebViewCallback {
    void OnSuccess();

    void OnFailure(String message);
}
