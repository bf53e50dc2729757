package com.lanviza.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The app's RSA public key, given in PEM (or as bare Base64 of its X.509 encoding). The
 * constructor throws when it is not a valid RSA public key.
 */
public class RsaEncryptor {

    private final PublicKey publicKey;

    public RsaEncryptor(String pem) throws Exception {
        // Drops the BEGIN and END lines, then every whitespace and line break.
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * RSA with PKCS#1 padding; the result in Base64.
     */
    public String encryptWithPublicKey(byte[] data) throws Exception {
        // PKCS#1 padding takes 11 bytes: a 2048-bit key encrypts at most 245, into 256 bytes, 344
        // Base64 characters.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
