/*
 * Shows one news article. The article is unwrapped from the "News_PARCEL_KEY" extra, and
 * showArticle fills the header picture, the title and a web view. The web view gets the article
 * body inside the news_detal page, with the active host as its base URL. loadArticle,
 * showNoArticle and showArticle are protected so that a subclass can feed its own article into the
 * same layout. The web view is released when the screen is destroyed.
 */
package com.albelix.news;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.MFRequestQueue;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.MFNetworkImageView;

import org.parceler.Parcels;

/**
 * One news article: its picture, title and HTML body (in the news_detal template), from the
 * "News_PARCEL_KEY" extra; the toolbar shows the module's name. The info detail screen reuses it.
 */
public class NewsDetailActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_activity);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule() == null ? "" : getModule().getName());

        loadArticle();
    }

    /** Shows the article of the intent's extra; the info detail screen reads its own. */
    protected void loadArticle() {
        // news is null when the extra yields no article, and the screen then shows only the
        // no-data flash message.
        News news = Parcels.unwrap(getIntent().getParcelableExtra("News_PARCEL_KEY"));
        if (news == null) {
            showNoArticle();
        } else {
            showArticle(news.getId(), news.getImage(), news.getTitle(), news.getCssPath(), news.getBody(),
                    ServerLogRequest.EventType.NEWS_ARTICLE_VIEW);
        }
    }

    protected void showNoArticle() {
        FlashMessage flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        flashMessage.setTitleText(getString(R.string.default_error_title_no_data));
        flashMessage.present();
    }

    protected void showArticle(String id, String image, String title, String cssPath, String body,
                               ServerLogRequest.EventType eventType) {
        // The article id and the given event type go to the screen's logging before the page is
        // built.
        getSourceInfo().setMeta1(id);
        setLogEventType(eventType);

        MFNetworkImageView imageView = (MFNetworkImageView) findViewById(R.id.featured_image);
        imageView.setImageUrl(image, MFRequestQueue.getImageLoader());
        // A null picture URL hides the header image, so the title moves to the top.
        imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.title_view)).setText(title);

        webView = (WebView) findViewById(R.id.content_view);
        // The active host is the base URL, so relative links, pictures and CSS paths in the page
        // resolve against the app's backend. The page string is the news_detal template with the
        // CSS path and body filled in.
        webView.loadDataWithBaseURL(Preferences.getActiveHost(App.instance()),
                ArticleTemplate.page(this, cssPath, body), "text/html", "utf-8", null);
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
        // webView is assigned only in showArticle, so it is still null when the screen showed the
        // no-data message.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
