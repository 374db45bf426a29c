/*
 * Stand-in for the reader vendor's StringUtility, which no registry serves: the two members that the
 * library calls. Left out of the jar; on a handheld the vendor's SDK supplies it.
 */
package com.rscja.utility;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class StringUtility {
    public static byte[] hexString2Bytes(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // upper case: the library looks for "C88C" and "0D0A"
    public static String bytes2HexString(byte[] bytes) {
        return Hex.encodeHexString(bytes, false);
    }
}
