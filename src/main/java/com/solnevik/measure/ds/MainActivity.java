/*
 * Hosts the Cordova web app inside a native layout with a title bar and a back button. Page titles
 * reported by the web view drive that bar. A title starting with "home:" marks a root page: the
 * prefix is stripped, web history is cleared and the back button is hidden. Both the hardware back
 * key and the back button step back through web history, or close the activity when there is none.
 */
package com.solnevik.measure.ds;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity implements View.OnClickListener {

    private TextView mTitleView;
    private ImageButton mBackButton;
    private String preTitle = null;
    private boolean navigationVisible = false;


    /**
     * On KitKat and later the status bar is made translucent. On Lollipop and later that flag is
     * swapped for a transparent status bar that the window draws itself, with content laid out
     * underneath it.
     */
    public static void initWindow(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow(getWindow());
        Bundle bundle = getIntent().getExtras();
        // The cdvStartInBackground extra sends the task to the back while the page still loads.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Set by <content src="..." /> in config.xml
        loadUrl(launchUrl);
        // WebView reports the page's title only to its chrome client: setTitle hands it to
        // onTitleChanged.
        ((SystemWebView) appView.getView()).setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
    }

    /**
     * Cordova passes its web view here, and it is nested in web_content. The title and back views
     * are only captured here, so onTitleChanged and dispatchKeyEvent rely on this having run
     * first.
     */
    @Override
    public void setContentView(View view) {
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        ((ViewGroup) rootView.findViewById(R.id.web_content)).addView(view);
        mTitleView = rootView.findViewById(R.id.title_view);
        mBackButton = rootView.findViewById(R.id.back);
        mBackButton.setOnClickListener(this);
        super.setContentView(rootView);
    }



    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Titles starting with "http" show a loading text. "home:Orders" shows "Orders", clears
        // history and hides the back button, while "Details" is shown as is with the back button
        // visible. preTitle keeps the full title, prefix included.
        if (title != null) {
            //title 为 URL 时显示加载提示
            if (title.toString().startsWith("http")) {
                mTitleView.setText("加载中...");
            } else {
                if (preTitle != null && preTitle.contains("登录")) {
                }
                preTitle = title.toString();
                if (title.toString().startsWith("home:")) {
                    mTitleView.setText(preTitle.substring("home:".length()));
                    // Clearing history means back from a home page finishes the activity instead
                    // of returning to an earlier page.
                    appView.clearHistory();
                    updateNavigationButtonState(false);
                } else {
                    mTitleView.setText(title);
                    updateNavigationButtonState(true);
                }
            }
        }
    }

    private void updateNavigationButtonState(boolean show) {
        if (show) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space, so the title does not shift; navigationVisible
            // records the state for onMessage.
            mBackButton.setVisibility(View.INVISIBLE);
        }
        navigationVisible = show;
    }

    @Override
    public void onClick(View v) {
        if (appView.canGoBack()) {
            appView.backHistory();
        } else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on only for ACTION_DOWN, but true is returned for both down and up, so the
        // default back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mBackButton.getVisibility() == View.VISIBLE){
                    onClick(mBackButton);
                }else{
                    finish();
                }
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // After each page load, the last stored back button visibility is applied again.
        if ("onPageFinished".equalsIgnoreCase(id)){
          updateNavigationButtonState(navigationVisible);
          return null;
        }else{
          return super.onMessage(id, data);
        }
    }
}
