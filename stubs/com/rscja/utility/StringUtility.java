/*
 * Stand-in for StringUtility from the reader vendor's SDK, which no registry serves: only the two
 * members that the library calls, handing the work to commons-codec. The jar leaves it out; on a
 * handheld the vendor's SDK supplies it.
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

    /** Upper-case hex, as the library looks for "C88C" and "0D0A" in it. */
    public static String bytes2HexString(byte[] bytes) {
        return Hex.encodeHexString(bytes, false);
    }
}
