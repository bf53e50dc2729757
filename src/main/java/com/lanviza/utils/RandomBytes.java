package com.lanviza.utils;

import java.security.SecureRandom;

public class RandomBytes {

    private final SecureRandom random = new SecureRandom();

    public byte[] generate(int count) {
        // A count of zero gives an empty array; a negative count throws.
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
