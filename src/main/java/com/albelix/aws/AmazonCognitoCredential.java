package com.albelix.aws;

/**
 * A Cognito developer-authenticated identity: its id and its OpenID token.
 */
public class AmazonCognitoCredential {

    public String token;
    public String identityId;

    /**
     * Argument order is token first, then identity id.
     */
    public AmazonCognitoCredential(String token, String identityId) {
        this.token = token;
        this.identityId = identityId;
    }
}
