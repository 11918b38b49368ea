package com.dalrevex;

import com.dalrevex.config.Loader;
import com.dalrevex.stub.StubPlatformServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLContext;

/**
 * Starts stand-in platform servers on loopback ports and loads configurations from text.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubPlatformServer stub(int headLen) throws Exception {
        return new StubPlatformServer(0, headLen, null, false);
    }

    public static StubPlatformServer stub(int headLen, SSLContext tls) throws Exception {
        return new StubPlatformServer(0, headLen, tls, true);
    }

    /** A group row; connect type and head length vary, the rest is fixed. */
    public static String group(String type, int headLen, int connType) {
        return "[" + type + "][sys-" + type + "][app-" + type + "][2000][" + headLen + "][30][" + connType + "][10]\n";
    }

    /** Loads the configuration text the way a caller does, through Base64. */
    public static Loader load(String config) {
        return Loader.getInstance(Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)), null);
    }

    /**
     * The TLS socket factories are built once per JVM; a test that changes the TLS settings
     * starts from a fresh one.
     */
    public static void forgetSocketFactory(Class<?> auth) throws Exception {
        Field field = auth.getDeclaredField("sslSocketFactory");
        field.setAccessible(true);
        field.set(null, null);
    }
}
