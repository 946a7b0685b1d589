/*
 * Checks two things about Module: that Module.getModule builds the expected subclass for each type
 * code, and that modules made from JSON come back unchanged from a Parceler round trip through an
 * Android Parcel. The type test walks every ModuleType value plus an unknown code and checks each
 * against expectedClasses. The parcel test wraps each module with its own class and compares the
 * result field by field using reflection.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.home.LocationFinderModule;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    /** The class Module.getModule builds per type code; codes not listed give a plain Module. */
    private static Map<Integer, Class<?>> expectedClasses() {
        Map<Integer, Class<?>> m = new HashMap<>();
        m.put(2, NewsModule.class);
        m.put(3, InfoModule.class);
        m.put(5, WebModule.class);
        m.put(10, GSActivityModule.class);
        m.put(13, LocationFinderModule.class);
        m.put(14, CheckInModule.class);
        m.put(16, ESWebModule.class);
        m.put(17, QRCodeScanner.class);
        for (int code : new int[]{22, 23, 24}) m.put(code, BLModule.class);
        for (int code : new int[]{25, 26, 27}) m.put(code, MFBookingModule.class);
        for (int code : new int[]{28, 29, 30, 33, 38}) m.put(code, LegendModule.class);
        m.put(31, NativeAppModule.class);
        m.put(36, EventTypeModule.class);
        m.put(40, CustomerCleverModule.class);
        return m;
    }

    @Test
    public void getModuleBuildsTheClassOfEachType() throws Exception {
        JSONArray list = new JSONArray();
        // One JSON entry per ModuleType value, using the value as both id and type code and the
        // constant's name as the name.
        for (Module.ModuleType type : Module.ModuleType.values()) {
            list.put(new JSONObject().put("id", type.getValue()).put("name", type.name()).put("type", type.getValue()));
        }
        // An unknown code falls back to a web page.
        list.put(new JSONObject().put("id", 999).put("name", "unknown").put("type", 999));

        Map<Integer, Class<?>> expected = expectedClasses();
        // Code 999 is not a ModuleType, so its expected class and type are set by hand: a
        // WebModule reporting WEB_VIEW.
        expected.put(999, WebModule.class);
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            int code = json.getInt("type");
            Module module = Module.getModule(json);
            Class<?> want = expected.containsKey(code) ? expected.get(code) : Module.class;
            assertEquals("type " + code, want, module.getClass());
            // getId is compared against a Long, since an Integer holding the same number would not
            // be equal to it.
            assertEquals(Long.valueOf(code), module.getId());
            assertEquals(code == 999 ? Module.ModuleType.WEB_VIEW : Module.ModuleType.fromInt(code), module.getType());
        }
    }

    @Test
    public void modulesParcelAndUnparcelUnchanged() throws Exception {
        JSONObject button = new JSONObject().put("label", "Register").put("url", "http://127.0.0.1/register");
        // Fills the fields BLModule reads, including nested templates, login settings, buttons and
        // filters, so the round trip has lists and model objects to compare.
        JSONObject bl = new JSONObject()
                .put("id", 7).put("name", "Classes").put("type", 22).put("clubId", 3)
                .put("identityProviderId", 12).put("param1", "p1").put("helpUrl", "http://127.0.0.1/help")
                .put("hidePriceIfZero", true).put("showDensityActivity", false)
                .put("templates", new JSONArray().put(new JSONObject().put("name", "Share").put("type", "1")))
                .put("loginSettings", new JSONObject().put("loginViewTitle", "Sign in").put("buttons", new JSONArray().put(button)))
                .put("baseUrl", "http://127.0.0.1/bl").put("apiKey", "key")
                .put("filters", new JSONObject().put("site", 1))
                .put("favouriteTemplate", new JSONObject().put("fav", true))
                .put("loginViewTitle", "BL login").put("buttons", new JSONArray().put(button));
        BLModule blModule = (BLModule) Module.getModule(bl);
        assertEquals("Register", blModule.buttons.get(0).label);
        assertEquals("Share", blModule.facebookTemplate.name);
        // getFilters gives the filters object back as compact JSON text.
        assertEquals("{\"site\":1}", blModule.getFilters());
        assertRoundTrip(blModule);

        // The other module wrappers written beside BLModule's.
        assertRoundTrip(Module.getModule(new JSONObject().put("id", 8).put("type", 10)
                .put("defaultGrouping", "TYPES").put("expandMode", "EXPAND_ALL")));
        assertRoundTrip(Module.getModule(new JSONObject().put("id", 9).put("type", 3)
                .put("defaultLayout", "grid").put("supportedLayoutOptions", new JSONArray().put("list").put("grid"))));
        assertRoundTrip(Module.getModule(new JSONObject().put("id", 10).put("type", 40)
                .put("customerCleverUrl", "http://127.0.0.1/cc?f=[firstname]")));
    }

    /** Wraps the module with its own class, writes it to a Parcel, reads it back and compares. */
    private static void assertRoundTrip(Module module) throws Exception {
        // Wrapping with the module's runtime class, not Module, makes Parceler use the wrapper for
        // that subclass.
        Parcelable wrapped = Parcels.wrap(module.getClass(), module);
        Parcel parcel = Parcel.obtain();
        wrapped.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the first byte written.
        parcel.setDataPosition(0);
        // CREATOR is read through reflection from the wrapper's class, since the wrapper's static
        // type is only Parcelable.
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) wrapped.getClass().getField("CREATOR").get(null);
        Module back = Parcels.unwrap((Parcelable) creator.createFromParcel(parcel));
        parcel.recycle();

        // A distinct object shows the fields were rebuilt from the parcel rather than shared.
        assertNotSame(module, back);
        assertSameFields(module, back);
    }

    /** Compares every field up the class chain, going into the app's own model objects and lists. */
    private static void assertSameFields(Object expected, Object actual) throws Exception {
        // A null on either side passes only if both are null.
        if (expected == null || actual == null) {
            assertEquals(expected, actual);
            return;
        }
        assertEquals(expected.getClass(), actual.getClass());
        // Lists are compared by size and then element by element.
        if (expected instanceof List) {
            List<?> e = (List<?>) expected, a = (List<?>) actual;
            assertEquals(e.size(), a.size());
            for (int i = 0; i < e.size(); i++) assertSameFields(e.get(i), a.get(i));
            return;
        }
        // Values from outside the app's own packages, and enums, are compared with equals instead
        // of field by field.
        if (!expected.getClass().getName().startsWith("com.albelix.") || expected instanceof Enum) {
            assertEquals(expected, actual);
            return;
        }
        // Walks each class from the runtime class up to Object and skips static fields, so
        // inherited Module fields are compared too.
        for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object e = f.get(expected), a = f.get(actual);
                // Names the field and its expected value when a non-null field came back as null.
                assertTrue(c.getSimpleName() + "." + f.getName() + " was " + e, e == null || a != null);
                assertSameFields(e, a);
            }
        }
    }
}
