/*
 * Keeps one RSA key pair in the Android Keystore under the alias "Secure_Key_Alias", creates it on
 * demand, and uses it to publish the device public key, decrypt RSA-encrypted strings and derive a
 * database key from the key's certificate. AES-GCM decryption uses keys supplied by the caller,
 * not the keystore. The keystore object is only obtained in the constructor, and most methods call
 * load(null) before reading it. On Android P and later, entries are read with getKey or
 * getCertificate; on earlier versions they are read through a PrivateKeyEntry. Public methods log
 * their failures and return null, false or nothing, except getPublicKeyBase64, which throws.
 */
package net.synoto.android.crypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import timber.log.Timber;
import net.synoto.android.BaseActivity;
import net.synoto.android.intents.Callback;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.storage.AppData;

public class KeyManager {

    private Context context;
    /**
     * Null if getInstance failed in the constructor; getRealmKey replaces it with a fresh instance
     * on every call.
     */
    private KeyStore keyStore;

    public KeyManager(Context ctx)
    {
        context = ctx;

        try {
            // The instance cannot be used until load(null) has run, which is why the methods below
            // load it before each lookup.
            keyStore = KeyStore.getInstance("AndroidKeyStore");

        } catch (Exception e) {
            Timber.e("Failed to get Keystore");
        }
    }

    /** Sends this device's public key to the server, then fetches the vouchers once it is registered */
    public static void registerPublicKey(final KeyManager keyManager, Context context) {
        // Control runs as a chain: postRequest sends the key, onRegistered then starts
        // fetchVouchers from the last update time, and that callback ends a pending sync.
        final NavigationEngine navigationEngine = new NavigationEngine(context);
        Callback onRegistered = new Callback() {
            @Override
            public void onComplete() {
                Callback onVouchersFetched = new Callback() {
                    @Override
                    public void onComplete() {
                        // The loading state is cleared only when a sync was pending, and only on
                        // the first activity in the stack, which must be a BaseActivity for the
                        // cast to succeed.
                        if (AppData.isSyncPending()) {
                            AppData.setSyncPending(false);
                            ((BaseActivity) AppData.getActivityStack().getFirst()).setLoading(false, "");
                        }
                    }
                };
                navigationEngine.fetchVouchers(AppData.getLastUpdate(), onVouchersFetched, true);
            }
        };

        try {
            // Loading is needed here because on Android P and later getPublicKeyBase64 reads the
            // certificate without loading the keystore itself.
            keyManager.keyStore.load(null);
            navigationEngine.postRequest("part://Synoto.ClientSupport.SetPublicKey", onRegistered, new HashMap<String, String>() {
                {
                    // The map initializer runs before postRequest is called, so if reading the key
                    // throws, the catch below logs it and no request is sent.
                    put("publicKey", keyManager.getPublicKeyBase64());
                    put("IsXml", "false");
                }
            }, keyManager);
        } catch (Exception e) {
            Timber.e("Error registering Public Key on server");
        }
    }

    /**
     * Returns null both when the alias is missing and when the entry holds no private key; callers
     * on older Android cast and dereference the result, so either case reaches their catch blocks
     * as an exception.
     */
    private KeyStore.Entry getKeyEntry(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {

        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry (alias, null);
        if (entry == null) {
            Timber.w("No key found under alias: %s", alias);
            return null;
        }
        boolean isInstancePrivateKeyEntry = entry instanceof KeyStore.PrivateKeyEntry;
        if (!isInstancePrivateKeyEntry) {
            Timber.w("Not an instance of a PrivateKeyEntry");
            return null;
        }
        return entry;
    }

    private PrivateKey getPrivateKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {

        keyStore.load(null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

            return (PrivateKey) keyStore.getKey("Secure_Key_Alias", null);

        } else {
            KeyStore.PrivateKeyEntry myKeyEntry = (KeyStore.PrivateKeyEntry)getKeyEntry("Secure_Key_Alias");
            return myKeyEntry.getPrivateKey();
        }
    }

    private PublicKey getPublicKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {

        keyStore.load(null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

            return keyStore.getCertificate("Secure_Key_Alias").getPublicKey();

        } else {
            KeyStore.PrivateKeyEntry myKeyEntry = (KeyStore.PrivateKeyEntry)getKeyEntry("Secure_Key_Alias");
            return myKeyEntry.getCertificate().getPublicKey();
        }
    }

    public void initKeyStore(){
        try {
            keyStore.load(null);
        }
        catch (Exception e)
        {
            Timber.e("Failed to InitialiseKeyStore");
        }
    }

    /**
     * Returns false for a missing alias and also for any keystore error, so getRealmKey attempts
     * generation in both cases.
     */
    public boolean hasKey(){
        try {
            keyStore.load(null);
            return keyStore.containsAlias("Secure_Key_Alias");
        }
        catch (Exception e)
        {
            Timber.e("Failed to check key exists");
            return false;
        }
    }

    public String decryptRsa(String cipherText){
        try {
            // Expects Base64 input encrypted to this device's public key with PKCS#1 v1.5 padding;
            // the plaintext bytes become a String in the platform default charset.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] decryptedText = cipher.doFinal(data);
            return new String(decryptedText);
        }
        catch (Exception e)
        {
            Timber.e("Failed to decrypt data: %s", e.getLocalizedMessage());
            return null;
        }
    }

    public String decryptAes(String key, String stringIv, String ciphertext,  String authData){
        try {
            // Convert key
            byte[] aesKey = Base64.decode(key, Base64.DEFAULT);
            // The decoded key must be 16, 24 or 32 bytes long for AES; any other length makes init
            // throw, and the method returns null.
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, 0, aesKey.length, "AES");

            // Decrypt cipher data
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits; as usual for javax.crypto GCM, the ciphertext passed to doFinal
            // must end with that 16-byte tag.
            final GCMParameterSpec iv = new GCMParameterSpec(128, Base64.decode(stringIv, Base64.DEFAULT));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // The associated data must be the same bytes used at encryption, taken here in the
            // platform default charset. A mismatch or altered ciphertext fails the tag check in
            // doFinal, and a null authData throws; both end in null.
            cipher.updateAAD(authData.getBytes());
            byte[] decryptedText = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));

            // decode the result as UTF-8 text
            return new String(decryptedText, Charset.forName("UTF-8"));
        }
        catch (Exception e)
        {
            Timber.e("Failed to decrypt string with AES Secret Key: %s", e.getLocalizedMessage());
            return null;
        }
    }

    public void generateKey(){
        try {
            KeyPairGenerator keyPairGenerator = null;
            keyStore.load(null);

            // Check if KeyPair is generated, if not generated one and insert into keystore
            if (!keyStore.containsAlias("Secure_Key_Alias")) {
                // Generate a key pair for encryption
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec.Builder instance = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("Secure_Key_Alias")
                        .setSubject(new X500Principal("CN=Secure_Key_Alias"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime());

                KeyPairGeneratorSpec spec = instance.build();

                // generateKeyPair stores the new pair and its certificate in the keystore under
                // the alias, so the returned pair is not kept.
                keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
            }

        } catch (Exception e) {
            Timber.e("Key generation error %s", e.getLocalizedMessage());
        }
    }

    public String getPublicKeyBase64() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {

        PublicKey pk;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

            pk = keyStore.getCertificate("Secure_Key_Alias").getPublicKey();
        }
        else {
            pk = getPublicKey();
        }

        byte[] pk_bytes =  pk.getEncoded();
        // Base64.DEFAULT breaks the output into 76-character lines and adds a trailing newline, so
        // the string sent to the server contains line breaks.
        pk_bytes = Base64.encode(pk_bytes, Base64.DEFAULT);

        return new String(pk_bytes);
    }

    /** Get the unique Realm encryption key from the keystore */
    public byte[] getRealmKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!hasKey()) {
                generateKey();
            }

            byte[] certBytes = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

               if (keyStore.getCertificate("Secure_Key_Alias") == null) {
                   certBytes = null;
               } else {
                   Certificate cert = keyStore.getCertificate("Secure_Key_Alias");
                   certBytes = cert.getEncoded();
               }
            } else {
                KeyStore.PrivateKeyEntry myKeyEntry = (KeyStore.PrivateKeyEntry)getKeyEntry("Secure_Key_Alias");
                Certificate cert = myKeyEntry.getCertificate();
                certBytes = cert.getEncoded();
            }

            // The result is capped at 64 bytes. A certificate encoding of, say, 700 bytes yields
            // bytes 0 to 63, while an encoding of 64 bytes or fewer is returned whole.
            if(certBytes.length > 63) {
                certBytes = Arrays.copyOfRange(certBytes, 0, 64);
            }
            return certBytes;
        }
        catch(Exception e)
        {
            Timber.e("Error getting Realm Encryption Key - " + e.getLocalizedMessage());
            return null;
        }
    }

    public void renewKey(){
        try {

            // The entry is deleted before generateKey runs, since generateKey does nothing while
            // the alias exists; after that, getRealmKey reads the new certificate.
            keyStore.load(null);

            // Delete any previous Key
            keyStore.deleteEntry("Secure_Key_Alias");

            // Generate new key
            generateKey();

        } catch (Exception e) {
            Timber.e("Key renew error %s", e.getLocalizedMessage());
        }
    }

    /** Loads the key store, as initKeyStore. */
    public void initialise() {
        initKeyStore();
    }
}
