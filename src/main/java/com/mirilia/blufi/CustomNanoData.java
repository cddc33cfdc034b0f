/*
 * Holds the certificate, private key, root CA, cognito id and env passed from JavaScript, plus a
 * secret key that BluFiManager generates when the instance is built.
 */
package com.mirilia.blufi;

public class CustomNanoData {
    String certificate;
    String privateKey;
    String rootCA;
    String secretKey;
    String cognitoId;
    String env;

    CustomNanoData(String cert, String key, String ca, String cognitoId, String env) {
        this.certificate = cert;
        this.privateKey = key;
        this.rootCA = ca;
        // Each new instance calls the generator again, so every setupWithCertificate call gets a
        // newly generated key.
        this.secretKey = BluFiManager.generateSecretKey(12);
        this.cognitoId = cognitoId;
        this.env = env;
    }
}
