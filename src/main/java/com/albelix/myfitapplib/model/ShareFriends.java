package com.albelix.myfitapplib.model;

/**
 * The "share with friends" texts of an account.
 */
public class ShareFriends {
}
