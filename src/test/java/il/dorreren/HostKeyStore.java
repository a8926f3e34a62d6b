package il.dorreren;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's Android Keystore, which Robolectric leaves out: the "AndroidKeyStore" key store
 * and AES key generator, keeping the process's secret keys in memory.
 */
public final class HostKeyStore extends Provider {
    /**
     * Alias to key, shared by Store and Generator and kept across provide calls, so keys outlive a
     * simulated process restart until wipe runs.
     */
    private static final Map<String, Key> KEYS = new HashMap<>();

    /**
     * The provider name must be "AndroidKeyStore" so lookups by that name resolve here; each
     * service is created by class name.
     */
    private HostKeyStore() {
        super("AndroidKeyStore", "1.0", "The device's key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
    }

    /** A new device's key store: no keys yet. */
    static void wipe() {
        // Removes every key, so the next lookup of any alias finds none.
        KEYS.clear();
    }

    /**
     * Gives a new process the key store. The provider is the JVM's, but its classes are those of
     * one Robolectric sandbox: it is added again from this one.
     */
    static void provide() {
        // Security.addProvider returns -1 and adds nothing when a provider of that name is already
        // installed, so the old one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private final SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { }
        /**
         * Only this overload records an alias, taken from the KeyGenParameterSpec; any other spec
         * type fails the cast with ClassCastException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override protected void engineInit(int size, SecureRandom random) { }

        @Override protected SecretKey engineGenerateKey() {
            // 32 random bytes make a 256-bit AES key.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Stores the key under the alias from init, replacing any key already held there.
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        /**
         * Loading and storing do nothing, so keys live only in KEYS.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * No certificates are ever held, so every certificate query answers null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * Only Key objects can be stored; raw key bytes and certificate entries throw.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }
}
