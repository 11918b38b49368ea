/*
 * STAND-IN for the GM TLS (JSSE) provider, which can't be had here. It serves only what
 * UnionGMAuth asks for: SSLContext "GMSSL", TrustManagerFactory and KeyManagerFactory "X.509",
 * each handing on to the JDK's own TLS, so a GMSSL connection runs as ordinary TLS (with EC keys).
 * The real provider replaces this class on the classpath; the library's jar does not contain it.
 */
package cn.keyou.security.tls.jsse.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class UnionJsseProvider extends Provider {

    public UnionJsseProvider() {
        super("UnionJsseStandIn", 1.0, "Stand-in GM TLS provider: GMSSL runs as the JDK's TLS");
        put("SSLContext.GMSSL", GmSslContext.class.getName());
        put("TrustManagerFactory.X.509", GmTrustManagerFactory.class.getName());
        put("KeyManagerFactory.X.509", GmKeyManagerFactory.class.getName());
    }

    public static final class GmSslContext extends SSLContextSpi {

        private final SSLContext tls;

        public GmSslContext() throws NoSuchAlgorithmException {
            // Unlike a real GMSSL context, which negotiates the GM cipher suites, this stub wraps
            // the JDK's "TLS" context, so only the JDK's standard TLS suites are ever negotiated.
            tls = SSLContext.getInstance("TLS");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            tls.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return tls.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return tls.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return tls.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return tls.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return tls.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return tls.getClientSessionContext();
        }
    }

    public static final class GmTrustManagerFactory extends TrustManagerFactorySpi {

        private final TrustManagerFactory pkix;

        public GmTrustManagerFactory() throws NoSuchAlgorithmException {
            pkix = TrustManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            pkix.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            pkix.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return pkix.getTrustManagers();
        }
    }

    public static final class GmKeyManagerFactory extends KeyManagerFactorySpi {

        private final KeyManagerFactory sunX509;

        public GmKeyManagerFactory() throws NoSuchAlgorithmException {
            sunX509 = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            sunX509.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            sunX509.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return sunX509.getKeyManagers();
        }
    }
}
