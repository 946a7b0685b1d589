/*
 * Fills a booking module from JSON. baseUrl, layoutType and isShowFavourite are read inside a null
 * check, and the filters object is copied as a string into both filters and favouriteFilters. Each
 * key is read in its own try, so a missing one just keeps its initial value.
 */
package com.albelix.module;

import com.albelix.login.LoginViewButton;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class MFBookingModule extends Module {
    private String baseUrl;
    /**
     * readIO never sets shareTemplate, buttons or apiKey. They keep these initial values until a
     * setter, a direct assignment or the parcel reader changes them.
     */
    private String shareTemplate = "checkout this";
    public ArrayList<LoginViewButton> buttons = new ArrayList<LoginViewButton>();
    private String apiKey;
    private String filters = "";
    private String favouriteFilters = "";
    public String layoutType = "";
    public Boolean isShowFavourite = false;

    public MFBookingModule() {

    }

    public MFBookingModule(ModuleType type) {
        super(type);
    }

    public MFBookingModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        if (jsonObject != null) {
            try {
               setBaseUrl(jsonObject.getString("baseUrl"));
            }
            catch (JSONException ex) {
                
            }

            try {
                setLayoutType(jsonObject.getString("layoutType"));
            }
            catch (JSONException ex) {
                
            }
            
            try {
                // getBoolean throws on a missing key, leaving the initial false.
                isShowFavourite = jsonObject.getBoolean("isShowFavourite");
            }
            catch (JSONException ignored) {

            }
        }

        // This block sits outside the null check. For a null jsonObject the call throws
        // NullPointerException, which is caught, so both filter strings keep their initial empty
        // values.
        try {
            JSONObject filtersJSONObject = jsonObject.getJSONObject("filters");
            setFilters(filtersJSONObject.toString());
            // The same JSON text goes into both fields, so favouriteFilters starts as a copy of
            // filters.
            setFavouriteFilters(filtersJSONObject.toString());
        } catch (JSONException ignored) {

        } catch ( NullPointerException ignored){

        }
    }

    public String getBaseUrl() {return baseUrl;}

    public void setBaseUrl(String baseUrl) {this.baseUrl = baseUrl;}

    public void setLayoutType(String layoutType) {this.layoutType = layoutType;}

    public String getLayoutType() {return layoutType;}

    public String getFilters() {return filters;}

    public void setFilters(String filters) {this.filters = filters;}

    public void setIsShowFavourite(Boolean isShowFavourite) {
        this.isShowFavourite = isShowFavourite;
    }

    public Boolean getIsShowFavourite() {
        return isShowFavourite;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setFavouriteFilters(String favouriteFilters) {
        this.favouriteFilters = favouriteFilters;
    }

    public String getFavouriteFilters(){
        return this.favouriteFilters;
    }
}
