package com.albelix.utils;

/**
 * The answer of an AppSync call, handed to an AppInstallationCallback.
 */
public class AppSyncResponse {
}
