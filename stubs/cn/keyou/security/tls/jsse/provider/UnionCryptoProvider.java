/*
 * STAND-IN for the GM crypto provider, which can't be had here. It serves only what UnionGMAuth
 * asks for, the SecureRandom "URNG", and hands it on to the JDK's default SecureRandom. The real
 * provider replaces this class on the classpath; the library's jar does not contain it.
 */
package cn.keyou.security.tls.jsse.provider;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class UnionCryptoProvider extends Provider {

    public UnionCryptoProvider() {
        super("UnionCryptoStandIn", 1.0, "Stand-in GM crypto provider: URNG from the JDK's SecureRandom");
        put("SecureRandom.URNG", Urng.class.getName());
    }

    public static final class Urng extends SecureRandomSpi {

        private final SecureRandom random = new SecureRandom();

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
