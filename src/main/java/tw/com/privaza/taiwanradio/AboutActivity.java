/*
 * Shows an about page fetched from the radio service server in a WebView, and lets the user switch
 * the recording folder between the default and a folder tree they pick. Files that the page links
 * to are handed to the system DownloadManager, and a receiver registered in onCreate shows a toast
 * when a download completes. onResume loads the page for the current country and language each
 * time the activity comes forward. The path buttons and the picker result write recorderPathState
 * (and, for a picked folder, curstomRecorderPath) to the shared preferences, update both text
 * views, and send message 8003 to MainActivity. onDestroy tears down the WebView and unregisters
 * the receiver.
 */
package tw.com.privaza.taiwanradio;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import util.ThemeHelper;

import java.net.URLDecoder;

import app.settings.AppSettings;
import app.data.ChannelRepository;
import app.sync.RecordingFiles;
import app.db.AppConfig;
import net.grandcentrix.tray.AppPreferences;

public class AboutActivity extends AppCompatActivity
{
    /**
     * Assigned in onCreate and set back to null in onDestroy once the view has been destroyed.
     */
    public WebView webView = null;
    public RelativeLayout rootLayout = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active while the activity
     * is in the background.
     */
    public DownloadCompleteReceiver downloadReceiver;
    public TextView recordingTitleText, recordingPathText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView, so the first layout
        // inflation already uses it.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the
        // activity.
        ActionBar ab = getSupportActionBar();
        ab.setIcon(0);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(null);

        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

        webView = (WebView) findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setMixedContentMode exists only from API 21, hence the guard; compatibility mode lets an
        // https page load some http content.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDisplayZoomControls(true);
        settings.setBuiltInZoomControls(true); // 支援縮放
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(false); // 設置初次載入是否為最大比例
        settings.setUseWideViewPort(true); // 是否設置為網頁設置的大小

        settings.setLoadsImagesAutomatically(true); // 載入圖片
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Web links stay in this view; mail, phone and store links go to the app for them.
                if (URLUtil.isNetworkUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true marks every URL as handled here, so the WebView does not load it
                // a second time after loadUrl above.
                return true;
            }
        });

        // Links the page treats as downloads are fetched by DownloadManager outside the WebView
        // and saved in the public Downloads folder.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                try
                {
                    RadioApplication.showShortToastRes(getApplicationContext(), R.string.please_wait);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setAllowedOverMetered(true);
                    request.setVisibleInDownloadsUi(false);
                    request.setAllowedOverRoaming(true);
                    request.setMimeType(mimetype);

                    // The cookie and User-Agent come from the WebView, so the download request
                    // carries the same session as the page.
                    String cookieString = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookieString);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getString(R.string.please_wait));
                    // guessFileName takes the name from Content-Disposition, the URL or the MIME
                    // type; for example, a URL ending in app.apk with no disposition gives
                    // app.apk.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // Any failure while building or enqueuing is only printed, so the user sees
                    // just the earlier please-wait toast.
                    downloadManager.enqueue(request);
                    System.out.println("--------begin download");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        Button btn = (Button) findViewById(R.id.buttonUpdateVer);
        AppPreferences ps = AppSettings.getPreferences(getApplicationContext());
        // The update button shows only when the stored appVerHint equals 2; a missing key reads as
        // 0 and hides it.
        int newAppVerHint = ps.getInt("appVerHint", 0);
        if (newAppVerHint == 2)
        {
            btn.setVisibility(View.VISIBLE);
        }
        else
        {
            btn.setVisibility(View.GONE);
        }

        recordingTitleText =(TextView)findViewById(R.id.textViewRecordingTitle);
        recordingPathText =(TextView)findViewById(R.id.textViewRecordingLocation);

        // The folder string may contain percent escapes, so it is decoded for display only, with
        // %3A shown as a colon; if decoding fails, the raw string is shown.
        String path= RecordingFiles.getRecordingFolder(this);
        try
        {
            path= URLDecoder.decode(path, "UTF-8");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        recordingPathText.setText(path);

        // Picking a folder tree needs API 21, so these controls and the title with its
        // default/custom tag appear only there; older versions keep the layout's own title text.
        customPathLayout =(LinearLayout)findViewById(R.id.customPathLayout);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            customPathLayout.setVisibility(View.VISIBLE);
            refreshRecordingPathText();
        }
    }

    /**
     * %n inserts the line separator, so the default or custom tag appears on a second line under
     * the location label.
     */
    public final void refreshRecordingPathText()
    {
        String path= getString(R.string.record_file_location);
        int pathState = AppSettings.getRecorderPathState(getApplicationContext());
        // 1 = default recording path, otherwise a user-selected folder
        if(pathState==1)
            path= String.format("%s%n(%s)",path,getString(R.string.default_path_shorttitle));
        else
            path=String.format("%s%n(%s)",path,getString(R.string.custom_path_shorttitle));

        recordingTitleText.setText(path);
    }

    /**
     * Assigned in onCreate and shown only on API 21 and up.
     */
    public LinearLayout customPathLayout = null;

    /**
     * Clearing only the night-mode bits with the inverted mask keeps the other uiMode bits, such
     * as the UI mode type, unchanged before the configuration is passed on.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // clear the night mode bits on API 21-24
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            overrideConfiguration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            if (webView != null)
            {
                // An empty page is loaded and the history cleared before the view is detached from
                // its parent and destroyed; nulling the field makes the guard skip this block on
                // any later pass.
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();
                rootLayout.removeView(webView);
                webView.destroy();
                webView = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Each teardown step has its own catch, so a failure here or above still lets
            // super.onDestroy run.
            if (downloadReceiver != null)
                unregisterReceiver(downloadReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            String fileName;
            // Country takes priority over language: country TW with language en still gets
            // AboutTW.aspx, language zh elsewhere gets AboutCN.aspx, and anything else gets
            // About.aspx.
            if (AppConfig.country.contains("TW"))
                fileName="AboutTW.aspx";
            else if (AppConfig.language.contains("zh"))
                fileName="AboutCN.aspx";
            else
                fileName="About.aspx";
            // The file name is appended directly to the server string, so that resource must end
            // with a path separator.
            String webUrl= getResources().getString(R.string.radioserviceServer) + fileName;
            // Because this runs on every resume, coming back from the folder picker or the store
            // reloads the about page.
            webView.loadUrl(webUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asset lookups go through getResources(), so they use the same Resources as the rest of the
     * activity.
     */
    @Override
    public AssetManager getAssets()
    {
        return getResources().getAssets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item finishes the activity, but the item is still passed to super.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void verUpdate_click(View view)
    {
        // The store link is the market prefix resource followed by this app's package name.
        Uri uri = Uri.parse(getString(R.string.play_market_content) + getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * One click handler serves both path buttons, telling them apart by view id.
     */
    public void button_path_click(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonDefault:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    try
                    {
                        // Releases the persisted read/write permission on the previously chosen
                        // tree; if none was held, the exception is caught and the reset still goes
                        // ahead.
                        Uri uri = Uri.parse(AppSettings.getCustomRecorderPath(getApplicationContext()));
                        int grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        // 取消持久化權限
                        getContentResolver().releasePersistableUriPermission(uri,grantFlags);
                    }
                    catch (Exception ex)
                    {
                       ex.printStackTrace();
                    }
                }
                AppPreferences ps = AppSettings.getPreferences(getApplicationContext());
                try
                {
                    // State 1 selects the default folder; the stored custom path string is left in
                    // place.
                    ps.put("recorderPathState", 1);
                }
                catch (Exception ex)
                {
                   ex.printStackTrace();
                }
                recordingPathText.setText(RecordingFiles.getRecordingFolder(this));

                // The message is sent only after the new state has been written to preferences.
                MainActivity.sendHandlerMessage(8003);
                refreshRecordingPathText();
                break;
            case R.id.button_Custom:
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    return;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Request code 288 is the one onActivityResult checks to pick up the chosen tree.
                startActivityForResult(intent, 288);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        // A cancelled picker returns here, leaving the previous folder setting untouched.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 288)
        {
            RadioApplication.showLongToastRes(this, R.string.custom_path_hint_message);
            Uri treeUri = resultData.getData();
            // Permission on the chosen tree is handled by ChannelRepository.grantTreeUriPermission
            // before the URI is saved.
            ChannelRepository.grantTreeUriPermission(this.getApplicationContext(), treeUri);
            System.out.println(treeUri.getPath());
            System.out.println(treeUri.getEncodedPath());
            System.out.println(treeUri.toString());
            AppPreferences ps;
            // The encoded URI string is what gets stored; the decoded form is used only for
            // display, so a tree ending in primary%3AMusic is saved with the escape and shown as
            // primary:Music.
            String path = treeUri.toString();
            ps = AppSettings.getPreferences(getApplicationContext());
            try
            {
                ps.put("recorderPathState", 2);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            ps = AppSettings.getPreferences(getApplicationContext());
            try
            {
                ps.put("curstomRecorderPath", path);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            try
            {
                path = URLDecoder.decode(path, "UTF-8");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            recordingPathText.setText(path);

            MainActivity.sendHandlerMessage(8003);
            refreshRecordingPathText();
        }
    }

    /**
     * The receiver is an inner class, so it holds a reference to this activity until it is
     * unregistered.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver
    {
        DownloadCompleteReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A short done toast appears for each completion broadcast received.
            RadioApplication.showShortToastRes(context, R.string.done);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView's page history; only when there is none left does
        // it finish the activity.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
