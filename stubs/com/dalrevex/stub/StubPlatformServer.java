/*
 * STAND-IN for the security platform server, which can't be had here; it is not part of the
 * library's jar. It reads framed requests (head length 2, 4, 8 or 0 for TSA, with the library's own
 * MessageSizeResolver), decodes them with MessageResolver.resolver and answers in the request's
 * version: the request head plus responseCode "000000" and a responseRemark, and the request body
 * echoed. It serves several requests per connection, optionally over TLS, and prints a line per
 * request.
 *
 * java -cp target/classes com.dalrevex.stub.StubPlatformServer PORT HEADLEN [KEYSTORE.p12 PASSWORD [TRUSTSTORE.p12]]
 * With a trust store, clients must show a certificate that it trusts.
 */
package com.dalrevex.stub;

import com.dalrevex.message.MessageResolver;
import com.dalrevex.message.V001Resolver;
import com.dalrevex.message.V002Resolver;
import com.dalrevex.server.connection.EightBytesMessagesSizeResolver;
import com.dalrevex.server.connection.FourBytesMessagesSizeResolver;
import com.dalrevex.server.connection.MessageSizeResolver;
import com.dalrevex.server.connection.TSAMessagesSizeResolver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubPlatformServer implements Closeable {

    private final ServerSocket serverSocket;
    private final MessageSizeResolver sizeResolver;
    private final AtomicInteger connections = new AtomicInteger();
    private volatile String lastVersion;

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4 && args.length != 5) {
            System.err.println("Usage: StubPlatformServer PORT HEADLEN [KEYSTORE.p12 PASSWORD [TRUSTSTORE.p12]]");
            System.exit(1);
        }
        SSLContext tls = args.length > 2 ? tls(args[2], args[3], args.length > 4 ? args[4] : null) : null;
        StubPlatformServer server = new StubPlatformServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), tls, args.length > 4);
        System.out.println("Stand-in platform server listening on 127.0.0.1:" + server.getPort()
                + ", head length " + args[1] + (tls == null ? "" : ", TLS"));
        Thread.currentThread().join();
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port). tls may be null for plain TCP.
     */
    public StubPlatformServer(int port, int headLen, SSLContext tls, boolean needClientAuth) throws IOException {
        sizeResolver = sizeResolver(headLen);
        if (tls == null) {
            serverSocket = new ServerSocket();
        } else {
            serverSocket = tls.getServerSocketFactory().createServerSocket();
            ((SSLServerSocket) serverSocket).setNeedClientAuth(needClientAuth);
        }
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "stub-platform-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static MessageSizeResolver sizeResolver(int headLen) {
        switch (headLen) {
            case 2:
                return MessageSizeResolver.messageSizeResolver;
            case 4:
                return new FourBytesMessagesSizeResolver();
            case 8:
                return new EightBytesMessagesSizeResolver();
            case 0:
                return new TSAMessagesSizeResolver();
            default:
                throw new IllegalArgumentException("head length must be 2, 4, 8 or 0");
        }
    }

    private static SSLContext tls(String keyStore, String password, String trustStore) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore, password), password.toCharArray());
        TrustManagerFactory trust = null;
        if (trustStore != null) {
            trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(trustStore, password));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust == null ? null : trust.getTrustManagers(), null);
        return context;
    }

    private static KeyStore load(String file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The version tag of the last request answered.
     */
    public String getLastVersion() {
        return lastVersion;
    }

    /**
     * How many connections have been accepted.
     */
    public int getConnections() {
        return connections.get();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                if (serverSocket.isClosed()) {
                    // accepted while close() was under way: a closed server serves no one
                    socket.close();
                    return;
                }
                final int connection = connections.incrementAndGet();
                Thread worker = new Thread(() -> serve(socket, connection), "stub-connection-" + connection);
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket, int connection) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] request = new byte[sizeResolver.decodeResponseSize(in)];
                in.readFully(request);
                Map<String, Map<String, byte[]>> message = MessageResolver.resolver(request);
                Map<String, byte[]> head = message.get("head");
                head.put("responseCode", "000000".getBytes());
                head.put("responseRemark", "success".getBytes());
                String version = new String(request, 0, 4);
                lastVersion = version;
                MessageResolver resolver = "V002".equals(version) ? new V002Resolver() : new V001Resolver();
                byte[] response = resolver.encode(message);
                out.write(sizeResolver.encodeRequestSize(response.length));
                out.write(response);
                out.flush();
                byte[] code = head.get("serviceCode");
                System.out.println("port " + getPort() + " connection " + connection + ": " + version + " "
                        + (code == null ? "?" : new String(code)) + " -> 000000");
            }
        } catch (Exception e) {
            // the client closed the connection, or sent what can't be read
        }
    }
}
