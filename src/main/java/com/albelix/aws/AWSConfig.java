package com.albelix.aws;

import java.lang.reflect.Field;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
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

    /**
     * Built once and reused until clearCredentials. The account id is read at build time, so a
     * change of account needs a clear first to take effect.
     */
    public synchronized CognitoCachingCredentialsProvider getCredentialsProvider() {
        if (credentialsProvider == null) {
            Config config = Config.getInstance();
            Regions region = Regions.fromName(config.getAppSyncRegion());
            DeveloperAuthenticationProvider provider = new DeveloperAuthenticationProvider(
                    Config.getCurrentAccountId(), config.getCognitoIdentityPoolId(), region);
            credentialsProvider = new CognitoCachingCredentialsProvider(App.instance(), provider, region);
            // Runs after construction because it patches the client the new provider owns.
            setCognitoEndpoint(credentialsProvider, config.getCognitoUrl());
        }
        return credentialsProvider;
    }

    /**
     * Points the provider's Cognito client at the Cognito URL of the server config. The SDK keeps
     * that client in a private field and offers no setter for it.
     */
    private static void setCognitoEndpoint(CognitoCredentialsProvider provider, String url) {
        // A null URL leaves the SDK's default Cognito endpoint in place.
        if (url == null) {
            return;
        }
        try {
            // The field is looked up by the name cib on CognitoCredentialsProvider itself, not on
            // the caching subclass.
            Field field = CognitoCredentialsProvider.class.getDeclaredField("cib");
            field.setAccessible(true);
            ((AmazonWebServiceClient) field.get(provider)).setEndpoint(url);
        } catch (ReflectiveOperationException e) {
            // An SDK without that field ends in an IllegalStateException thrown from
            // getCredentialsProvider.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void clearCredentials() {
        if (credentialsProvider != null) {
            // clear() drops the cached identity id and credentials; nulling the field makes the
            // next call build a new provider.
            credentialsProvider.clear();
            credentialsProvider = null;
        }
    }
}
