package com.albelix.aws;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * The AWS credentials of the app: a Cognito identity of the developer-authenticated kind, whose
 * token DeveloperAuthenticationProvider fetches from the SL API.
 */
public class AWSConfig {

    private static AWSConfig instance;
    private CognitoCachingCredentialsProvider credentialsProvider;

    public static synchronized AWSConfig getInstance() {
        if (instance == null) {
            instance = new AWSConfig();
        }
        return instance;
    }

    public synchronized CognitoCachingCredentialsProvider getCredentialsProvider() {
        if (credentialsProvider == null) {
            Config config = Config.getInstance();
            Regions region = Regions.fromName(config.getAppSyncRegion());
            DeveloperAuthenticationProvider provider = new DeveloperAuthenticationProvider(
                    Config.getCurrentAccountId(), config.getCognitoIdentityPoolId(), region);
            credentialsProvider = new CognitoCachingCredentialsProvider(App.instance(), provider, region);
        }
        return credentialsProvider;
    }

    public synchronized void clearCredentials() {
        if (credentialsProvider != null) {
            credentialsProvider.clear();
            credentialsProvider = null;
        }
    }
}
