/*
 * Fetches the bookable facility uses and the sites and types they belong to, in one POST.
 * willSendRequest copies every key of filter into the body. handleSuccessResponse parses sites and
 * types into id maps, then keeps only items whose site and type are in those maps, swapping in the
 * mapped objects. A parse failure becomes error 1004, and an empty result becomes 1005 with its
 * own texts. handleErrorResponse fills any missing title or description with the generic texts
 * before telling the listener.
 */
package com.albelix.legend.api;

import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.LegendActivityType;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.legend.modal.Site;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The facility uses (activities such as a badminton court) that can be booked by the slot: POST
 * /facility-uses/activities with the keys of filter, beside /sessions. The answer has the "sites"
 * and "activityTypes" they are grouped by and the facility uses ("items"); each activity holds
 * the very Site and LegendActivityType objects of those lists, so a site's canShow filters all
 * of its activities.
 */
public class ActivityListApi extends LegendBaseRequest {

    /**
     * Each top-level key becomes a body parameter; with null, no filter parameters are sent.
     */
    public JSONObject filter;
    /**
     * These three lists are appended to on success and never cleared here.
     */
    public ArrayList<Site> sites = new ArrayList<>();
    public ArrayList<LegendActivityType> types = new ArrayList<>();
    public List<LegendScheduleItem> activities = new ArrayList<>();

    public ActivityListApi(String baseUrl, MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/facility-uses/activities";
        this.rootKey = null;
        setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
        accessType = kLegendAuthTypePrivateIfUserExist;
    }

    @Override
    public void willSendRequest() {
        // The base parameters go in first; a filter key with the same name is added after them.
        super.willSendRequest();
        if (filter != null) {
            Iterator<String> keys = filter.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt passes the raw value, so nested arrays and objects go into the body
                // unchanged.
                addParam(key, filter.opt(key));
            }
        }
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        boolean error = false;
        try {
            // With duplicate ids, the map keeps the last site while the list keeps both.
            Map<String, Site> siteById = new HashMap<>();
            JSONArray siteList = response.getJSONArray("sites");
            for (int i = 0; i < siteList.length(); i++) {
                Site site = new Site(siteList.getJSONObject(i));
                siteById.put(site.getId(), site);
                sites.add(site);
            }
            Map<String, LegendActivityType> typeById = new HashMap<>();
            JSONArray typeList = response.getJSONArray("activityTypes");
            for (int i = 0; i < typeList.length(); i++) {
                LegendActivityType type = new LegendActivityType(typeList.getJSONObject(i));
                typeById.put(type.getId(), type);
                types.add(type);
            }
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                LegendScheduleItem item = new LegendScheduleItem(items.getJSONObject(i),
                        LegendActivityScheduleDetails.BookableItemType.ACTIVITY);
                // Items without a site or type, or naming one absent from the answer's lists, are
                // dropped silently.
                if (item.site == null || !siteById.containsKey(item.site.getId())
                        || item.type == null || !typeById.containsKey(item.type.getId())) {
                    continue;
                }
                // Swapped for the listed instance, so every item of one site shares the same Site
                // object.
                item.site = siteById.get(item.site.getId());
                item.type = typeById.get(item.type.getId());
                activities.add(item);
            }
        } catch (JSONException e) {
            error = true;
            e.printStackTrace();
        } catch (NullPointerException e) {
            error = true;
            e.printStackTrace();
        }
        if (error) {
            // No title is set here, so handleErrorResponse supplies the generic ones.
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else if (activities.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_activity_list_404_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_activity_list_404_error_message));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Texts already set, as on the 1005 path, are kept; otherwise both are replaced.
        if (!error.hasErrorTitle() || !error.hasErrorDescription()) {
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorTitleFor(int code) {
        // The same text for every code.
        return App.instance().getString(R.string.legend_activity_list_unknown_error_title);
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_activity_list_unknown_error_message);
    }
}
