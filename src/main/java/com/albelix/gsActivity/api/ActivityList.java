/*
 * Loads the activity catalogue and links its parts. Sites and types are parsed first into the
 * public lists. Then shared replaces each activity's site and type with the list entry that has
 * the same id. Activities that fail to parse or lack a site or type are skipped; they do not fail
 * the request. A missing activities array is error 1005, and a failed globalInfo parse leaves it
 * null.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsActivity.entity.ActivitySection;
import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.gsActivity.entity.ActivityType;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET {gsApi}/api/activity/list: the bookable activities ("activities") with the sites and types
 * they belong to ("sites", "types") and the settings ("globalInfo"). Each activity gets the very
 * site and type objects of the lists, so a site switched off in the location filter hides its
 * activities. The listener gets the request itself.
 */
public class ActivityList extends GSBaseRequest {

    /**
     * Filled in answer order, then extended by shared with any site or type an activity names that
     * the lists lack.
     */
    public ArrayList<ActivitySite> sites = new ArrayList<>();
    public ArrayList<ActivityType> types = new ArrayList<>();
    public List<GSScheduleItem> activities = new ArrayList<>();
    public GSGlobalInfo globalInfo;

    public ActivityList(MFRpcRequest.Listener listener, Module module) {
        super(null, listener);
        uri = Config.getInstance().getGSApi() + "/api/activity/list";
        isRequiredCredentials = AUTHENTICATION_REQUIRED_IF_AVAILABLE;
        this.module = module;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        JSONArray list = response.optJSONArray("activities");
        // Only the activities array is mandatory. Sites and types may be absent, and are then
        // built only from the activities' own sections.
        if (list == null) {
            getError().setCode(1005);
            handleErrorResponse(getError());
            return;
        }
        JSONArray sitesJson = response.optJSONArray("sites");
        // The null check sits in the loop condition, so a missing array just runs zero times.
        for (int i = 0; sitesJson != null && i < sitesJson.length(); i++) {
            sites.add(new ActivitySite(sitesJson.optJSONObject(i)));
        }
        JSONArray typesJson = response.optJSONArray("types");
        for (int i = 0; typesJson != null && i < typesJson.length(); i++) {
            types.add(new ActivityType(typesJson.optJSONObject(i)));
        }
        // Sections must be loaded before this loop, since shared looks each activity's sections up
        // in them.
        for (int i = 0; i < list.length(); i++) {
            GSScheduleItem item;
            try {
                item = new GSScheduleItem(list.optJSONObject(i));
            } catch (IOException e) {
                continue;
            }
            // An activity without both a site and a type cannot be filed under a section and is
            // dropped.
            if (item.getSite() == null || item.getType() == null) {
                continue;
            }
            // Two activities both naming site id "5" end up holding the same ActivitySite from
            // sites, so changing its canShow affects both.
            item.setSite(shared(sites, item.getSite()));
            item.setType(shared(types, item.getType()));
            activities.add(item);
        }
        try {
            globalInfo = new GSGlobalInfo(response.optJSONObject("globalInfo"));
        } catch (IOException e) {
            globalInfo = null;
        }
        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    /** The section of the list with the same id; the item's own one, added, when the list has none. */
    private static <T extends ActivitySection> T shared(List<T> sections, T section) {
        // Linear search by id, where the first match wins. A null id never matches, so each
        // section without an id is added as a new entry.
        for (T known : sections) {
            if (known.getId() != null && known.getId().equals(section.getId())) {
                return known;
            }
        }
        // Adding the unmatched section lets later activities with the same id share it.
        sections.add(section);
        return section;
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            // Only missing texts are filled, and only when a listener exists.
            if (!error.hasErrorTitle()) {
                error.setTitle(getErrorTitleFor(error.getCode()));
            }
            if (!error.hasErrorDescription()) {
                error.setDescription(getErrorMessageFor(error.getCode()));
            }
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        // 1005 means the answer had no activities array; all other codes get the generic texts.
        if (errorCode == 1005) {
            return App.instance().getString(R.string.default_error_description_no_data);
        }
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        if (errorCode == 1005) {
            return App.instance().getString(R.string.default_error_title_no_data);
        }
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}
