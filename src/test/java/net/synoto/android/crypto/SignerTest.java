package net.synoto.android.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The byte processor's Sign and VerifyBase64Signature rest on these PEM rules. */
@RunWith(RobolectricTestRunner.class)
public class SignerTest {

    private static String pem(String kind, byte[] der) {
        return "-----BEGIN " + kind + "-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END " + kind + "-----\n";
    }

    @Test
    public void signsWithPkcs8AndVerifiesWithX509() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        byte[] text = "ticket 42".getBytes(StandardCharsets.UTF_8);

        byte[] sig = Signer.sign(text, pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        assertNotNull(sig);
        String publicPem = pem("PUBLIC KEY", pair.getPublic().getEncoded());
        assertTrue(Signer.verify(text, sig, publicPem));
        // the single-line form with both markers on one line
        assertTrue(Signer.verify(text, sig, publicPem.replace("\n", "")));
        assertFalse(Signer.verify("ticket 43".getBytes(StandardCharsets.UTF_8), sig, publicPem));
    }

    @Test
    public void badKeysGiveNullOrFalse() {
        assertNull(Signer.sign(new byte[]{1}, "-----BEGIN PRIVATE KEY-----\nnotakey\n-----END PRIVATE KEY-----"));
        assertFalse(Signer.verify(new byte[]{1}, new byte[]{2}, "-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----"));
    }
}
