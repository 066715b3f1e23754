/*
 * Signs and verifies byte arrays with SHA1withRSA, using keys given as PEM-style text: the private
 * key is read as PKCS#8 and the public key as X.509 SubjectPublicKeyInfo. Each parser strips the
 * marker lines and whitespace, Base64-decodes the rest and builds the key with an RSA KeyFactory.
 * sign and verify catch every failure and return null or false, so a malformed key cannot be told
 * apart from a bad signature.
 */
package net.synoto.android.crypto;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import timber.log.Timber;

public class Signer {


    private static PrivateKey parsePrivateKey(String keyStr) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        BufferedReader br = new BufferedReader(new StringReader(keyStr));
        // The first line is read and dropped as the header, so the key body must start on the
        // second line; the footer is skipped because it contains "KEY-----".
        String line = br.readLine();
        StringBuilder builder = new StringBuilder();

        while (line != null) {
            line = br.readLine();
            while (line != null) {
                if (!line.contains("KEY-----"))
                builder.append(line);
                line = br.readLine();
            }
        }

        byte[] decoded = Base64.decode(builder.toString().replaceAll("\\s+", ""), Base64.DEFAULT);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decoded);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePrivate(keySpec);
    }

    private static PublicKey parsePublicKey(String keyStr) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        BufferedReader br = new BufferedReader(new StringReader(keyStr));
        String line = br.readLine();
        StringBuilder builder = new StringBuilder();

        // A key given on one line with both markers is kept whole, and its PUBLIC KEY markers are
        // removed below; any other key is parsed as the private key is. A null or empty keyStr
        // throws here, and verify then returns false.
        if (line.contains("-----BEGIN ") && line.contains("-----END "))
            builder.append(line);
        else {
            while (line != null) {
                line = br.readLine();
                while (line != null) {
                    if (!line.contains("KEY-----"))
                        builder.append(line);
                    line = br.readLine();
                }
            }
        }

        byte[] decoded = Base64.decode(builder.toString()
                .replaceAll("-----BEGIN PUBLIC KEY-----","")
                .replaceAll("-----END PUBLIC KEY-----","")
                .replaceAll("\\s+", ""), Base64.DEFAULT);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePublic(keySpec);
    }



    public static byte[] sign(byte[] textToSign, String privateKey) {

        try {

            PrivateKey pk = parsePrivateKey(privateKey);
            // The signature covers the SHA-1 digest of all of textToSign; the returned bytes are
            // the raw RSA signature, as long as the key's modulus in bytes.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(pk);
            signature.update(textToSign);
            return signature.sign();

        }
        catch (Exception e) {
            Timber.e("Exception signing: %s", e.getLocalizedMessage());
            return null;
        }
    }

    public static boolean verify(byte[] textToVerify, byte[] signatureBytes, String publicKey) {

        try {
            PublicKey puk = parsePublicKey(publicKey);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(puk);
            signature.update(textToVerify);
            return signature.verify(signatureBytes);
        }
        catch (Exception e) {
            Timber.e("Exception verifying signature: %s", e.getLocalizedMessage());
            return false;
        }
    }

}
