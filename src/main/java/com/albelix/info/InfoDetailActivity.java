package com.albelix.info;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.news.ArticleTemplate;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.MFRequestQueue;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.MFNetworkImageView;

import java.io.IOException;

import org.parceler.Parcels;

/**
 * One info article: its picture, title and HTML body (in the news_detal template), from the
 * "Info_PARCEL_KEY" extra; the toolbar shows the module's name.
 */
public class InfoDetailActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_activity);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule() == null ? "" : getModule().getName());

        Info info = Parcels.unwrap(getIntent().getParcelableExtra("Info_PARCEL_KEY"));
        if (info == null) {
            FlashMessage flashMessage = (FlashMessage) findViewById(R.id.flash_message);
            flashMessage.setTitleText(getString(R.string.default_error_title_no_data));
            flashMessage.present();
            return;
        }
        getSourceInfo().setMeta1(info.getId());
        setLogEventType(ServerLogRequest.EventType.INFO_ARTICLE_VIEW);

        MFNetworkImageView imageView = (MFNetworkImageView) findViewById(R.id.featured_image);
        imageView.setImageUrl(info.getImage(), MFRequestQueue.getImageLoader());
        imageView.setVisibility(info.getImage() == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.title_view)).setText(info.getTitle());

        webView = (WebView) findViewById(R.id.content_view);
        try {
            webView.loadDataWithBaseURL(Preferences.getActiveHost(App.instance()),
                    ArticleTemplate.page(this, info.getCssPath(), info.getBody()), "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
