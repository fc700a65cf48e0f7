/*
 * Robolectric tests that start MainActivity through the package's launch intent and check the
 * results through shadows of the activity and its web view: window flags, title bar text, back
 * button visibility, back key handling and finishing. Each test first calls launch, which fills
 * the shared fields activity, webView and back and seeds the web view's history. Page titles and
 * page-load events are then fed straight into the clients that the activity registered on the web
 * view.
 */
package com.solnevik.measure.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load at launch, and the base URL for the seeded history
     * entries.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";

    private MainActivity activity;
    private WebView webView;
    private View back;

    /** Starts the app as Android's launcher does, then gives the web view two pages of history. */
    private void launch(boolean inBackground) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Test startInBackgroundStillLoadsPage sets this extra to true and expects the task to be
        // moved to the back.
        intent.putExtra("cdvStartInBackground", inBackground);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The web view is taken as the first child of the web_content container, so the cast fails
        // if another view comes first.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.web_content)).getChildAt(0);
        back = activity.findViewById(R.id.back);
        // With two entries, canGoBack is true, so the first back press is expected to go back in
        // history rather than finish.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "#2");
    }

    /**
     * Returns whether the activity consumed the key event.
     */
    private boolean key(int action, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void launchLoadsConfigPageUnderTitleBar() {
        launch(false);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.title_view).isShown());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        Window window = activity.getWindow();
        // The mask keeps only two flags, so the assert requires the translucent-status flag to be
        // cleared and the system-bar-background flag to be set.
        assertEquals(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, window.getAttributes().flags
                & (LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void startInBackgroundStillLoadsPage() {
        launch(true);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backButtonGoesBackThenFinishes() {
        launch(false);
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyFollowsBackButton() {
        launch(false);
        // An ordinary title makes the back key act on web history, while the "home:" title set
        // below makes it finish the activity.
        activity.setTitle("Details");
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Adding a third entry between key down and key up keeps canGoBack true whichever event
        // does the work, so the count of 1 shows a full press goes back only once.
        shadowOf(webView).pushEntryToHistory(PAGE + "#3");
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Keys other than back are not consumed.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(activity.isFinishing());

        activity.setTitle("home:Start");
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFinishedRestoresBackButton() {
        launch(false);
        activity.setTitle("home:Start");
        // The button is forced visible so that the page-finished callback hiding it under a
        // "home:" title can be observed.
        back.setVisibility(View.VISIBLE);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        assertEquals(View.INVISIBLE, back.getVisibility());

        // An "exit" message with null data is expected to finish the activity.
        activity.onMessage("exit", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageTitleDrivesTitleBar() {
        launch(false);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        TextView title = activity.findViewById(R.id.title_view);
        // A title that looks like a URL is expected to be replaced with loading text.
        chrome.onReceivedTitle(webView, "http://localhost/page");
        assertEquals("加载中...", title.getText().toString());
        chrome.onReceivedTitle(webView, "Details");
        assertEquals("Details", title.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());

        chrome.onReceivedTitle(webView, "home:Start");
        // After the null title the text is still "Start", so the "home:" prefix is stripped and a
        // null title leaves the text unchanged.
        chrome.onReceivedTitle(webView, null);
        assertEquals("Start", title.getText().toString());
        assertFalse(webView.canGoBack());
        assertEquals(View.INVISIBLE, back.getVisibility());
    }
}
