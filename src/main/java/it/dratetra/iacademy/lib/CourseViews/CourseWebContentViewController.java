package it.dratetra.iacademy.lib.CourseViews;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.lib.CourseFileClasses.CourseWebContent;
import it.dratetra.iacademy.lib.Globals;

import java.io.File;

/**
 * Screen of a web content module (extra "item_id"), opened by name from the course map with request
 * code 4. It shows the page the module's external id names: an address with a scheme as it is,
 * any other name as a file in the course's Files folder, where the slide texts load from too.
 */
public class CourseWebContentViewController extends ActivityEx
{
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CourseWebContent module = (CourseWebContent) Globals.getCurrentCourseDocument().getCourseData()
                .GetModuleById(getIntent().getStringExtra("item_id"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(module.getButtonCaption());

        mWebView = new WebView(this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Links open inside this view, so Back can return through them.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        String url = module.getExternalId();
        if (!url.contains("://"))
        {
            url = "file://" + new File(Globals.getCurrentCourseInfo().getFileURL(), "Files").getAbsolutePath() + "/" + url;
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed()
    {
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
