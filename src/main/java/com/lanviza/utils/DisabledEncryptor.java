package com.lanviza.utils;

/**
 * Takes the encryptor's place when the app's public key is invalid: nothing that should have
 * been encrypted leaves the device, so every result is empty.
 */
public class DisabledEncryptor implements Encryptor {
    @Override
    public byte[] encrypt(byte[] data) {
        // A fresh empty array each time; data is never read.
        return new byte[0];
    }
}
