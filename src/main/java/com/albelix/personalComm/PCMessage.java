/*
 * A Realm-stored message of a conversation. It holds ids for the message and its conversation,
 * sender and recipient, message parts and notification as strings, created, received and read
 * times both as text and as Date, and three Boolean flags.
 */
package com.albelix.personalComm;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A message of a conversation, kept in Realm.
 */
public class PCMessage extends RealmObject {

    /**
     * Realm keeps id unique among stored messages of this class.
     */
    @PrimaryKey
    private String id;
    private String typename;
    private String conversationId_userId;
    private String conversationId;
    private String from;
    private String to;
    private String messageParts;
    private String notification;
    private String createdTimeString;
    private String receivedTimeString;
    private String readTimeString;
    private String campaignIdString;
    private String extCampaignIdString;
    private String extMessageIdString;
    private Boolean sendNotification;
    private Boolean syncReceivedTime;
    private Boolean syncReadTime;
    private Date createdTime;
    private Date receivedTime;
    private Date readTime;
}
