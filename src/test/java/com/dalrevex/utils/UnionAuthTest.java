/*
 * Builds a certificate set in a temp directory once per class: a root, an intermediate under it, a
 * client certificate under the intermediate, a server certificate directly under the root, and an
 * unrelated Other root made like Root with no issuer. The TLS stub is built from the server key,
 * the server-plus-root chain and the root. Each test loads a config whose {SSL} rows name files in
 * that directory, or passes an SSLConfiger, then sends E160 and expects either "000000 success" or
 * a FAIL_COMMUNICATE reply. The UnionAuth socket factory is forgotten before each test and before
 * each reload inside a test, so a send uses the config that was just loaded.
 */
package com.dalrevex.utils;

import com.dalrevex.TestCerts;
import com.dalrevex.TestSupport;
import com.dalrevex.config.Loader;
import com.dalrevex.config.SSLConfiger;
import com.dalrevex.error.UnionError;
import com.dalrevex.service.ServiceExecutor;
import com.dalrevex.service.ServiceHead;
import com.dalrevex.stub.StubPlatformServer;
import com.dalrevex.tool.SSLTool;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TLS groups (connect type 2) against a stand-in server that requires a client certificate.
 */
public class UnionAuthTest {

    private static File dir;
    private static StubPlatformServer server;
    private static SSLContext serverTls;
    private static KeyPair clientKeys;
    private static X509Certificate root, intermediate, client;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        dir = Files.createTempDirectory("ssl").toFile();
        KeyPair rootKeys = TestCerts.keyPair("RSA"), interKeys = TestCerts.keyPair("RSA"), serverKeys = TestCerts.keyPair("RSA");
        clientKeys = TestCerts.keyPair("RSA");
        root = TestCerts.certificate("Root", rootKeys, null, null, true);
        intermediate = TestCerts.certificate("Intermediate", interKeys, "Root", rootKeys, true);
        client = TestCerts.certificate("Client", clientKeys, "Intermediate", interKeys, false);
        X509Certificate serverCert = TestCerts.certificate("Server", serverKeys, "Root", rootKeys, false);
        KeyPair otherKeys = TestCerts.keyPair("RSA");
        TestCerts.pem(dir, "other.pem", TestCerts.certificate("Other", otherKeys, null, null, true));
        TestCerts.pem(dir, "root.pem", root);
        TestCerts.pem(dir, "intermediate.pem", intermediate);
        TestCerts.pem(dir, "client.pem", client);
        // The client key is written encrypted under key-pass; tests pass that password through
        // SSLTool.encryptPin in the PASSWORD row.
        TestCerts.encryptedKey(dir, "client.key", clientKeys, "key-pass");
        KeyStore pfx = KeyStore.getInstance("PKCS12");
        pfx.load(null);
        // The PKCS12 file uses pfx-pass for both the key entry and the store, so the single
        // PASSWORD row in sslBlockWithPfx opens both; its entry holds only the client certificate,
        // and the intermediate is listed separately in that config.
        pfx.setKeyEntry("client", clientKeys.getPrivate(), "pfx-pass".toCharArray(), new Certificate[]{client});
        try (OutputStream out = new FileOutputStream(new File(dir, "client.pfx"))) {
            pfx.store(out, "pfx-pass".toCharArray());
        }
        serverTls = TestCerts.server(serverKeys, new Certificate[]{serverCert, root}, root);
        server = TestSupport.stub(2, serverTls);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Before
    public void freshSocketFactory() throws Exception {
        TestSupport.forgetSocketFactory(UnionAuth.class);
    }

    /**
     * With no rows there is no {SSL} block at all; with rows, CERTPATH is the temp directory, so
     * the file names in the rows are taken relative to it.
     */
    private static String config(String... ssl) {
        StringBuilder text = new StringBuilder(TestSupport.group("CSSP", 2, 2))
                .append("{CSSP}\n[127.0.0.1][").append(server.getPort()).append("]\n");
        if (ssl.length > 0) {
            text.append("{SSL}\n[CERTPATH][").append(dir.getPath()).append("]\n");
            for (String row : ssl) {
                text.append(row).append('\n');
            }
        }
        return text.toString();
    }

    private static String send() {
        // Reads the reply head without failedAsException, so a failure shows up as its code and
        // remark instead of an exception.
        ServiceHead head = ServiceExecutor.service("E160").execute().getHead();
        return head.getAsString("responseCode") + " " + head.getAsString("responseRemark");
    }

    private static void assertFailed(String reply) {
        assertTrue(reply, reply.startsWith(UnionError.FAIL_COMMUNICATE.getCode() + " "));
    }

    @Test
    public void sslBlockWithPemChainAndEncryptedKey() {
        // The chain is listed intermediate first, then client, and the private key comes from the
        // encrypted PEM unlocked by key-pass.
        TestSupport.load(config("[CAFILENAME][root.pem]", "[CERTFILENAME][intermediate.pem,client.pem]",
                "[VKFILENAME][client.key]", "[PASSWORD][" + SSLTool.encryptPin("key-pass") + "]"));
        assertEquals("000000 success", send());
    }

    @Test
    public void sslBlockWithPfx() {
        // No VKFILENAME row: the key and the client certificate come from the PKCS12 file.
        TestSupport.load(config("[CAFILENAME][root.pem]", "[CERTFILENAME][client.pfx,intermediate.pem]",
                "[PASSWORD][" + SSLTool.encryptPin("pfx-pass") + "]"));
        assertEquals("000000 success", send());
    }

    @Test
    public void callersSslConfigerInsteadOfTheBlock() {
        // This config has no {SSL} block and reaches Loader as Base64 text; the SSLConfiger
        // supplies the root as trust and the client chain, client first, together with its private
        // key.
        Loader.getInstance(Base64.getEncoder().encodeToString(config().getBytes(StandardCharsets.UTF_8)),
                new SSLConfiger(new Certificate[]{root}, new Certificate[]{client, intermediate}, clientKeys.getPrivate()));
        assertEquals("000000 success", send());
    }

    @Test
    public void withoutCaFilesOrAnSslBlockOnlyTheJdksDefaultTrustApplies() throws Exception {
        // The client material is complete, but with no CAFILENAME row the test root is not
        // trusted, so the send fails.
        TestSupport.load(config("[CERTFILENAME][client.pem,intermediate.pem]", "[VKFILENAME][client.key]",
                "[PASSWORD][" + SSLTool.encryptPin("key-pass") + "]"));
        assertFailed(send());

        TestSupport.forgetSocketFactory(UnionAuth.class);
        // Even against the noClientAuth stub, a config with no {SSL} block fails, because the
        // default trust does not accept the server's chain.
        try (StubPlatformServer noClientAuth = new StubPlatformServer(0, 2, serverTls, false)) {
            TestSupport.load(TestSupport.group("CSSP", 2, 2) + "{CSSP}\n[127.0.0.1][" + noClientAuth.getPort() + "]\n");
            assertFailed(send());
        }
    }

    @Test
    public void aWrongPasswordOrAnUntrustedServerFails() throws Exception {
        // The files are right but the key password is wrong, so the key can't be decrypted and the
        // send fails.
        TestSupport.load(config("[CAFILENAME][root.pem]", "[CERTFILENAME][client.pem,intermediate.pem]",
                "[VKFILENAME][client.key]", "[PASSWORD][" + SSLTool.encryptPin("wrong") + "]"));
        assertFailed(send());

        TestSupport.forgetSocketFactory(UnionAuth.class);
        // The key is correct, but the CA is the unrelated Other root, which did not issue the
        // server's chain.
        TestSupport.load(config("[CAFILENAME][other.pem]", "[CERTFILENAME][client.pem,intermediate.pem]",
                "[VKFILENAME][client.key]", "[PASSWORD][" + SSLTool.encryptPin("key-pass") + "]"));
        assertFailed(send());
    }
}
