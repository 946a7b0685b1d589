/*
 * Fills a module from a JSON config object and holds its list, filter, banner and booking
 * settings. readIO first lets Module read its own fields, then reads each key of this class in its
 * own try block, so a missing or mistyped key leaves only that one field at its initial value.
 * Parsing also pushes several URLs and the nativeClientId and nativeSecretKey values into the
 * Config singleton, so building one of these changes app-wide state as well as the module.
 */
package com.albelix.module;

import com.albelix.config.Config;
import com.albelix.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class LegendModule extends Module {

    /**
     * Set by readIO, which falls back to SITES. It is public, so the parcel code assigns it
     * directly instead of by reflection.
     */
    public GSActivityModule.ListGrouping defaultGrouping;

    public enum ListGrouping{
        SITES("SITES"),
        TYPES("TYPES");

        private String text;

        ListGrouping(String text) {
            this.text = text;
        }

        /**
         * Returns the text given to the constant, which here equals its name.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * These initial values stay whenever readIO finds no matching key: filters is null,
     * favouriteFilters is empty, both day counts are 5, and both Boolean flags are true.
     */
    private String filters = null;
    private String barcodeFormat;
    private String favouriteFilters = "";
    private int pastMidnightDays = 5;
    private int untilMidnightDays = 5;
    private Boolean showWaitListDetail = true;
    private String bannerImage;
    private Boolean showBasket = true;
    private boolean isActivityLicenesedForMyBookings = false;

    public LegendModule() {

    }

    public LegendModule(ModuleType type) {
        super(type);
    }

    /**
     * Java runs the field initializers before this body, so the defaults above are already in
     * place and readIO only overwrites keys present in the JSON.
     */
    public LegendModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        // Module's fields are read first. For a null object the check below then skips every key
        // of this class.
        super.readIO(jsonObject);

        if (jsonObject != null) {

            try {
                // This writes to the Config singleton, not to this module; a missing apiUrl leaves
                // Config's earlier value in place.
                Config.getInstance().setLegendBaseUrl(jsonObject.getString("apiUrl"));
            } catch (JSONException ex) {

            }
            try {
                Config.getInstance().setLegendOAuthUrl(jsonObject.getString("oAuthUrl"));
            } catch (JSONException ex) {

            }
            try {
                Config.getInstance().setLegendAccessTokenUrl(jsonObject.getString("oAuthAccessTokenUrl"));
            } catch (JSONException ex) {

            }
            try {
                String clientId = jsonObject.getString("nativeClientId");
                if (clientId != null) {
                    // The raw JSON value is passed through Utils.getThakkolFrom, and only its
                    // result is stored in Config.
                    clientId = Utils.getThakkolFrom(clientId);
                    Config.getInstance().setLegendClientKey(clientId);
                }
            } catch (JSONException ex) {

            }
            try {
                String secretKey = jsonObject.getString("nativeSecretKey");
                if (secretKey != null) {
                    secretKey = Utils.getThakkolFrom(secretKey);
                    Config.getInstance().setLegendSecretKey(secretKey);
                }
            } catch (JSONException ex) {

            }

            try {
                // The nested JSON object is kept as its string form, not as a JSONObject.
                JSONObject Lfilters = jsonObject.getJSONObject("filters");
                setFilters(Lfilters.toString());
            } catch (JSONException | NullPointerException ex) {
            }

            try {
                JSONObject favouriteTemplate = jsonObject.getJSONObject("favouriteTemplate");
                setFavouriteFilters(favouriteTemplate.toString());
            } catch (JSONException | NullPointerException ex) {
            }

            try {
                String barcodeF = jsonObject.getString("codeFormat");
                setBarcodeFormat(barcodeF);
            } catch (JSONException | NullPointerException ex) {

            }

            try {
                // The JSON key isActivityModuleEnabled feeds the my-bookings license flag; if it
                // is missing the flag stays false.
                Boolean isActivityEnabled = jsonObject.getBoolean("isActivityModuleEnabled");
                setActivityLicenesedForMyBookings(isActivityEnabled);
            } catch (JSONException | NullPointerException ex) {

            }

            try {
                // The JSON key image fills bannerImage, and codeFormat below fills barcodeFormat.
                String banner = jsonObject.getString("image");
                setBannerImage(banner);
            } catch (JSONException | NullPointerException ex) {

            }

            try {
                // getInt fails on a missing key, so the default of 5 is kept.
                setPastMidnightDays(jsonObject.getInt("pastMidnightDays"));
            } catch (JSONException ex) {

            }

            try {
                setUntilMidnightDays(jsonObject.getInt("untilMidnightDays"));
            } catch (JSONException ex) {

            }

            try {
                // The JSON key is showWaitListDetails, plural, while the field name is singular.
                setShowWaitListDetail(jsonObject.getBoolean("showWaitListDetails"));
            } catch (JSONException ex) {

            }

            try {
                setShowBasket(jsonObject.getBoolean("showBasket"));
            } catch (JSONException ex) {

            }

            try {
                // optString supplies "SITES" when the key is missing. A value that matches no
                // constant, such as lowercase "sites", makes valueOf throw, and the catch picks
                // SITES as well.
                defaultGrouping = GSActivityModule.ListGrouping.valueOf(jsonObject.optString("defaultGrouping", "SITES"));
            } catch (IllegalArgumentException ex) {
                defaultGrouping = GSActivityModule.ListGrouping.SITES;
            }
        }
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public void setFavouriteFilters(String favouriteFilters) {
        this.favouriteFilters = favouriteFilters;
    }

    public String getFavouriteFilters() {
        return this.favouriteFilters;
    }

    public void setPastMidnightDays(int pastMidnightDays) {
        this.pastMidnightDays = pastMidnightDays;
    }

    public int getPastMidnightDays() {
        return this.pastMidnightDays;
    }

    public void setUntilMidnightDays(int untilMidnightDays) {
        this.untilMidnightDays = untilMidnightDays;
    }

    public int getUntilMidnightDays() {
        return this.untilMidnightDays;
    }

    public void setShowWaitListDetail(Boolean showWaitListDetail) {
        this.showWaitListDetail = showWaitListDetail;
    }

    public Boolean getShowWaitListDetail() {
        return this.showWaitListDetail;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBarcodeFormat(String barcodeF) {
        this.barcodeFormat = barcodeF;
    }

    public void setShowBasket(Boolean showBasket) {
        this.showBasket = showBasket;
    }

    public Boolean getShowBasket() {
        return showBasket;
    }

    public GSActivityModule.ListGrouping getDefaultGrouping() {
        return defaultGrouping;
    }

    public void setDefaultGrouping(GSActivityModule.ListGrouping defaultGrouping) {
        this.defaultGrouping = defaultGrouping;
    }

    public void setActivityLicenesedForMyBookings(boolean isActivityLicenesedForMyBookings){
        this.isActivityLicenesedForMyBookings = isActivityLicenesedForMyBookings;
    }

    public boolean isActivityLicenesedForMyBookings(){
        return this.isActivityLicenesedForMyBookings;
    }

}
