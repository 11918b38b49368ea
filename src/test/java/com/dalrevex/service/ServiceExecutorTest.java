/*
 * Drives ServiceExecutor end to end against two StubPlatformServer instances, one for the CSSP
 * group and one for KMS, with a fresh configuration loaded before every test. Each test builds a
 * call with service(code) plus optional head fields, body fields, a message resolver or a load
 * balancer, runs execute(), and reads the ServiceResponse through failedAsException, failed or
 * thenApply. The asserts expect the stub's reply to carry the request's head and body fields back.
 * Connection counts on the stubs show which server a call reached, and in these asserts each
 * execute adds exactly one connection.
 */
package com.dalrevex.service;

import com.dalrevex.TestSupport;
import com.dalrevex.error.ApiCallingException;
import com.dalrevex.error.UnionError;
import com.dalrevex.message.V002Resolver;
import com.dalrevex.server.Server;
import com.dalrevex.server.connection.FourBytesMessagesSizeResolver;
import com.dalrevex.server.connection.SocketBuilder;
import com.dalrevex.server.loadbalance.LoadBalance;
import com.dalrevex.server.loadbalance.MostIdlePicker;
import com.dalrevex.server.loadbalance.RoundRobinPicker;
import com.dalrevex.stub.StubPlatformServer;
import com.dalrevex.utils.UnionStr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServiceExecutorTest {

    private StubPlatformServer cssp;
    private StubPlatformServer kms;

    @Before
    public void start() throws Exception {
        // The stubs start before the config is loaded because config() reads their ports.
        cssp = TestSupport.stub(2);
        kms = TestSupport.stub(4);
        TestSupport.load(config());
    }

    /**
     * Builds the config text: TestSupport.group text for each server type, a block per type
     * listing its stub's address, and a {CUSTOM} row that routes code E999 to the KMS type. Each
     * group gets the same number its stub was made with.
     */
    private String config() {
        return TestSupport.group("CSSP", 2, 0) + TestSupport.group("KMS", 4, 0)
                + "{CSSP}\n[127.0.0.1][" + cssp.getPort() + "]\n"
                + "{KMS}\n[127.0.0.1][" + kms.getPort() + "]\n"
                + "{CUSTOM}\n[E999][KMS]\n";
    }

    @After
    public void stop() throws Exception {
        cssp.close();
        kms.close();
    }

    /**
     * Binds an ephemeral port, reads it and closes the socket on return, so nothing in this test
     * listens on the port afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void fillsTheHeadAndReadsTheReply() {
        // No head fields are given, so each field asserted below is filled by the executor or the
        // group config: E160 reaches the CSSP group, which supplies sysID and appID, and userInfo
        // is generated with 36 characters.
        ServiceResponse response = ServiceExecutor.service("E160").addBody("data", "plain").execute();
        ServiceHead head = response.failedAsException().getHead();
        assertEquals("E160", head.getAsString("serviceCode"));
        assertEquals(36, head.getAsString("userInfo").length());
        assertTrue(head.getAsString("transTime").matches("\\d{14}"));
        assertEquals("1", head.getAsString("transFlag"));
        assertEquals("sys-CSSP", head.getAsString("sysID"));
        assertEquals("app-CSSP", head.getAsString("appID"));
        assertEquals(UnionStr.getClientIpAddr(), head.getAsString("clientIPAddr"));
        // The one-argument thenApply hands the reply body to the function and returns the
        // function's result.
        assertEquals("plain", response.thenApply((ServiceBody body) -> body.getAsString("data")));

        // Head fields given here take precedence over the defaults: sysID and userInfo come back
        // as set, while appID still comes from the group.
        ServiceResponse given = ServiceExecutor.service("E160").addHead("sysID", "mine").addHead("userInfo", "me")
                .setMessageResolver(new V002Resolver()).execute();
        // The stub records the version of the last message it received, so this shows the
        // V002Resolver was used.
        assertEquals("V002", cssp.getLastVersion());
        assertEquals("mine|me|app-CSSP", given.thenApply((ServiceHead h, ServiceBody b) ->
                h.getAsString("sysID") + "|" + h.getAsString("userInfo") + "|" + h.getAsString("appID")));
    }

    @Test
    public void customBlockSendsACodeToTheServerTypeItNames() {
        // The {CUSTOM} row sends E999 to the KMS type, so the KMS stub gains the one connection
        // and the CSSP stub gets none.
        ServiceResponse response = ServiceExecutor.service("E999").execute().failedAsException();
        assertEquals("sys-KMS", response.getHead().getAsString("sysID"));
        assertEquals(1, kms.getConnections());
        assertEquals(0, cssp.getConnections());

        // The same config with CRLF line ends must route E999 the same way, bringing the KMS count
        // from 1 to 2.
        TestSupport.load(config().replace("\n", "\r\n"));
        ServiceExecutor.service("E999").execute().failedAsException();
        assertEquals(2, kms.getConnections());
    }

    @Test
    public void explicitLoadBalancersOfServiceServers() throws Exception {
        // Servers built directly take no sysID or appID from the config groups; their values s1
        // and s2 come back in the reply head, so the regex only checks that one of the two
        // answered.
        Server first = ServiceServer.build("127.0.0.1", cssp.getPort()).setSysID("s1").setAppID("a1").build();
        Server second = ServiceServer.build("127.0.0.1", kms.getPort()).setSysID("s2").setAppID("a2")
                .socketBuilder(SocketBuilder.builder().messageSizeResolver(new FourBytesMessagesSizeResolver()))
                .build();
        // Round robin over the two servers: either stub may take a given call, so only the total
        // of 2 connections is asserted.
        LoadBalance roundRobin = new LoadBalance(new RoundRobinPicker()).addServers(Arrays.asList(first, second));
        for (int i = 0; i < 2; i++) {
            ServiceResponse response = ServiceExecutor.service("E160").setLoadBalance(roundRobin).execute().failedAsException();
            assertTrue(response.getHead().getAsString("sysID").matches("s[12]"));
        }
        assertEquals(2, cssp.getConnections() + kms.getConnections());

        // A second balancer over the same Server objects, picking the most idle one.
        LoadBalance mostIdle = new LoadBalance(new MostIdlePicker()).addServers(Arrays.asList(first, second));
        ServiceResponse response = ServiceExecutor.service("E160").setLoadBalance(mostIdle).execute().failedAsException();
        assertTrue(response.getHead().getAsString("sysID").matches("s[12]"));

        // assignServer selects the second server by id even through the round-robin balancer: the
        // CSSP count stays put and KMS gains exactly one connection.
        int csspBefore = cssp.getConnections(), kmsBefore = kms.getConnections();
        ServiceExecutor.service("E160").setLoadBalance(roundRobin).assignServer(second.getId()).execute().failedAsException();
        assertEquals(csspBefore, cssp.getConnections());
        assertEquals(kmsBefore + 1, kms.getConnections());
    }

    @Test
    public void anUnreachableServerGivesAFailureReply() throws Exception {
        // The connect to the freed port fails, yet execute still returns a response instead of
        // throwing.
        Server gone = ServiceServer.build("127.0.0.1", freePort()).setSysID("s").setAppID("a").build();
        ServiceResponse response = ServiceExecutor.service("E160")
                .setLoadBalance(new LoadBalance(new RoundRobinPicker()).addServer(gone)).execute();
        AtomicReference<String> failure = new AtomicReference<>();
        // failed passes the reply's code and remark to the callback; the expected text is the
        // FAIL_COMMUNICATE code followed by one space.
        response.failed((code, remark) -> failure.set(code + " " + remark));
        assertTrue(failure.get(), failure.get().startsWith(UnionError.FAIL_COMMUNICATE.getCode() + " "));
        try {
            // The service code passed here becomes the prefix of the exception message, as the
            // catch block checks.
            response.failedAsException("E160");
            fail("a failure reply must throw");
        } catch (ApiCallingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("E160 => API :: " + UnionError.FAIL_COMMUNICATE.getCode()));
        }
        // getAsString with a null default makes a missing data field yield null, which is what
        // this failed reply is expected to give.
        assertNull(response.thenApply((ServiceBody body) -> body.getAsString("data", (String) null)));
    }

    @Test
    public void configErrorsFailWithTheirMessages() {
        // Each row pairs a bad config text with a fragment that the IllegalArgumentException
        // message from load must contain.
        String[][] cases = {
                {"[CSSP][sys][app][2000][2][30][0]\n{CSSP}\n[127.0.0.1][9]\n", "illegal server group config"},
                {"[CSSP][sys][app][2000][2][30][5][10]\n{CSSP}\n[127.0.0.1][9]\n", "must be one of 0/1/2/3"},
                {TestSupport.group("CSSP", 2, 0) + "{CSSP}\n[127.0.0.1][9][master][up]\n[127.0.0.1][8]\n", "must have 4 configurations"},
        };
        for (String[] c : cases) {
            // a second try with the same text fails the same way
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    TestSupport.load(c[0]);
                    fail("loaded " + c[0]);
                } catch (IllegalArgumentException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
                }
            }
        }
        // A valid config still loads after the failures, but it has no KMS block.
        TestSupport.load(TestSupport.group("CSSP", 2, 0) + "{CSSP}\n[127.0.0.1][" + cssp.getPort() + "]\n");
        // execute() reports the missing KMS servers for K101 in the reply head's responseRemark
        // instead of throwing.
        String remark = ServiceExecutor.service("K101").execute().getHead().getAsString("responseRemark");
        assertTrue(remark, remark.contains("There is no KMS servers in API config for service code K101"));
    }
}
