/*
 * Runs UnionGMAuth with EC certificates under a GM Root: a sign pair whose key is encrypted with
 * sign-pass, an encrypt pair whose key is written as plain PEM with an empty ENCRYPTPASSWORD row,
 * and a server certificate for the TLS stub. load writes a {GMSSL} block naming those files in the
 * temp directory; send loads it with connect type 2, calls E160 and returns the reply's code and
 * remark. The UnionGMAuth socket factory is forgotten before each test, so each test builds the
 * factory from its own config.
 */
package com.dalrevex.utils;

import com.dalrevex.TestCerts;
import com.dalrevex.TestSupport;
import com.dalrevex.error.UnionError;
import com.dalrevex.service.ServiceExecutor;
import com.dalrevex.service.ServiceHead;
import com.dalrevex.stub.StubPlatformServer;
import com.dalrevex.tool.SSLTool;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * A {GMSSL} block sends TLS groups through UnionGMAuth and the stand-in GM providers, with EC keys.
 */
public class UnionGMAuthTest {

    private static File dir;
    private static StubPlatformServer server;
    private static SSLContext serverTls;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        dir = Files.createTempDirectory("gmssl").toFile();
        KeyPair rootKeys = TestCerts.keyPair("EC"), signKeys = TestCerts.keyPair("EC"), encryptKeys = TestCerts.keyPair("EC");
        KeyPair serverKeys = TestCerts.keyPair("EC");
        X509Certificate root = TestCerts.certificate("GM Root", rootKeys, null, null, true);
        TestCerts.pem(dir, "root.pem", root);
        TestCerts.pem(dir, "sign.pem", TestCerts.certificate("Sign", signKeys, "GM Root", rootKeys, false));
        TestCerts.encryptedKey(dir, "sign.key", signKeys, "sign-pass");
        TestCerts.pem(dir, "encrypt.pem", TestCerts.certificate("Encrypt", encryptKeys, "GM Root", rootKeys, false));
        // as openssl ecparam -genkey writes it: an EC PARAMETERS block (the P-256 curve) before an
        // EC PRIVATE KEY that holds the curve too (as BouncyCastle's key encodes it)
        TestCerts.pem(dir, "encrypt.key", new PemObject("EC PARAMETERS", new ASN1ObjectIdentifier("1.2.840.10045.3.1.7").getEncoded()),
                KeyFactory.getInstance("EC", new BouncyCastleProvider()).generatePrivate(new PKCS8EncodedKeySpec(encryptKeys.getPrivate().getEncoded())));
        X509Certificate serverCert = TestCerts.certificate("GM Server", serverKeys, "GM Root", rootKeys, false);
        serverTls = TestCerts.server(serverKeys, new Certificate[]{serverCert, root}, root);
        server = TestSupport.stub(2, serverTls);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Before
    public void freshSocketFactory() throws Exception {
        TestSupport.forgetSocketFactory(UnionGMAuth.class);
    }

    /**
     * Each send reloads the config, so the sign password is the only thing that changes between
     * tests.
     */
    private static String send(String signPassword) {
        load(2, signPassword);
        ServiceHead head = ServiceExecutor.service("E160").execute().getHead();
        return head.getAsString("responseCode") + " " + head.getAsString("responseRemark");
    }

    /**
     * connType goes into the group line: send uses 2, and the trust test uses 0.
     */
    private static void load(int connType, String signPassword) {
        TestSupport.load(TestSupport.group("CSSP", 2, connType) + "{CSSP}\n[127.0.0.1][" + server.getPort() + "]\n"
                + "{GMSSL}\n[CERTPATH][" + dir.getPath() + "]\n[CAFILENAME][root.pem]\n"
                + "[SIGNCERTFILENAME][sign.pem]\n[SIGNKEYFILENAME][sign.key]\n"
                + "[SIGNPASSWORD][" + SSLTool.encryptPin(signPassword) + "]\n"
                + "[ENCRYPTCERTFILENAME][encrypt.pem]\n[ENCRYPTKEYFILENAME][encrypt.key]\n[ENCRYPTPASSWORD][]\n");
    }

    @Test
    public void gmsslBlockConnectsWithEcCertificates() {
        assertEquals("000000 success", send("sign-pass"));
    }

    @Test
    public void aSignKeyWithAWrongPasswordFails() {
        // With the wrong sign password the key can't be read; the failure comes back in the reply
        // as FAIL_COMMUNICATE with the decryption message in its remark, not as an exception.
        String reply = send("wrong");
        assertTrue(reply, reply.startsWith(UnionError.FAIL_COMMUNICATE.getCode() + " ")
                && reply.contains("unable to read encrypted data"));
    }

    @Test
    public void withSslOffOnlyTheDefaultTrustAppliesUntilSslIsAskedFor() throws Exception {
        // Under connect type 0, getInstance() rejects the stub's GM Root chain with the default
        // trust, while getInstance(true) completes a handshake with the same server.
        load(0, "sign-pass");
        try (StubPlatformServer noClientAuth = new StubPlatformServer(0, 2, serverTls, false)) {
            assertThrows(SSLHandshakeException.class, () -> handshake(UnionGMAuth.getInstance(), noClientAuth.getPort()));
            handshake(UnionGMAuth.getInstance(true), noClientAuth.getPort());
        }
    }

    /**
     * Only the handshake is tried and no request is sent; try-with-resources closes the socket
     * either way.
     */
    private static void handshake(SSLSocketFactory factory, int port) throws Exception {
        try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", port)) {
            socket.startHandshake();
        }
    }
}
