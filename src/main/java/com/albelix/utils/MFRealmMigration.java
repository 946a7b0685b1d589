/*
 * Upgrades the app's Realm schema from an older stored version by adding classes and fields step
 * by step. Each step is guarded by oldVersion <= N with no else, so every step from the stored
 * version onward runs in order. Most changes sit in their own try, so one failure does not stop
 * the rest.
 */
package com.albelix.utils;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class MFRealmMigration implements RealmMigration{

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // Creates BeaconRegion, ApiUser and MFFavourite for databases at version 3 or lower.
        if (oldVersion <= 3) {
            Log.d("MFRealmMigration",String.format("%d --- %d", oldVersion, newVersion));
            try {
                // A RuntimeException here, such as from creating a class that already exists, is
                // swallowed so the next class is still tried.
                schema.create("BeaconRegion")
                        .addField("name", String.class)
                        .addField("major", Integer.class)
                        .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
            } catch (RuntimeException ex) {
           }
            try {
                // ApiUser is keyed on its String id, with providerId stored as an Integer.
                schema.create("ApiUser")
                        .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("memberId", String.class)
                        .addField("userName", String.class)
                        .addField("firstName", String.class)
                        .addField("lastName", String.class)
                        .addField("email", String.class)
                        .addField("address", String.class)
                        .addField("token", String.class)
                        .addField("apiUserProviderVal", String.class)
                        .addField("password", String.class)
                        .addField("providerId", Integer.class);
            } catch (RuntimeException ex) {
            }
            try {
                // MFFavourite has no primary key, unlike the other classes created here.
                schema.create("MFFavourite")
                        .addField("id", String.class)
                        .addField("type", Integer.class)
                        .addField("name", String.class)
                        .addField("meta1", String.class)
                        .addField("meta2", String.class)
                        .addField("meta3", String.class)
                        .addField("meta4", String.class);
            } catch (RuntimeException ex) {
            }
        }
        if (oldVersion <= 4) {
            try {
                // schema.get returns null when ApiUser is missing, and the NullPointerException
                // that follows is swallowed like any other failure.
                schema.get("ApiUser")
                        .addField("accessToken", String.class)
                        .addField("refreshToken", String.class);
            }
            catch (RuntimeException ex){
            }
        }
        if (oldVersion <= 5) {
            try {
                // For version 4 or lower, this runs right after the token fields are added.
                schema.get("ApiUser")
                        .addField("metaData", String.class);
            }
            catch (RuntimeException ex){
            }
        }

        if (oldVersion <= 6) {
            try {
                // Club is never created in this migration, so this step only applies when it
                // already exists.
                schema.get("Club")
                        .addField("accountId", String.class);
            }
            catch (RuntimeException ex){
            }
            try {
                // AppUser is keyed on a String providerId, whereas ApiUser stored providerId as an
                // Integer and keyed on id. AppUser adds accountId, providerType and mfUserId and
                // has no apiUserProviderVal.
                schema.create("AppUser")
                        .addField("providerId", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("memberId", String.class)
                        .addField("userName", String.class)
                        .addField("firstName", String.class)
                        .addField("lastName", String.class)
                        .addField("email", String.class)
                        .addField("address", String.class)
                        .addField("token", String.class)
                        .addField("accountId", String.class)
                        .addField("providerType", String.class)
                        .addField("password", String.class)
                        .addField("accessToken", String.class)
                        .addField("refreshToken", String.class)
                        .addField("metaData", String.class)
                        .addField("mfUserId", String.class);
            } catch (RuntimeException ex) {
            }
        }

        if (oldVersion <= 7) {
            try {
                // Keyed on userConversationId; id is a plain field here.
                schema.create("PCConversation")
                        .addField("id", String.class)
                        .addField("name", String.class)
                        .addField("description", String.class)
                        .addField("displayPictureUrl", String.class)
                        .addField("userConversationId", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("userId", String.class)
                        .addField("conversationId", String.class)
                        .addField("unreadCount", Integer.class)
                        .addField("lastMessage", String.class)
                        .addField("lastMessageAt", String.class)
                        .addField("lastMessageAtDate", Date.class)
                        .addField("notificationStatus", Boolean.class)
                        .addField("isDeleted", Boolean.class);
            }
            catch (RuntimeException ex){
            }
            try {
                // The to field is what LogoutManager.removeUser matches when deleting a member's
                // messages. Times are stored both as strings and as Date.
                schema.create("PCMessage")
                        .addField("id", String.class,FieldAttribute.PRIMARY_KEY)
                        .addField("typename", String.class)
                        .addField("conversationId_userId", String.class)
                        .addField("conversationId",String.class)
                        .addField("from", String.class)
                        .addField("to", String.class)
                        .addField("messageParts", String.class)
                        .addField("sendNotification", Boolean.class)
                        .addField("notification", String.class)
                        .addField("createdTimeString", String.class)
                        .addField("receivedTimeString", String.class)
                        .addField("readTimeString",String.class)
                        .addField("createdTime", Date.class)
                        .addField("receivedTime", Date.class)
                        .addField("readTime",Date.class)
                        .addField("syncReceivedTime", Boolean.class)
                        .addField("syncReadTime", Boolean.class);
            }
            catch (RuntimeException ex){
            }
            try {
                // Uses the same userConversationId key as PCConversation.
                schema.create("PCMessageSyncHistory")
                        .addField("userConversationId", String.class,FieldAttribute.PRIMARY_KEY)
                        .addField("lastMessageFetchTime", String.class)
                        .addField("conversationId",String.class)
                        .addField("userId", String.class);
            }
            catch (RuntimeException ex){
            }
        }
        if (oldVersion <= 8) {
            try {
                // Adds cardId to AppUser, which is created in the version 6 step.
                schema.get("AppUser")
                        .addField("cardId",String.class);
            }
            catch (RuntimeException ex){
            }
            try {
                // The three campaign id strings are added in one chain; if the first addField
                // throws, the later ones are skipped.
                schema.get("PCMessage")
                        .addField("campaignIdString",String.class)
                        .addField("extCampaignIdString",String.class)
                        .addField("extMessageIdString",String.class);
            }
            catch (RuntimeException ex){
            }
        }

        if (oldVersion <= 9) {

            try {
                // Both fields share one try, so if adding accessId throws, locationId is not
                // added.
                schema.get("AppUser")
                        .addField("accessId",String.class)
                   ;
                schema.get("AppUser")
                        .addField("locationId",String.class);
            }
            catch (RuntimeException ex){
        }
        }
    }
}
