/*
 * Lazily builds one process-wide AWSAppSyncClient from shared Cognito credentials. It picks a
 * configuration section from the configured AppSync environment. getInstance is synchronized, so
 * concurrent first calls build the client once. clear empties its mutation queue, clears the
 * stored credentials provider and drops the instance, so the next getInstance builds a new one.
 */
package com.albelix.utils;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.appsync.AWSAppSyncClient;
import com.albelix.aws.AWSConfig;
import com.albelix.config.Config;

public class AppSyncClientFactory {
    /**
     * Volatile, so a reference written under the lock is seen by readers outside it, such as
     * clear.
     */
    public static volatile AWSAppSyncClient client;
    public synchronized static AWSAppSyncClient getInstance(Context context) {
        if (client == null) {
            CognitoCachingCredentialsProvider credentialsProvider = AWSConfig.getInstance().getCredentialsProvider();
            AWSConfiguration awsConfiguration = new AWSConfiguration(context);
            String env = Config.getInstance().getAppSyncEnvironment();
            
            // A missing environment is handled like "v1", which selects the "Default" section.
            if(env == null){
                env = "v1";
            }

            // Example: "stage" selects "Staging". Any unlisted value leaves the configuration
            // exactly as the constructor loaded it.
            switch (env) {
                case "develop":
                    awsConfiguration.setConfiguration("Development");
                    break;

                case "stage":
                    awsConfiguration.setConfiguration("Staging");
                    break;

                case "v1":
                    awsConfiguration.setConfiguration("Default");
                    break;

                default:
                    break;
            }

            client = AWSAppSyncClient.builder()
                    .context(context)
                    .awsConfiguration(awsConfiguration)
                    .credentialsProvider(credentialsProvider)
                    .build();
        }

        return client;
    }

    public static void clear(){
        if(client != null){
            // Pending mutations are discarded before the client is dropped, so they are not
            // replayed by the replacement client.
            client.clearMutationQueue();
            Config.getInstance().clearAWSCredsProvider();
            client = null;
        }
    }



}
