/*
 * Builds the keys, certificates, PEM files and TLS context that tests need. keyPair makes a key
 * pair, and certificate signs a one-day X.509 v3 certificate carrying a critical basic-constraints
 * extension. pem and encryptedKey write objects as PEM files into a given folder, and server wraps
 * a key, chain and trusted CA into a TLS server context. A certificate made with issuer null and
 * ca true can sign others when its name and keys are passed as the issuer.
 */
package com.dalrevex;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes test keys and certificates (RSA or EC P-256) with BouncyCastle, and writes them as PEM.
 */
public final class TestCerts {

    private TestCerts() {
    }

    public static KeyPair keyPair(String alg) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        if ("EC".equals(alg)) {
            // EC keys use the named curve secp256r1 (P-256); any other algorithm name gets a
            // 2048-bit size, which suits RSA.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    /** A certificate for subject's key, signed by the issuer's key; issuer null makes it self-signed. */
    public static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean ca)
            throws Exception {
        // The issuer name comes from issuer and the signing key from issuerKeys, and each falls
        // back to the subject separately, so both should be null or both set.
        KeyPair signer = issuerKeys == null ? subjectKeys : issuerKeys;
        long now = System.currentTimeMillis();
        // The current time in milliseconds is the serial number. Validity starts one minute in the
        // past and ends 86400000 ms, one day, ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=" + (issuer == null ? subject : issuer)), BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L), new X500Name("CN=" + subject), subjectKeys.getPublic());
        // Critical; ca true lets the certificate act as an issuer during path validation, and
        // false makes it a leaf.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // The signature algorithm follows the signer's key type, not the subject's, so an RSA CA
        // can sign an EC leaf.
        String alg = "EC".equals(signer.getPrivate().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(alg).build(signer.getPrivate())));
    }

    /**
     * Writes each object in turn into one file, so a key and its chain can share a PEM file; an
     * existing file of that name is overwritten.
     */
    public static File pem(File dir, String name, Object... objects) throws Exception {
        File file = new File(dir, name);
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            for (Object object : objects) {
                writer.writeObject(object);
            }
        }
        return file;
    }

    /** The private key as encrypted PKCS#8 PEM. */
    public static File encryptedKey(File dir, String name, KeyPair keys, String password) throws Exception {
        // The key is encrypted with AES-256-CBC under the password, and reading it back needs the
        // same password.
        return pem(dir, name, new JcaPKCS8Generator(keys.getPrivate(),
                new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                        .setPassword(password.toCharArray()).build()));
    }

    /** A TLS server context with this key and chain, trusting client certificates issued by ca. */
    public static SSLContext server(KeyPair keys, Certificate[] chain, Certificate ca) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null) creates an empty in-memory store.
        keyStore.load(null);
        // The entry password "pw" only guards the key inside this in-memory store and must match
        // the one given to the key manager below.
        keyStore.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), chain);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, "pw".toCharArray());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null);
        trustStore.setCertificateEntry("ca", ca);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // Initialised from this store alone, the PKIX trust manager accepts client chains that
        // lead to ca, and the JVM's default anchors play no part.
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
