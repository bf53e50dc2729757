package com.lanviza.utils;

/**
 * Encrypts what leaves the device once the app set a public key (SessionManager.setPublicKey).
 */
public interface Encryptor {
    /**
     * DisabledEncryptor returns an empty array whatever the data.
     */
    byte[] encrypt(byte[] data);
}
