package com.lanviza.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding, under one key and IV. With decrypt set, encrypt turns
 * such data back into the plain bytes.
 */
public class AesEncryptor implements Encryptor {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final int mode;

    public AesEncryptor(byte[] key, byte[] iv, boolean decrypt) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
        // The key must be 16, 24 or 32 bytes and the IV 16; otherwise init fails, reported as
        // IllegalStateException.
        this.mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            // A new Cipher on each call, so concurrent calls share no state.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed", e);
        }
    }
}
