package com.dalrevex.config;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * TLS material a caller hands to Loader.getInstance(text, configer) in place of an {SSL} block.
 */
public class SSLConfiger {

    /** Password of the in-memory key store that holds the private key. */
    private static final String DEFAULT_PASSWORD = "123456";

    private final Certificate[] trustCerts;
    private final Certificate[] chains;
    private final PrivateKey privateKey;

    /**
     * @param trustCerts the CA certificates the server's chain must lead to
     * @param chains     the client's certificate chain, end entity first
     * @param privateKey the client's private key
     */
    public SSLConfiger(Certificate[] trustCerts, Certificate[] chains, PrivateKey privateKey) {
        this.trustCerts = trustCerts;
        this.chains = chains;
        this.privateKey = privateKey;
    }

    public boolean available() {
        return trustCerts != null && trustCerts.length > 0 && chains != null && chains.length > 0 && privateKey != null;
    }

    public Certificate[] getTrustCerts() {
        return trustCerts;
    }

    public Certificate[] getChains() {
        return chains;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getDEFAULT_PASSWORD() {
        return DEFAULT_PASSWORD;
    }
}
