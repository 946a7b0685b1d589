/*
 * Converts a NewsModule to and from an Android Parcel by walking its fields in one fixed order,
 * which read and write must follow in step: a field added, dropped or moved in one must change in
 * the other too. Each top-level operation gets its own IdentityCollection, shared with the nested
 * LoginSettings and Template wrappers. write emits an integer key before each instance, and only
 * the key when that instance was already written. read uses the key to hand back the object it
 * already built instead of a second copy. Fields that are not reachable directly are accessed by
 * name on the Module class through InjectionUtil reflection.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.myfitapplib.model.Template$$Parcelable;
import com.albelix.news.NewsLayoutOptions;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps one NewsModule so it can be passed where a Parcelable is required; getParcel hands back
 * the wrapped instance unchanged.
 */
public class NewsModule$$Parcelable
implements Parcelable,
ParcelWrapper<NewsModule> {
    private NewsModule newsModule;
    /**
     * Each createFromParcel starts a fresh IdentityCollection, so shared-instance tracking spans
     * only one top-level read, matching the fresh collection used in writeToParcel.
     */
    public static final Parcelable.Creator<NewsModule$$Parcelable> CREATOR = new Parcelable.Creator<NewsModule$$Parcelable>(){

        @Override
        public NewsModule$$Parcelable createFromParcel(Parcel parcel) {
            return new NewsModule$$Parcelable(NewsModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public NewsModule$$Parcelable[] newArray(int size) {
            return new NewsModule$$Parcelable[size];
        }
    };

    public NewsModule$$Parcelable(NewsModule newsModule) {
        this.newsModule = newsModule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        NewsModule$$Parcelable.write(this.newsModule, parcel, flags, new IdentityCollection());
    }

    @Override
    public NewsModule getParcel() {
        return this.newsModule;
    }

    /**
     * Rebuilds a NewsModule from the stream that write produced; the leading int is the instance
     * key, and a key already seen returns the existing object.
     */
    public static NewsModule read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A reserved key belongs to an object still being built higher up the same call chain,
            // so returning it would expose a half-filled instance; an exception is thrown instead.
            if (!identityCollection.isReserved(identity)) return (NewsModule)identityCollection.get(identity);
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        // The instance is stored under a reservation before its fields are read, and it is stored
        // again under the stream's key once it is complete.
        int reservation = identityCollection.reserve();
        NewsModule newsModule = new NewsModule();
        identityCollection.put(reservation, newsModule);
        String defaultLayout = parcel.readString();
        // Enums travel as their name(); Enum.valueOf throws IllegalArgumentException if the name
        // is not a NewsLayoutOptions constant.
        newsModule.defaultLayout = defaultLayout == null ? null : Enum.valueOf(NewsLayoutOptions.class, defaultLayout);
        int size = parcel.readInt();
        ArrayList<NewsLayoutOptions> layoutOptions;
        // A negative size, written as -1 for a null list, restores null, while 0 gives an empty
        // list; null elements come back as null.
        if (size < 0) {
            layoutOptions = null;
        } else {
            layoutOptions = new ArrayList<NewsLayoutOptions>(size);
            for (int i = 0; i < size; ++i) {
                String option = parcel.readString();
                layoutOptions.add(option == null ? null : Enum.valueOf(NewsLayoutOptions.class, option));
            }
        }
        newsModule.supportedLayoutOptions = layoutOptions;
        // Nullable Booleans use a marker int, then a value: -1 alone means null, and 1 followed by
        // 1 or 0 means TRUE or FALSE. For example, the ints 1, 0 give FALSE. The marker is read
        // before the value because the condition is evaluated first.
        Boolean showActivityDensity = parcel.readInt() < 0 ? null : Boolean.valueOf(parcel.readInt() == 1);
        InjectionUtil.setField(Module.class, newsModule, "showActivityDensity", showActivityDensity);
        newsModule.name = parcel.readString();
        // Nullable Integer uses the same marker scheme; the id below uses it with a long value.
        newsModule.clubId = parcel.readInt() < 0 ? null : Integer.valueOf(parcel.readInt());
        InjectionUtil.setField(Module.class, newsModule, "helpUrl", parcel.readString());
        InjectionUtil.setField(Module.class, newsModule, "loginSettings", LoginSettings$$Parcelable.read(parcel, identityCollection));
        newsModule.facebookTemplate = Template$$Parcelable.read(parcel, identityCollection);
        newsModule.id = parcel.readInt() < 0 ? null : Long.valueOf(parcel.readLong());
        // Primitive booleans are a single int with no marker; any value other than 1 reads as
        // false.
        newsModule.modulePartOfApp = parcel.readInt() == 1;
        String type = parcel.readString();
        newsModule.type = type == null ? null : Module.ModuleType.valueOf(type);
        Boolean hidePriceIfZero = parcel.readInt() >= 0 ? Boolean.valueOf(parcel.readInt() == 1) : null;
        InjectionUtil.setField(Module.class, newsModule, "hidePriceIfZero", hidePriceIfZero);
        newsModule.param1 = parcel.readString();
        InjectionUtil.setField(Module.class, newsModule, "identityProviderId", parcel.readInt());
        // Registers the finished object under the key from the stream, so later occurrences of
        // that key resolve to this same instance.
        identityCollection.put(identity, newsModule);
        return newsModule;
    }

    /**
     * Writes the key first; if this instance was already written with this collection, only the
     * key goes out and read resolves it to the shared object.
     */
    public static void write(NewsModule newsModule, Parcel parcel, int flags, IdentityCollection identityCollection) {
        int key = identityCollection.getKey(newsModule);
        if (key != -1) {
            parcel.writeInt(key);
            return;
        }
        // The key is recorded before the fields are written, so a nested reference back to this
        // instance emits only its key.
        key = identityCollection.put(newsModule);
        parcel.writeInt(key);
        NewsLayoutOptions defaultLayout = newsModule.defaultLayout;
        parcel.writeString(defaultLayout == null ? null : defaultLayout.name());
        if (newsModule.supportedLayoutOptions == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(newsModule.supportedLayoutOptions.size());
            for (NewsLayoutOptions newsLayoutOptions : newsModule.supportedLayoutOptions) {
                String optionName = newsLayoutOptions == null ? null : newsLayoutOptions.name();
                parcel.writeString(optionName);
            }
        }
        // showActivityDensity is read reflectively by field name from Module, so renaming that
        // field breaks this at runtime rather than at compile time.
        if (InjectionUtil.getField(Boolean.class, Module.class, newsModule, "showActivityDensity") == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, newsModule, "showActivityDensity") != false ? 1 : 0);
        }
        parcel.writeString(newsModule.name);
        if (newsModule.clubId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(newsModule.clubId.intValue());
        }
        parcel.writeString(InjectionUtil.getField(String.class, Module.class, newsModule, "helpUrl"));
        // Nested objects share the collection, so a LoginSettings or Template referenced twice is
        // written once and read back as one instance.
        LoginSettings$$Parcelable.write(InjectionUtil.getField(LoginSettings.class, Module.class, newsModule, "loginSettings"), parcel, flags, identityCollection);
        Template$$Parcelable.write(newsModule.facebookTemplate, parcel, flags, identityCollection);
        if (newsModule.id == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(newsModule.id.longValue());
        }
        int modulePartOfApp = newsModule.modulePartOfApp ? 1 : 0;
        parcel.writeInt(modulePartOfApp);
        String typeName = newsModule.type == null ? null : newsModule.type.name();
        parcel.writeString(typeName);
        if (InjectionUtil.getField(Boolean.class, Module.class, newsModule, "hidePriceIfZero") == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, newsModule, "hidePriceIfZero") != false ? 1 : 0);
        }
        parcel.writeString(newsModule.param1);
        // Integer.TYPE asks for the primitive int field; it is written with no null marker, and
        // read takes it back the same way.
        parcel.writeInt(InjectionUtil.getField(Integer.TYPE, Module.class, newsModule, "identityProviderId"));
    }

}
