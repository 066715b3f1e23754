// Stand-in for the Android keystore's "AndroidKeyStore" security provider, a device part that
// Robolectric does not have. It keeps, in memory, the RSA key pairs its KeyPairGenerator makes from a
// KeyPairGeneratorSpec, each with a self-signed X.509 certificate, and hands them back by alias.
// install() must run before the first KeyStore.getInstance("AndroidKeyStore").
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AndroidKeyStoreStandIn extends Provider {

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new LinkedHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", KeyStoreImpl.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
    }

    /**
     * Registers this provider when there is no "AndroidKeyStore" provider, or replaces an earlier
     * copy of this one (from another Robolectric sandbox); a real keystore is left alone.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider("AndroidKeyStore");
        if (existing == null || existing.getClass().getName().equals(AndroidKeyStoreStandIn.class.getName())) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.PrivateKeyEntry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            synchronized (ENTRIES) {
                return ENTRIES.get(alias);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = engineGetEntry(alias, null);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = engineGetEntry(alias, null);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = engineGetEntry(alias, null);
            return entry == null ? null : entry.getCertificateChain();
        }

        /**
         * The certificate's start date stands in for the creation date that the Android keystore
         * records for the entry.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : ((X509Certificate) certificate).getNotBefore();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetEntry(alias, null) != null;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Always null, where the Android keystore looks the certificate up among its entries.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Entries only come from RsaKeyPairGenerator here; the Android keystore also accepts
         * imported keys.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {

        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyPairGeneratorSpec");
        }

        /**
         * Only KeyPairGeneratorSpec is taken, where the Android keystore also accepts
         * KeyGenParameterSpec.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyPairGeneratorSpec");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        /**
         * The private key is an ordinary, exportable RSA key, where Android keystore keys give no
         * encoded form.
         */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = selfSign(pair);
                synchronized (ENTRIES) {
                    ENTRIES.put(spec.getKeystoreAlias(),
                            new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
                }
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A minimal X.509 v3 certificate: subject as issuer, the spec's serial and dates, SHA256withRSA. */
        private Certificate selfSign(KeyPair pair) throws GeneralSecurityException {
            byte[] algorithm = der(0x30, concat(der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                    (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}), new byte[] {0x05, 0x00}));
            byte[] name = spec.getSubjectDN().getEncoded();
            byte[] tbs = der(0x30, concat(
                    new byte[] {(byte) 0xa0, 0x03, 0x02, 0x01, 0x02},
                    der(0x02, spec.getSerialNumber().toByteArray()),
                    algorithm,
                    name,
                    der(0x30, concat(time(spec.getStartDate()), time(spec.getEndDate()))),
                    name,
                    pair.getPublic().getEncoded()));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pair.getPrivate());
            signature.update(tbs);
            byte[] signed = der(0x03, concat(new byte[] {0x00}, signature.sign()));
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der(0x30, concat(tbs, algorithm, signed))));
        }

        /** UTCTime before 2050, GeneralizedTime from then on, as X.509 requires. */
        private static byte[] time(Date date) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            boolean utc = calendar.get(Calendar.YEAR) < 2050;
            SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return der(utc ? 0x17 : 0x18, format.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }

        private static byte[] der(int tag, byte[] content) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            int length = content.length;
            if (length < 0x80) {
                out.write(length);
            } else if (length < 0x100) {
                out.write(0x81);
                out.write(length);
            } else {
                out.write(0x82);
                out.write(length >> 8);
                out.write(length);
            }
            out.write(content, 0, length);
            return out.toByteArray();
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                out.write(part, 0, part.length);
            }
            return out.toByteArray();
        }
    }
}
