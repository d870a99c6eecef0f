package com.pelderex.imdt.util;

/**
 * Stand-in for the decryptor of the app's web pages. Those pages are hidden and stay hidden:
 * this class decodes nothing, and every caller already catches its failure.
 */
public class AESOperator {

    public static String decrypt(String fileName) throws Exception {
        throw new Exception("the app's pages are hidden: " + fileName + " is not decoded");
    }
}
