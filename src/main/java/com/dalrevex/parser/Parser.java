/*
 * Turns a PEM file into a JCA PrivateKey. Bouncy Castle's PEMParser scans the file's objects until
 * the first private key, which is decrypted when it is an encrypted key pair or an encrypted
 * PKCS#8 block. KeyFactory then rebuilds the key from its PKCS#8 encoding. A password is needed
 * only when the key turns out to be encrypted.
 */
package com.dalrevex.parser;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Reads PEM private keys: PKCS#1 or PKCS#8, plain or password-protected.
 */
public final class Parser {

    private Parser() {
    }

    public static PrivateKey loadRSAPrivateKey(File file, String password) throws Exception {
        return loadPrivateKey(file, password, "RSA");
    }

    /**
     * @param alg the key algorithm, such as RSA or EC; a key of another algorithm is rejected
     */
    public static PrivateKey loadPrivateKey(File file, String password, String alg) throws Exception {
        PrivateKeyInfo info = null;
        // PEM is ASCII text; the reader and the parser close whether the scan ends or throws.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "US-ASCII");
             PEMParser parser = new PEMParser(reader)) {
            Object pem;
            // objects that are not keys, such as the EC PARAMETERS block that openssl ecparam
            // -genkey writes before the key, are passed over
            while (info == null && (pem = parser.readObject()) != null) {
                if (pem instanceof PEMEncryptedKeyPair) {
                    // An encrypted key-pair block; only the private half of the decrypted pair is
                    // kept.
                    info = ((PEMEncryptedKeyPair) pem).decryptKeyPair(
                            new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password(password))).getPrivateKeyInfo();
                } else if (pem instanceof PEMKeyPair) {
                    info = ((PEMKeyPair) pem).getPrivateKeyInfo();
                } else if (pem instanceof PKCS8EncryptedPrivateKeyInfo) {
                    // An encrypted PKCS#8 block, decrypted with the same password.
                    info = ((PKCS8EncryptedPrivateKeyInfo) pem).decryptPrivateKeyInfo(
                            new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password(password)));
                } else if (pem instanceof PrivateKeyInfo) {
                    info = (PrivateKeyInfo) pem;
                }
            }
        }
        if (info == null) {
            // Reached when the file holds no key object at all, for example only a certificate.
            throw new IllegalArgumentException(" API :: no private key in " + file);
        }
        // KeyFactory rejects a key of another algorithm than alg, such as an EC key passed to
        // loadRSAPrivateKey.
        return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
    }

    private static char[] password(String password) {
        if (password == null) {
            // Called only for an encrypted key, so a null password fails only then.
            throw new IllegalArgumentException(" API :: the private key is encrypted, but no password is configured.");
        }
        return password.toCharArray();
    }
}
