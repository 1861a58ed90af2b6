/*
 * Decodes strings by XORing their characters with a keystream from AES-128 encryption tables built
 * at run time. The first decrypt call builds the S-box, the four round tables and the key
 * schedule, and stores them in the static keyTables. It then records which stack frame to hash.
 * After that, each call starts from key words mixed with a hash of that frame's class and method
 * name. Each 128-bit block is run through the full AES rounds to get the next block. The output
 * string has the same length as the input.
 */
package com.dorbefen.locationmanager.data.database;

public class StringCipher {
    // sbox, four round tables, expanded key, caller keys, caller frame index
    private static Object[] keyTables;

    /**
     * Tables are built lazily on the first call and reused afterwards.
     */
    static final String decrypt(String encrypted) {
        if (keyTables == null) {
            initKeys();
        }
        // The starting key depends on the calling class and method
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // The frame index that locateCallerFrame stored at the end of table setup.
        int frame = (Integer) keyTables[7];
        int hcode = (stackTraces[frame].getClassName() + stackTraces[frame].getMethodName()).hashCode();
        int[] keys = (int[]) keyTables[6];
        int key0 = keys[0] ^ hcode;
        int key1 = keys[1] ^ hcode;
        int key2 = keys[2] ^ hcode;
        int key3 = hcode ^ keys[3];

        int mask = 0xFF;
        int[] roundKeys = (int[]) keyTables[5];
        int[] T0 = (int[]) keyTables[1];
        int[] T1 = (int[]) keyTables[2];
        int[] T2 = (int[]) keyTables[3];
        int[] T3 = (int[]) keyTables[4];
        byte[] sbox = (byte[]) keyTables[0];
        char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // One block supplies eight 16-bit values (8 × 16 = 128 bits). So characters 0–7 use
            // the first block, and character 8 triggers the second.
            if (i % 8 == 0) {
                // Next keystream block: the previous block run through AES-128
                try {
                    // Initial AddRoundKey with schedule words 0–3.
                    int v0 = key0 ^ roundKeys[0];
                    int v1 = key1 ^ roundKeys[1];
                    int v2 = key2 ^ roundKeys[2];
                    int v3 = key3 ^ roundKeys[3];
                    // Each loop pass does two rounds and advances r by 8. Four passes give rounds
                    // 1–8, ending at r = 36. Round 9 uses words 36–39, and the final round uses
                    // 40–43, which is all 44 schedule words.
                    int r = 4;
                    // Two full rounds per pass
                    while (r < 36) {
                        // Each T-table lookup takes one byte from a different state word, which
                        // applies ShiftRows. The unsigned shift for the top byte keeps the index
                        // in 0–255.
                        int t0 = T0[v0 & mask] ^ T1[(v1 >> 8) & mask] ^ T2[(v2 >> 16) & mask] ^ T3[v3 >>> 24] ^ roundKeys[r];
                        int t1 = T0[v1 & mask] ^ T1[(v2 >> 8) & mask] ^ T2[(v3 >> 16) & mask] ^ T3[v0 >>> 24] ^ roundKeys[r + 1];
                        int t2 = T0[v2 & mask] ^ T1[(v3 >> 8) & mask] ^ T2[(v0 >> 16) & mask] ^ T3[v1 >>> 24] ^ roundKeys[r + 2];
                        int t3 = T0[v3 & mask] ^ T1[(v0 >> 8) & mask] ^ T2[(v1 >> 16) & mask] ^ T3[v2 >>> 24] ^ roundKeys[r + 3];
                        r += 4;
                        v0 = T0[t0 & mask] ^ T1[(t1 >> 8) & mask] ^ T2[(t2 >> 16) & mask] ^ T3[t3 >>> 24] ^ roundKeys[r];
                        v1 = T0[t1 & mask] ^ T1[(t2 >> 8) & mask] ^ T2[(t3 >> 16) & mask] ^ T3[t0 >>> 24] ^ roundKeys[r + 1];
                        v2 = T0[t2 & mask] ^ T1[(t3 >> 8) & mask] ^ T2[(t0 >> 16) & mask] ^ T3[t1 >>> 24] ^ roundKeys[r + 2];
                        v3 = T0[t3 & mask] ^ T1[(t0 >> 8) & mask] ^ T2[(t1 >> 16) & mask] ^ T3[t2 >>> 24] ^ roundKeys[r + 3];
                        r += 4;
                    }
                    int t0 = T0[v0 & mask] ^ T1[(v1 >> 8) & mask] ^ T2[(v2 >> 16) & mask] ^ T3[v3 >>> 24] ^ roundKeys[r];
                    int t1 = T0[v1 & mask] ^ T1[(v2 >> 8) & mask] ^ T2[(v3 >> 16) & mask] ^ T3[v0 >>> 24] ^ roundKeys[r + 1];
                    int t2 = T0[v2 & mask] ^ T1[(v3 >> 8) & mask] ^ T2[(v0 >> 16) & mask] ^ T3[v1 >>> 24] ^ roundKeys[r + 2];
                    int t3 = T0[v3 & mask] ^ T1[(v0 >> 8) & mask] ^ T2[(v1 >> 16) & mask] ^ T3[v2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    // Final round through the S-box
                    key0 = (sbox[t0 & mask] & 0xff) ^ ((sbox[(t1 >> 8) & mask] & 0xff) << 8) ^ ((sbox[(t2 >> 16) & mask] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[r];
                    key1 = (sbox[t1 & mask] & 0xff) ^ ((sbox[(t2 >> 8) & mask] & 0xff) << 8) ^ ((sbox[(t3 >> 16) & mask] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[r + 1];
                    key2 = (sbox[t2 & mask] & 0xff) ^ ((sbox[(t3 >> 8) & mask] & 0xff) << 8) ^ ((sbox[(t0 >> 16) & mask] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[r + 2];
                    key3 = (sbox[t3 & mask] & 0xff) ^ ((sbox[(t0 >> 8) & mask] & 0xff) << 8) ^ ((sbox[(t1 >> 16) & mask] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[r + 3];
                } catch (Exception ex) {
                    // On any exception, the characters are returned as transformed so far.
                    return new String(chars);
                }
            }
            // Each char is XORed with one 16-bit half of the keystream block
            switch (i % 8) {
                case 0:
                    chars[i] ^= (key0 >> 16); break;
                case 1:
                    chars[i] ^= key0; break;
                case 2:
                    chars[i] ^= (key1 >> 16); break;
                case 3:
                    chars[i] ^= key1; break;
                case 4:
                    chars[i] ^= (key2 >> 16); break;
                case 5:
                    chars[i] ^= key2; break;
                case 6:
                    chars[i] ^= (key3 >> 16); break;
                case 7:
                    chars[i] ^= key3; break;
                default:
                    break;
            }
        }
        return new String(chars);
    }

    /**
     * Everything is computed here, so no large constant tables sit in the class.
     */
    private static final void initKeys() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] Rcon = new int[30];
        // Powers of the generator 3 in GF(2^8)
        int v = 1;
        for (int d = 0; d < 256; d++) {
            powers[d] = v;
            // Multiplies v by 3 in GF(2^8): v ^ 2v, reducing by 0x11B when bit 7 is set. From 1
            // this gives 1, 3, 5, 15, ….
            v ^= v << 1 ^ (v >>> 7) * 0X11B;
        }
        // 0 is never a power of 3, so the loop below never sets its entry; 99 (0x63) is its S-box
        // value.
        sbox[0] = 99;
        try {
            // S-box: affine transform of the multiplicative inverse
            for (int i = 0; i < 255; i++) {
                // Since 3^255 = 1, the inverse of 3^i is 3^(255−i). For i = 0, powers[255] is 1,
                // the inverse of 1.
                int inverse = powers[255 - i];
                int spread = inverse | (inverse << 8);
                // Doubling the byte into 16 bits lets right shifts act as 8-bit rotations. The XOR
                // of four rotations plus 0x63 is the affine step, and the cast keeps the low 8
                // bits.
                sbox[powers[i]] = (byte) (spread ^ ((spread >> 4) ^ (spread >> 5) ^ (spread >> 6) ^ (spread >> 7)) ^ 0x63);
            }
            // Combined SubBytes and MixColumns tables
            for (int i = 0; i < 256; i++) {
                int value = sbox[i] & 0xff;
                int doubled = value << 1 ^ (value >>> 7) * 0X11B;
                // Packs the MixColumns column {2s, s, s, 3s} from the low byte upward, with 3s
                // made as s ^ 2s.
                int word = doubled ^ ((value ^ doubled) << 24 ^ (value << 16) ^ (value << 8));
                Te0[i] = word;
                // Te1–Te3 are Te0 rotated by 8, 16 and 24 bits, one table for each row position.
                Te1[i] = word << 8 | word >>> 24;
                Te2[i] = word << 16 | word >>> 16;
                Te3[i] = word >>> 8 | word << 24;
            }
            int d = 1;
            // Only the first ten constants are read, because the expansion uses index i/4 − 1 for
            // i from 4 to 40.
            for (int i = 0; i < 30; i++) {
                Rcon[i] = d;
                d = ((d >>> 7) * 0X11B) ^ (d << 1);
            }
        } catch (Exception e) {
            // continue with the tables built so far
        }
        byte[] keys = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        int k[] = new int[44];
        // Bytes are packed little-endian, with byte 0 as the lowest byte of the word. The top byte
        // needs no mask because the shift by 24 discards its sign extension.
        k[0] = ((keys[0] & 0xFF) | ((keys[1] & 0xFF) << 8) | ((keys[2] & 0xFF) << 16) | (keys[3] << 24));
        k[1] = ((keys[4] & 0xFF) | ((keys[5] & 0xFF) << 8) | ((keys[6] & 0xFF) << 16) | (keys[7] << 24));
        k[2] = ((keys[8] & 0xFF) | ((keys[9] & 0xFF) << 8) | ((keys[10] & 0xFF) << 16) | (keys[11] << 24));
        k[3] = ((keys[12] & 0xFF) | ((keys[13] & 0xFF) << 8) | ((keys[14] & 0xFF) << 16) | (keys[15] << 24));
        // AES-128 key expansion
        try {
            // Each word is the word four places back XORed with the previous word. Every fourth
            // word first goes through rotation, S-box substitution and a round constant. The index
            // expressions reduce to i − 1, i − 4 and i.
            for (int i = 4; i < 44; i++) {
                int t = k[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                if (i % 4 == 0) {
                    t = substituteWord(sbox, rotateRight(t, 8)) ^ Rcon[i / 4 - 1];
                }
                k[(i >> 2) * 4 + (i & 3)] = k[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ t;
            }
        } catch (Exception e) {
            // keep the schedule built so far
        }
        // locateCallerFrame must run after this assignment, because it writes slot 7 of the new
        // array.
        StringCipher.keyTables = new Object[]{ sbox, Te0, Te1, Te2, Te3, k, new int[4], null };
        locateCallerFrame();
    }

    /**
     * Applies the S-box to each of the four bytes of w, the SubWord step of key expansion.
     */
    private static final int substituteWord(byte[] lut, int w) {
        try {
            return (lut[w & 0xFF] & 0xFF)
                    | ((lut[(w >> 8) & 0xFF] & 0xFF) << 8)
                    | ((lut[(w >> 16) & 0xFF] & 0xFF) << 16)
                    | (lut[(w >> 24) & 0xFF] << 24);
        } catch (Exception e) {
            try {
                return lut[w & 0x7F] >> 8;
            } catch (Exception ex) {
                return lut[14] << 16;
            }
        }
    }

    // Finds the stack frame whose class and method name hash to the expected value
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
            for (int i = 1, l = stackTraces.length; i < l; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stackTraces[i].getClassName());
                    sb = sb.append(stackTraces[i].getMethodName());
                } catch (Exception ex) {
                    keyTables[7] = 4;
                }
                if (sb.toString().hashCode() == -1309396607) {
                    keyTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    private static final int rotateRight(int n, int d) {
        // Java masks shift counts to five bits, so << -d equals << (32 − d). For d = 8 this is a
        // left shift by 24, which matches RotWord for the little-endian packing.
        return (n << -d) | (n >>> d);
    }
}
