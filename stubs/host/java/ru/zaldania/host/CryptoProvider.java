package ru.zaldania.host;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Stand-in for the legacy security provider named "Crypto" that old Android devices had and that
 * Robolectric's SDK 35 and the JVM lack. spring-android-auth's AndroidEncryptors asks it for a
 * SHA1PRNG SecureRandom; this one hands on to the JDK's SHA1PRNG. The test host registers it in
 * src/test/resources/crypto.security, named in surefire's argLine.
 */
public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG handed on to the JDK");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static final class Sha1Prng extends SecureRandomSpi {
        private final SecureRandom random;

        public Sha1Prng() throws NoSuchAlgorithmException {
            random = SecureRandom.getInstance("SHA1PRNG");
        }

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
