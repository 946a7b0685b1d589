package com.albelix.info;

import com.albelix.news.NewsDetailActivity;
import com.albelix.utils.ServerLogRequest;

import org.parceler.Parcels;

/**
 * One info article, from the "Info_PARCEL_KEY" extra, shown as the news detail screen shows an
 * article.
 */
public class InfoDetailActivity extends NewsDetailActivity {

    @Override
    protected void loadArticle() {
        // Image and CSS path come back from the getters already resolved against the list's base
        // URL.
        Info info = Parcels.unwrap(getIntent().getParcelableExtra("Info_PARCEL_KEY"));
        // With no article in the extra, the empty state is shown.
        if (info == null) {
            showNoArticle();
        } else {
            showArticle(info.getId(), info.getImage(), info.getTitle(), info.getCssPath(), info.getBody(),
                    ServerLogRequest.EventType.INFO_ARTICLE_VIEW);
        }
    }
}
