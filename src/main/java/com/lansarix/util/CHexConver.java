package com.lansarix.util;

import com.lansarix.config.Tools;

/**
 * Conversions between hex text and bytes for the Bluetooth link.
 */
public class CHexConver {
    /**
     * True for a non-empty, even-length string of 0-9 and A-F (upper case only).
     */
    public static boolean checkHexStr(String str) {
        return str != null && str.length() > 0 && str.length() % 2 == 0 && str.matches("[0-9A-F]+");
    }

    /**
     * "0A1B" gives {0x0A, 0x1B}. The text must pass checkHexStr.
     */
    public static byte[] hexStr2Bytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The first len bytes as upper-case hex pairs joined by single spaces, e.g. "AA 7B".
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(Tools.printHEX(b[i]));
        }
        return sb.toString();
    }
}
