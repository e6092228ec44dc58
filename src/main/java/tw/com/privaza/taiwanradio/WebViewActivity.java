/*
 * Shows content passed in the "url" extra in a WebView: a value starting with "URLADDR" is split
 * on commas and its third part loaded as an address, and anything else is rendered as HTML.
 * onCreate configures the WebView and a client that keeps link navigation inside it and sets
 * pageLoaded when a page finishes. onResume loads the extra only until that flag is set, so later
 * resumes keep the current page. Back walks the WebView history before finishing, and onDestroy
 * blanks, detaches and destroys the WebView.
 */
package tw.com.privaza.taiwanradio;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import util.ThemeHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//display web page from URL
public class WebViewActivity extends AppCompatActivity {
    public WebView webView = null;
    public RelativeLayout rootLayout = null;
    /**
     * Set only by onPageFinished and read by onResume; nothing resets it for the life of the
     * activity.
     */
    public boolean pageLoaded = false;

    /**
     * Suppresses the lint warning about enabling JavaScript below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(0);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setHomeAsUpIndicator(null);

        rootLayout = (RelativeLayout) findViewById (R.id.rootLayout);
        webView = (WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // keep navigation inside this WebView
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The first finished page sets the flag; later finishes leave it true.
                    if (!pageLoaded) {
                        pageLoaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public void onDestroy() {
        // The view is cleared, detached and stripped of its clients before destroy, and the field
        // is nulled so the block runs once.
        try {
            if (webView != null) {
                webView.clearHistory();
                webView.loadUrl("about:blank");
                rootLayout.removeView(webView);
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a page has finished loading, a resume keeps the page the user has reached.
        if (pageLoaded) {
            return;
        }
        String url = getIntent().getStringExtra("url");
        if (!url.startsWith("URLADDR")) {
            // Non-address text is treated as HTML markup with no base URL.
            webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        } else {
            // At most three parts, so commas in the address itself stay in parts[2].
            String[] parts = url.split(",", 3);
            if (parts.length == 3) {
                url = parts[2];
                webView.loadUrl(url);
                // A white background is set only for loaded addresses, not for inline HTML.
                webView.setBackgroundColor(0xFFFFFFFF); //ARGB
            }
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            configuration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK; //apply night mode fix
        }
        super.applyOverrideConfiguration(configuration);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history goes back one page and consumes the key; without history the activity
        // finishes and the key still reaches super.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) { //capture back key
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: //go back
                // The up button always finishes at once, skipping the WebView history.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
