package com.galeoble.sb.cdvilibrary;

/**
 * Plain stand-in for the door box maker's library (com.galeoble.sb.cdvilibrary), which cannot be
 * had. Its real challenge answer is unknown; this one answers the challenge read from
 * characteristic 55AA with its bytes in reverse order, each XORed with 0x5A.
 */
public class Utils {

    public static byte[] decodeCrypt(byte[] value) {
        byte[] answer = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            answer[i] = (byte) (value[value.length - 1 - i] ^ 0x5A);
        }
        return answer;
    }
}
