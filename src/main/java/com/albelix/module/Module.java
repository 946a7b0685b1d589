/*
 * Represents one configurable app module and builds it from a JSON object; the @Parcel annotation
 * pairs it with Module$$Parcelable. readIO fills the fields key by key and ignores any key that is
 * missing or unreadable, so those fields keep their current values. When readIO returns normally,
 * facebookTemplate is non-null. getModule reads the numeric type, maps it through
 * ModuleType.fromInt and builds the matching subclass, falling back to a plain Module. ModuleType
 * links each constant to the number used in the JSON.
 */
package com.albelix.module;

import com.albelix.home.LocationFinderModule;
import com.albelix.myfitapplib.model.JSONReadable;
import com.albelix.myfitapplib.model.Template;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class Module implements JSONReadable {

    public static final String PARCEL_KEY="Module_PARCEL_KEY";

    public Long id;
    public String name;
    public ModuleType type;
    /**
     * This flag is not read from JSON. It defaults to true and changes only through
     * setModulePartOfApp or a parcel read.
     */
    protected boolean modulePartOfApp = true;
    public Integer clubId;
    private String helpUrl;
    public String param1;
    private LoginSettings loginSettings;
    public Template facebookTemplate;
    /**
     * These two default to false and true, and readIO keeps those defaults when the JSON lacks the
     * key. A parcel read overwrites them, including with null.
     */
    private Boolean hidePriceIfZero = false;
    private Boolean showActivityDensity = true;

    /**
     * Zero means no provider; getProviderIdAsString turns it into null.
     */
    private int identityProviderId;

    /**
     * Declaration order differs from number order (EVENT_TYPE 36 sits among the 20s). fromInt uses
     * only the numbers, while parcels store the constant names.
     */
    public enum ModuleType {
        COURSE_LIST(1), NEWS_LIST(2), INFO_LIST(3), EZ_LIST(4), GS_LIST(7), WEB_VIEW(5),
        GS_ACTIVITY(10), LOCATION_FINDER(13), CHECK_IN(14), EGYM(15),
        ESWEB(16), QR_CODE_SCANNER(17),
        MY_WELLNESS(19), MY_ZONE(20), BL_CLASS(22), BL_MY_BOOKINGS(23), BL_MY_FAVOURITE(24),
        MF_CLASS(25), EVENT_TYPE(36), MF_MY_BOOKINGS(26), MF_SCHEDULE_ITEM_FAVOURITE(27),
        LEGEND_CLASS(28), LEGEND_MY_BOOKINGS(29), LEGEND_FAVOURITE(30), NATIVE_APP(31),
        LEGEND_MEMBERSHIP(33), LEGEND_ACTIVITY(38),
        CUSTOMER_CLEVER(40),
        PERSONAL_COMM(1001),
        ACCESS_CONTROL(1002)
        ;

        private final int value;

        ModuleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans values() in order. The numbers are all distinct, so at most one constant matches.
         * An unknown number such as 99 returns WEB_VIEW, so this never returns null.
         */
        public static ModuleType fromInt(int id) {
            for (ModuleType service : values()) {
                if (service.getValue() == id) {
                    return service;
                }
            }
            return WEB_VIEW;
        }


    }

    public Module () {

    }
    public Module (ModuleType type) {this.type = type;}

    public Module(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public void readIO(JSONObject jsonObject) throws IOException, JSONException {
        // Each key has its own try, so a missing or mistyped key skips only that field, which
        // keeps whatever value it already had.
        try {
            setId(jsonObject.getLong("id"));
        } catch (JSONException je) {

        }

        try {
            setName(jsonObject.getString("name"));
        } catch (JSONException je) {

        }

        try {
            // A missing or non-numeric type leaves type unchanged, and an unknown number becomes
            // WEB_VIEW through fromInt.
            setType(ModuleType.fromInt(jsonObject.getInt("type")));
        } catch (JSONException je) {

        }

        try {
            setIdentityProviderId(jsonObject.getInt("identityProviderId"));
        } catch (JSONException je) {

        }

        try {
            // optString returns an empty string for a missing key, so param1 becomes an empty
            // string rather than staying null.
            setParam1(jsonObject.optString("param1"));
        } catch (Exception je) {
            //param1 is optional
        }
        try{
            // Only the first template whose type is the string "1" is kept; the loop stops there,
            // so later matches are ignored.
            JSONArray templates=jsonObject.getJSONArray("templates");
            for(int i=0;i<templates.length();i++){
                Template template=new Template(templates.getJSONObject(i));
                if(template.type.equals("1")){
                    facebookTemplate=template;
                    break;
                }
            }
        }catch(JSONException je){
            //this is optional in here, modules get a default below
        }
        // Supplies a share template when the array is absent, empty or has no type "1" entry. A
        // template set before readIO was called is kept.
        if(facebookTemplate==null){
            facebookTemplate=new Template();
            facebookTemplate.name="Share on facebook";
            facebookTemplate.type="1";
        }


        try
        {
            // Any exception is caught, so a missing or non-numeric clubId leaves the previous
            // value.
            clubId=jsonObject.getInt("clubId");
        }
        catch (Exception je)
        {

        }
        try
        {
            // isNull is true both for a missing key and for an explicit JSON null, so helpUrl is
            // set only from a present, non-null value.
            if(jsonObject.isNull("helpUrl")==false){
                setHelpUrl(jsonObject.optString("helpUrl"));
            }
        }
        catch (Exception je)
        {

        }

        try{
            // loginSettings is replaced only when the key holds a JSON object; otherwise it keeps
            // its earlier value.
            loginSettings=new LoginSettings(jsonObject.getJSONObject("loginSettings"));
        }catch (JSONException je ) {
        }

        try {
            setHidePriceIfZero(jsonObject.getBoolean("hidePriceIfZero"));
        } catch (JSONException je) {

        }

        try {
            // Reads the key showDensityActivity, whose word order differs from the field name. If
            // that key is absent, the field keeps its default of true.
            setShowActivityDensity(jsonObject.getBoolean("showDensityActivity"));
        } catch (JSONException je) {

        }



    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ModuleType getType() {
        return type;
    }

    public void setType(ModuleType type) {
        this.type = type;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        // the literal text "null" is treated as no value
        if (!"null".equals(param1)) {
            this.param1 = param1;
        }
    }

    public Integer getClubId() {
        return clubId;
    }

    public void setClubId(Integer clubId) {
        this.clubId = clubId;
    }

    public int getIdentityProviderId() {
        return identityProviderId;
    }

    public void setIdentityProviderId(int identityProviderId) {
        this.identityProviderId = identityProviderId;
    }

    /**
     * This is a factory method for constructing
     * the correct module type.
     */
    public static Module getModule(JSONObject jsonObject){

        // Dispatches on the numeric type, and several types share one class. For example,
        // BL_CLASS, BL_MY_BOOKINGS and BL_MY_FAVOURITE all build a BLModule, and all five LEGEND_
        // types build a LegendModule. Because fromInt maps unknown numbers to WEB_VIEW, type 99
        // yields a WebModule.
        try {
            ModuleType moduleType = ModuleType.fromInt(jsonObject.getInt("type"));
            switch (moduleType) {
                case WEB_VIEW: {
                    return new WebModule(jsonObject);
                }
                case ESWEB: {
                    return new ESWebModule(jsonObject);
                }
                case LOCATION_FINDER: {
                    return new LocationFinderModule(jsonObject);
                }
                case INFO_LIST: {
                    return new InfoModule(jsonObject);
                }
                case EVENT_TYPE: {
                    return new EventTypeModule(jsonObject);
                }
                case NEWS_LIST: {
                    return new NewsModule(jsonObject);
                }
                case GS_ACTIVITY: {
                    return new GSActivityModule(jsonObject);
                }
                case CHECK_IN: {
                    return new CheckInModule(jsonObject);
                }
                case QR_CODE_SCANNER: {
                    return new QRCodeScanner(jsonObject);
                }
                case BL_MY_BOOKINGS: {
                    return new BLModule(jsonObject);
                }
                case BL_CLASS: {
                    return new BLModule(jsonObject);
                }
                case BL_MY_FAVOURITE: {
                    return new BLModule(jsonObject);
                }
                case MF_CLASS:
                {
                    return new MFBookingModule(jsonObject);
                }
                case MF_SCHEDULE_ITEM_FAVOURITE:
                {
                    return new MFBookingModule(jsonObject);
                }
                case MF_MY_BOOKINGS:
                {
                    return new MFBookingModule(jsonObject);
                }
                case LEGEND_CLASS:
                {
                    return new LegendModule(jsonObject);
                }
                case LEGEND_ACTIVITY:
                {
                    return new LegendModule(jsonObject);
                }
                case LEGEND_FAVOURITE: {
                    return new LegendModule(jsonObject);
                }
                case LEGEND_MEMBERSHIP:
                {
                    return new LegendModule(jsonObject);
                }
                case LEGEND_MY_BOOKINGS:
                {
                    return new LegendModule(jsonObject);
                }
                case NATIVE_APP:
                {
                    return new NativeAppModule(jsonObject);
                }

                case CUSTOMER_CLEVER:
                {
                    return new CustomerCleverModule(jsonObject);
                }

                // Types without their own class, such as COURSE_LIST or PERSONAL_COMM, become a
                // plain Module.
                default:
                    return new Module(jsonObject);

            }
        }
        catch (JSONException e)
        {
            // A missing or non-numeric type, or a JSONException or IOException from a constructor,
            // is printed and the method returns null, so callers must handle null.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isModulePartOfApp() {
        return modulePartOfApp;
    }

    public void setModulePartOfApp(boolean modulePartOfApp) {
        this.modulePartOfApp = modulePartOfApp;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public LoginSettings getLoginSettings() {
        return loginSettings;
    }

    public void setLoginSettings(LoginSettings loginSettings) {
        this.loginSettings = loginSettings;
    }

    public Boolean getHidePriceIfZero() {
        return hidePriceIfZero;
    }

    public void setHidePriceIfZero(Boolean hidePriceIfZero) {
        this.hidePriceIfZero = hidePriceIfZero;
    }

    /**
     * Zero counts as unset and gives null; any other id, such as 42, gives "42".
     */
    public String getProviderIdAsString() {
        if (identityProviderId != 0) {
            return Integer.toString(identityProviderId);
        } else {
            return null;
        }
    }

    public void setShowActivityDensity(Boolean showActivityDensity) {
        this.showActivityDensity = showActivityDensity;
    }

    public Boolean getShowActivityDensity() {
        return showActivityDensity;
    }
}
