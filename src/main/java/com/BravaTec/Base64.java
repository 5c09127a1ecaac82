package com.BravaTec;

/**
 * Base64 decoding of data: URLs
 */
public class Base64 {
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
