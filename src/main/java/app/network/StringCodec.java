/*
 * Reversible text codec. encode reverses the low eight bits of each char and writes each result as
 * a decimal number followed by a comma. After each of the first 32 chars it also inserts one
 * bit-reversed char of a key from HashUtil.hash. decode splits on commas, reverses the bits back
 * and drops those inserted key chars; ApiResponse calls it when the body is not plain JSON.
 */
package app.network;

import app.util.HashUtil;

public class StringCodec {

    public StringCodec() {
    }

    public static String decode(String resStr) {
        String key = HashUtil.hash("YOUR_CODEC_KEY");
        String[] codes = resStr.split(",");
        String ResultStr = "";
        int v;
        int vx;
        for (int i = 0, vlen = codes.length; i < vlen; i++) {

            // Integer.valueOf throws NumberFormatException on an empty or non-numeric token;
            // "".split gives one empty token, while encode's trailing comma adds none because
            // split drops trailing empties.
            v = Integer.valueOf(codes[i]);
            // 低8位按位倒序
            vx = (v & 0x01) << 7;             // 0000 0001
            vx = vx | (v & 0x02) << 5;        // 0000 0010
            vx = vx | (v & 0x04) << 3;        // 0000 0100
            vx = vx | (v & 0x08) << 1;        // 0000 1000
            vx = vx | (v & 0x10) >> 1;        // 0001 0000
            vx = vx | (v & 0x20) >> 3;        // 0010 0000
            vx = vx | (v & 0x40) >> 5;        // 0100 0000
            vx = vx | (v & 0x80) >> 7;        // 1000 0000
            v = vx;

            // Inserted key values sit at odd positions 1, 3, ..., 63, and i/2 maps them to key
            // indexes 0 to 31; for "ab" the stream is a, k0, b, k1, so i=1 is compared with
            // key[0].
            if (i < 64 && ((i + 1) % 2 == 0)) {
                if (v != key.charAt(i / 2)) { //去除混淆字符
                    ResultStr += (char) v;
                }
            } else {
                ResultStr += (char) v;
            }
        }
        return ResultStr;
    }

    public static String encode(String resStr) {
        int i = 0;
        int v;
        int vx;
        char currentChar;
        char currentKey;
        String ResultStr = "";
        String Key = HashUtil.hash("YOUR_CODEC_KEY");

        int vlen = resStr.length();
        for (i = 0; i < vlen; i++) {

            currentChar = resStr.charAt(i);
            v = (int) currentChar;

            // 低8位按位倒序
            vx = (v & 0x01) << 7;             // 0000 0001
            vx = vx | (v & 0x02) << 5;        // 0000 0010
            vx = vx | (v & 0x04) << 3;        // 0000 0100
            vx = vx | (v & 0x08) << 1;        // 0000 1000
            vx = vx | (v & 0x10) >> 1;        // 0001 0000
            vx = vx | (v & 0x20) >> 3;        // 0010 0000
            vx = vx | (v & 0x40) >> 5;        // 0100 0000
            vx = vx | (v & 0x80) >> 7;        // 1000 0000
            v = vx;
            ResultStr += v + ",";

            //插入混淆字符
            if (i < 32) {
                currentKey = Key.charAt(i);
                v = (int) currentKey;

                vx = (v & 0x01) << 7;             // 0000 0001
                vx = vx | (v & 0x02) << 5;        // 0000 0010
                vx = vx | (v & 0x04) << 3;        // 0000 0100
                vx = vx | (v & 0x08) << 1;        // 0000 1000
                vx = vx | (v & 0x10) >> 1;        // 0001 0000
                vx = vx | (v & 0x20) >> 3;        // 0010 0000
                vx = vx | (v & 0x40) >> 5;        // 0100 0000
                vx = vx | (v & 0x80) >> 7;        // 1000 0000
                v = vx;
                ResultStr += v + ",";
            }
        }
        return ResultStr;
    }
}
