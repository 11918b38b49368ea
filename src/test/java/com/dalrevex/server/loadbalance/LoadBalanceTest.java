/*
 * Exercises server selection and framing end to end. Each case starts StubPlatformServer instances
 * on loopback ports, loads a configuration that names them through TestSupport, sends E160
 * requests with ServiceExecutor, and judges routing by the connection count each stub reports.
 * Every stub started here goes into stubs, and stop closes them all after each test, including any
 * a test already closed. row builds a server line of ip, port, type and status. send returns
 * responseCode and responseRemark joined by a space, so a failure is read as text.
 */
package com.dalrevex.server.loadbalance;

import com.dalrevex.TestSupport;
import com.dalrevex.config.LoadBalanceHolder;
import com.dalrevex.message.MessageResolver;
import com.dalrevex.message.V001Resolver;
import com.dalrevex.server.Server;
import com.dalrevex.server.connection.EightBytesMessagesSizeResolver;
import com.dalrevex.server.connection.FourBytesMessagesSizeResolver;
import com.dalrevex.server.connection.MessageSizeResolver;
import com.dalrevex.server.connection.TSAMessagesSizeResolver;
import com.dalrevex.service.ServiceExecutor;
import com.dalrevex.service.ServiceResponse;
import com.dalrevex.stub.StubPlatformServer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Load balancers as LoadBalanceHolder builds them from a configuration.
 */
public class LoadBalanceTest {

    private final List<StubPlatformServer> stubs = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (StubPlatformServer stub : stubs) {
            stub.close();
        }
    }

    private StubPlatformServer stub(int headLen) throws Exception {
        StubPlatformServer stub = TestSupport.stub(headLen);
        stubs.add(stub);
        return stub;
    }

    private static String row(StubPlatformServer stub, String type, String status) {
        return "[127.0.0.1][" + stub.getPort() + "][" + type + "][" + status + "]\n";
    }

    /**
     * A failed exchange still comes back as a response, and the tests find the reason in
     * responseRemark.
     */
    private static String send() {
        ServiceResponse response = ServiceExecutor.service("E160").addBody("data", "x").execute();
        return response.getHead().getAsString("responseCode") + " " + response.getHead().getAsString("responseRemark");
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is released when the socket closes so
        // that nothing is listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void shortAndLongConnectionsFrameEveryHeadLength() throws Exception {
        // Head length 0 is tried alongside 2, 4 and 8, and each pair of settings gets a fresh stub
        // and configuration.
        for (int headLen : new int[]{2, 4, 8, 0}) {
            for (int connType : new int[]{0, 1}) {
                StubPlatformServer stub = stub(headLen);
                TestSupport.load(TestSupport.group("CSSP", headLen, connType) + "{CSSP}\n[127.0.0.1][" + stub.getPort() + "]\n");
                String where = "head length " + headLen + ", connect type " + connType;
                assertEquals(where, "000000 success", send());
                assertEquals(where, "000000 success", send());
                // Connect type 1 reuses one connection for both requests, while type 0 opens one
                // per request, hence 2.
                assertEquals(where, connType == 1 ? 1 : 2, stub.getConnections());
            }
        }
    }

    @Test
    public void aLengthHeaderThatArrivesAByteAtATimeIsReadWhole() throws Exception {
        // The first resolver is the default held in a static field, and the others are created
        // here; each must read back the 300 it encoded.
        MessageSizeResolver[] resolvers = {MessageSizeResolver.messageSizeResolver, new FourBytesMessagesSizeResolver(),
                new EightBytesMessagesSizeResolver(), new TSAMessagesSizeResolver()};
        for (MessageSizeResolver resolver : resolvers) {
            // Returning at most one byte per bulk read mimics a socket that delivers the header in
            // pieces, so the resolver must keep reading until the whole header is in.
            InputStream oneByteAtATime = new ByteArrayInputStream(resolver.encodeRequestSize(300)) {
                @Override
                public synchronized int read(byte[] bytes, int offset, int length) {
                    return super.read(bytes, offset, Math.min(length, 1));
                }
            };
            assertEquals(resolver.getClass().getSimpleName(), 300, resolver.decodeResponseSize(oneByteAtATime));
        }
    }

    @Test
    public void mastersRotateAndABackupServesOnlyWhenNoMasterCan() throws Exception {
        StubPlatformServer master1 = stub(2), master2 = stub(2), backup = stub(2);
        // Rows list master1, backup, master2. The two requests go one to each master, so masters
        // take turns and the backup is skipped while a master answers.
        TestSupport.load(TestSupport.group("CSSP", 2, 0) + "{CSSP}\n"
                + row(master1, "master", "up") + row(backup, "backup", "up") + row(master2, "master", "up"));
        assertEquals("000000 success", send());
        assertEquals("000000 success", send());
        assertEquals(1, master1.getConnections());
        assertEquals(1, master2.getConnections());
        assertEquals(0, backup.getConnections());

        master1.close();
        master2.close();
        // With both masters stopped, the next request falls through to the backup.
        assertEquals("000000 success", send());
        assertEquals(1, backup.getConnections());

        // A new stub on master1's old port plays the master coming back, and the next request goes
        // to it rather than to the backup.
        StubPlatformServer back = new StubPlatformServer(master1.getPort(), 2, null, false);
        stubs.add(back);
        assertEquals("000000 success", send());
        assertEquals(1, back.getConnections());
        assertEquals(1, backup.getConnections());
    }

    @Test
    public void serversConfiguredOrMarkedDownGetNoRequests() throws Exception {
        StubPlatformServer master1 = stub(2), master2 = stub(2), down = stub(2);
        TestSupport.load(TestSupport.group("CSSP", 2, 0) + "{CSSP}\n"
                + row(master1, "master", "up") + row(down, "master", "down") + row(master2, "master", "up"));
        // The balancer serving E160 is the one built for the CSSP group. markServerDown takes
        // master1 out at run time, while the configured status down already excludes the other
        // server.
        LoadBalance loadBalance = LoadBalanceHolder.getInstance().chooseLoadBalanceByServiceCode("E160");
        for (Server server : loadBalance.getAllServers()) {
            if (server.getPort() == master1.getPort()) {
                loadBalance.markServerDown(server);
            }
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("000000 success", send());
        }
        assertEquals(0, master1.getConnections());
        assertEquals(0, down.getConnections());
        // All three requests land on master2, the only server that is neither marked down nor
        // configured down.
        assertEquals(3, master2.getConnections());

        // The balancer is fetched again after the reload. With its only server marked down, send
        // fails with this remark and makes no connection.
        TestSupport.load(TestSupport.group("CSSP", 2, 0) + "{CSSP}\n[127.0.0.1][" + master1.getPort() + "]\n");
        loadBalance = LoadBalanceHolder.getInstance().chooseLoadBalanceByServiceCode("E160");
        loadBalance.markServerDown(loadBalance.getAllServers().get(0));
        assertTrue(send().contains("Have no server to pick."));
        assertEquals(0, master1.getConnections());
    }

    @Test
    public void firstPickerLeavesAnUnreachableServerForTheNextInOrder() throws Exception {
        StubPlatformServer live = stub(2);
        // A balancer built by hand with initLoadBalance(false), outside any configuration.
        LoadBalance loadBalance = LoadBalanceHolder.initLoadBalance(false);
        List<Server> servers = new ArrayList<>();
        // The order is a closed port, live, then another stub; the third server is stubs.get(1)
        // because live was added first.
        for (int port : new int[]{freePort(), live.getPort(), stub(2).getPort()}) {
            servers.add(LoadBalanceHolder.initServer("127.0.0.1", port, "CSSP", "master", 30,
                    LoadBalanceHolder.initSocketBuilder(1000, false, false),
                    LoadBalanceHolder.initConnectionPoolBuilder(false, 10)));
        }
        loadBalance.addServers(servers);
        // An empty head and body still encode as a valid V001 request, and the stub replies with
        // responseCode 000000.
        byte[] request = new V001Resolver().encode(new HashMap<String, Map<String, byte[]>>());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals("000000".getBytes(), MessageResolver.resolver(loadBalance.communicate(request)).get("head").get("responseCode"));
        }
        // Both requests skip the closed port and go to live, the first reachable server in list
        // order, and none reach the third.
        assertEquals(2, live.getConnections());
        assertEquals(0, stubs.get(1).getConnections());
    }

    @Test
    public void everyServerStoppedGivesAFailureListingEachAttempt() throws Exception {
        StubPlatformServer master = stub(2), backup = stub(2);
        TestSupport.load(TestSupport.group("CSSP", 2, 0) + "{CSSP}\n" + row(master, "master", "up") + row(backup, "backup", "up"));
        master.close();
        backup.close();
        long start = System.currentTimeMillis();
        String reply = send();
        // The remark numbers two attempts and names each stopped server's port, so the failure
        // reports both the master and the backup.
        assertTrue(reply, reply.contains("Communicate failed: 1 --> ") && reply.contains("; 2 --> "));
        assertTrue(reply, reply.contains(":" + master.getPort()) && reply.contains(":" + backup.getPort()));
        // Connections refused on loopback fail at once, so both attempts must finish within five
        // seconds.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
