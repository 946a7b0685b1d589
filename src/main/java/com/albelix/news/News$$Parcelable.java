/*
 * Carries a News article through a Parcel. The list adapter wraps it into the intent of the detail
 * screen, and the detail screen unwraps it from there. write puts the object's key from the
 * IdentityCollection, then nine strings. read takes the key and returns an object already built in
 * the same pass, or else builds a new article from the next nine strings. CREATOR and
 * writeToParcel start each pass with a new collection.
 */
package com.albelix.news;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of News, in the form of the module wrappers: id, title, summary, image, body,
 * publishDate, cssUrl, defaultCssUrl, newsBaseUrl.
 */
public class News$$Parcelable
    implements Parcelable, ParcelWrapper<News>
{

    private News news;
    public final static Creator<News$$Parcelable> CREATOR = new Creator<News$$Parcelable>() {

        @Override
        public News$$Parcelable createFromParcel(Parcel parcel) {
            return new News$$Parcelable(News$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public News$$Parcelable[] newArray(int size) {
            return new News$$Parcelable[size] ;
        }

    }
    ;

    public News$$Parcelable(News news) {
        this.news = news;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(news, parcel, flags, new IdentityCollection());
    }

    /**
     * defaultCssUrl and newsBaseUrl do not come from the article's JSON; they are set through the
     * setters. Writing them here lets getImage and getCssPath on the receiving screen resolve
     * relative paths the same way the list did.
     */
    public static void write(News news, Parcel parcel, int flags, IdentityCollection identitycollection) {
        int identity = identitycollection.getKey(news);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(news));
        parcel.writeString(news.id);
        parcel.writeString(news.title);
        parcel.writeString(news.summary);
        parcel.writeString(news.image);
        parcel.writeString(news.body);
        parcel.writeString(news.publishDate);
        parcel.writeString(news.cssUrl);
        parcel.writeString(news.defaultCssUrl);
        parcel.writeString(news.newsBaseUrl);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public News getParcel() {
        return news;
    }

    public static News read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((News) identitycollection.get(identity));
        }
        // The new article is stored under the next read index first, and under the key from the
        // parcel once its fields are filled, so a repeated key in the same pass yields this same
        // object.
        int totalIndex = identitycollection.reserve();
        News news = new News();
        identitycollection.put(totalIndex, news);
        // The nine strings are read in the order write put them; a field moved on one side only
        // would shift every later value, so the title would land in summary, and so on.
        news.id = parcel.readString();
        news.title = parcel.readString();
        news.summary = parcel.readString();
        news.image = parcel.readString();
        news.body = parcel.readString();
        news.publishDate = parcel.readString();
        news.cssUrl = parcel.readString();
        news.defaultCssUrl = parcel.readString();
        news.newsBaseUrl = parcel.readString();
        identitycollection.put(identity, news);
        return news;
    }

}
