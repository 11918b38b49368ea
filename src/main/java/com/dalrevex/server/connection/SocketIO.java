/*
 * Wraps one client Socket made by the builder's factory and carries out length-prefixed request
 * and response exchanges on it. connect must succeed before communicate, because connect fetches
 * the streams. communicate writes the encoded length and the body in one write, then gets the
 * response length from the resolver. It then reads either exactly that many bytes or, when the
 * length is not positive, until a read returns less than a full buffer. Both cases are limited by
 * the read timeout. A successful exchange updates activeTimeMillis, which LongConnectionPool
 * compares with its idle threshold.
 */
package com.dalrevex.server.connection;

import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.server.Communicator;
import com.dalrevex.utils.Clock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 客户端Socket连接通讯客户端类
 * <p>
 * 客户端通讯报文分为两部分，第一部分为报文长度，即报文消息体的长度，默认用两个字节来存放此长度信息（高字节在前，低字节在后）。而后跟随的是实际的报文消息体。
 * <table border="1">
 * <tr>
 * <td><code style="color:#FF0000">02 B1</code></td>
 * <td><code style="color:#0000FF">10 31 31 30 30 30 30 30 31 31</code></td>
 * </tr>
 * <tr>
 * <td><i style="color:#FF0000">报文长度<br/>
 * (高字节：02 低字节：B1)</i></td>
 * <td><i style="color:#0000FF">报文消息体<br/>
 * [10 31 31 30 30 30 30 30 31 31]</i></td>
 * </tr>
 * </table>
 * <p>
 * 上例子中，客户端会先读取“报文消息长度”，即0x02B1（2个字节），而后依次读取报文消息体，直至读取到0x02B1个字节，即为一个完整的报文。
 * 
 */
public final class SocketIO implements Communicator {

    private final static Logger log = LoggerFactory.getLogger(SocketIO.class);

    /**
     * Starts at construction time, so a connection that has not exchanged anything yet counts as
     * idle from the moment it was created.
     */
    private long activeTimeMillis = Clock.getMilliSeconds();

    private final SocketBuilder builder;

    private final Socket socket;

    private OutputStream outputStream;

    private InputStream inputStream;

    public SocketIO(SocketBuilder builder) throws IOException {
        this.builder = builder;
        // The socket is created unconnected, and the address is supplied only in connect.
        this.socket = builder.getSocketFactory().createSocket();
    }

    /**
     * 创建Socket链接
     */
    public int connect() throws IOException {
        try {
            log.debug("Connect to server {}:{}.", builder.getHost(), builder.getPort());
            long start = Clock.getMicroSeconds();
            InetSocketAddress address = new InetSocketAddress(builder.getHost(), builder.getPort());
            // This waits at most connectTimeoutMillis; a value of 0 means no connect timeout for a
            // java.net.Socket.
            socket.connect(address, builder.getConnectTimeoutMillis());

            // Until this runs, both streams are null, and communicate would throw a
            // NullPointerException.
            this.outputStream = socket.getOutputStream();
            this.inputStream = socket.getInputStream();
            socket.setReuseAddress(true);
            // Sets SO_TIMEOUT, so any single read blocked longer than the read timeout throws
            // SocketTimeoutException.
            socket.setSoTimeout(builder.getReadTimeoutMillis());
            // 延长链接的生命周期
            socket.setSoLinger(builder.isSoLinger(), builder.getSoLingerTimeoutSeconds());
            // 禁用nagle 算法
            socket.setTcpNoDelay(builder.isTcpNoDelay());
            log.debug("Connect time-consuming {} us.", (Clock.getMicroSeconds() - start));
            // The result is the connect time in microseconds, cast to int.
            return (int) (Clock.getMicroSeconds() - start);
        } catch (IOException e) {
            // The socket is closed before rethrowing, so isConnected is false afterwards.
            this.close();
            log.warn("Connect to server {}:{} failed: {}", builder.getHost(), builder.getPort(), e.getMessage());
            throw e;
        }

    }

    /**
     * 是否链接
     */
    public boolean isConnected() {
        // Socket.isConnected stays true after close, so the isClosed test is needed to report a
        // closed socket as not connected.
        return socket.isConnected() && !socket.isClosed();
    }

    @Override
    public byte[] communicate(byte[] request) throws IOException {

        // 写数据
        long start = System.currentTimeMillis();
        log.debug("Start to write request.");
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        // The header comes from the builder's resolver, and both parts are joined so the request
        // goes out in a single write; a 10-byte request with the default resolver sends 12 bytes,
        // starting 00 0A.
        arrayOutputStream.write(builder.getMessageSizeResolver().encodeRequestSize(request.length));
        arrayOutputStream.write(request);
        outputStream.write(arrayOutputStream.toByteArray());
        outputStream.flush();
        log.debug("Write request time-consuming {} ms", System.currentTimeMillis() - start);

        // 读取响应报文长度
        int size = builder.getMessageSizeResolver().decodeResponseSize(inputStream);

        // 读响应报文
        arrayOutputStream = new ByteArrayOutputStream();
        // A declared size of 689 with the default 65536-byte buffer gives a 689-byte buffer; a
        // size of 0 or less uses the full buffer size.
        int bufferSize = size > 0 ? Math.min(size, builder.getBufferSize()) : builder.getBufferSize();
        byte[] buffer = new byte[bufferSize];

        long readStart = System.currentTimeMillis();
        log.debug("Start to read response.");

        // 有的TSA报文头有长度，有的TSA根据报文体判断报文结束时间
        if (size > 0) {
            // readSize counts body bytes received so far; the loop ends only when it equals size
            // or the deadline check throws.
            int readSize = 0;
            while (readSize < size) {
                long peerReadStart = System.currentTimeMillis();
                // Asking for at most size minus readSize keeps the read from taking bytes past the
                // end of this response.
                int len = inputStream.read(buffer, 0, Math.min(size - readSize, bufferSize));
                // A -1 at end of stream adds nothing, and the loop then continues until the
                // deadline check throws.
                if (len != -1) {
                    log.debug("Read {} bytes data, time-consuming {} ms", len, System.currentTimeMillis()
                            - peerReadStart);
                    arrayOutputStream.write(buffer, 0, len);
                    readSize += len;
                }
                // 超时判断
                if (System.currentTimeMillis() - readStart >= builder.getReadTimeoutMillis() && size != readSize) {
                    // The deadline covers the whole body from readStart, not a single read: each
                    // read may take up to SO_TIMEOUT, but once the total reaches the read timeout
                    // with bytes still missing, the exchange fails.
                    throw new SocketTimeoutException("Read Timeout: expected receive size " + size
                            + " byte, actual size " + readSize + ".");
                }
            }
        } else {
            // Starting readSize at bufferSize forces at least one read. With a 65536-byte buffer,
            // reads of 65536 and then 1200 bytes stop the loop with 66736 bytes; a -1 also stops
            // it.
            int readSize = bufferSize;
            while (readSize == bufferSize) {
                long peerReadStart = System.currentTimeMillis();
                readSize = inputStream.read(buffer, 0, bufferSize);
                if (readSize != -1) {
                    log.debug("Read {} bytes data, time-consuming {} ms", readSize,
                            System.currentTimeMillis() - peerReadStart);
                    arrayOutputStream.write(buffer, 0, readSize);
                }
                // 超时判断
                if (System.currentTimeMillis() - readStart >= builder.getReadTimeoutMillis() && size != readSize) {
                    // Here size is 0 or less, so the check is effectively on time alone. It can
                    // throw even after the read that would have ended the loop, once the total
                    // read time has reached the timeout.
                    throw new SocketTimeoutException("Read Timeout: expected receive size " + size
                            + " byte, actual size " + readSize + ".");
                }
            }
        }

        log.debug("Read response time-consuming {} ms", System.currentTimeMillis() - readStart);
        // Updated only after a complete response; a failed exchange leaves the previous value.
        activeTimeMillis = System.currentTimeMillis();
        log.debug("Communicate time-consuming {} ms.", activeTimeMillis - start);
        return arrayOutputStream.toByteArray();
    }

    /**
     * 关闭链接
     */
    public void close() {
        if (socket != null) {
            try {
                // Errors from close are swallowed, so close can run more than once, for example in
                // connect's failure path and then in a pool's remove or communicate.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public long getActiveTimeMillis() {
        return activeTimeMillis;
    }

    public Socket getSocket() {
        return socket;
    }

}
