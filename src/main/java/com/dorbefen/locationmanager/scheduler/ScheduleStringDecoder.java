/*
 * Turns an encoded string back into text by XORing each char with a key stream from a table-driven
 * 128-bit block cipher. The first decode call builds the lookup tables, expands a 16-byte key into
 * 44 round-key words and records a stack-frame index, all kept in the shared tables array. Every
 * call then seeds four state words with the hash of the class and method name found at that frame.
 * The same input therefore decodes differently depending on where it is called from. Because each
 * step is an XOR, running the output through again with the same seed restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleStringDecoder {
    /**
     * Slots: [0] S-box, [1..4] round tables, [5] round keys, [6] four seed words, [7] caller frame
     * index; the null check in decode builds it on first use.
     */
    private static Object[] tables;

    static final String decode(String encoded) {
        if (tables == null) {
            initTables();
        }

        // The key stream is seeded with the calling class and method
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Takes the frame at the index stored by locateCallerFrame and hashes its class name
        // followed by its method name.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName() + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // Each seed word XORed with the caller hash forms the 128-bit starting block; the reversed
        // operand order for state3 changes nothing, since XOR commutes.
        int state0 = seed[0] ^ callerHash;
        int state1 = seed[1] ^ callerHash;
        int state2 = seed[2] ^ callerHash;
        int state3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        // The array is decoded in place, so the result has the same length as the input.
        char[] chars = encoded.toCharArray();

        try {
            int length = chars.length;

            for (int index = 0; index < length; ++index) {
                // A fresh block is made before chars 0, 8, 16 and so on, since one 128-bit block
                // yields eight 16-bit chars; each block's output becomes the next block's input.
                if (index % 8 == 0) {
                    // Encrypt the state block to produce the key stream for the next 8 characters
                    int x0 = state0 ^ roundKeys[0];
                    int x1 = state1 ^ roundKeys[1];
                    int x2 = state2 ^ roundKeys[2];
                    int x3 = state3 ^ roundKeys[3];
                    int round = 4;

                    // Each pass does two table rounds with keys round..round+3 and
                    // round+4..round+7; round runs 4, 12, 20, 28, giving eight rounds and leaving
                    // round at 36.
                    while (round < 36) {
                        int y0 = table0[x0 & 255] ^ table1[x1 >> 8 & 255] ^ table2[x2 >> 16 & 255] ^ table3[x3 >>> 24] ^ roundKeys[round];
                        int y1 = table0[x1 & 255] ^ table1[x2 >> 8 & 255] ^ table2[x3 >> 16 & 255] ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                        int y2 = table0[x2 & 255] ^ table1[x3 >> 8 & 255] ^ table2[x0 >> 16 & 255] ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                        int y3 = table0[x3 & 255] ^ table1[x0 >> 8 & 255] ^ table2[x1 >> 16 & 255] ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        x0 = table0[y0 & 255] ^ table1[y1 >> 8 & 255] ^ table2[y2 >> 16 & 255] ^ table3[y3 >>> 24] ^ roundKeys[round];
                        x1 = table0[y1 & 255] ^ table1[y2 >> 8 & 255] ^ table2[y3 >> 16 & 255] ^ table3[y0 >>> 24] ^ roundKeys[round + 1];
                        x2 = table0[y2 & 255] ^ table1[y3 >> 8 & 255] ^ table2[y0 >> 16 & 255] ^ table3[y1 >>> 24] ^ roundKeys[round + 2];
                        x3 = table0[y3 & 255] ^ table1[y0 >> 8 & 255] ^ table2[y1 >> 16 & 255] ^ table3[y2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                    }

                    // A ninth table round uses keys 36..39, leaving round at 40, so the S-box
                    // round below takes the last four of the 44 words.
                    int y0 = table0[x0 & 255] ^ table1[x1 >> 8 & 255] ^ table2[x2 >> 16 & 255] ^ table3[x3 >>> 24] ^ roundKeys[round];
                    int y1 = table0[x1 & 255] ^ table1[x2 >> 8 & 255] ^ table2[x3 >> 16 & 255] ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                    int y2 = table0[x2 & 255] ^ table1[x3 >> 8 & 255] ^ table2[x0 >> 16 & 255] ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                    int y3 = table0[x3 & 255] ^ table1[x0 >> 8 & 255] ^ table2[x1 >> 16 & 255] ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;

                    // Last round uses the plain S-box; its output becomes the next state
                    state0 = sBox[y0 & 255] & 255 ^ (sBox[y1 >> 8 & 255] & 255) << 8 ^ (sBox[y2 >> 16 & 255] & 255) << 16 ^ sBox[y3 >>> 24] << 24 ^ roundKeys[round + 0];
                    state1 = sBox[y1 & 255] & 255 ^ (sBox[y2 >> 8 & 255] & 255) << 8 ^ (sBox[y3 >> 16 & 255] & 255) << 16 ^ sBox[y0 >>> 24] << 24 ^ roundKeys[round + 1];
                    state2 = sBox[y2 & 255] & 255 ^ (sBox[y3 >> 8 & 255] & 255) << 8 ^ (sBox[y0 >> 16 & 255] & 255) << 16 ^ sBox[y1 >>> 24] << 24 ^ roundKeys[round + 2];
                    state3 = sBox[y3 & 255] & 255 ^ (sBox[y0 >> 8 & 255] & 255) << 8 ^ (sBox[y1 >> 16 & 255] & 255) << 16 ^ sBox[y2 >>> 24] << 24 ^ roundKeys[round + 3];
                }

                try {
                    // Even positions take the high 16 bits and odd positions the low 16 bits of a
                    // state word, moving from state0 to state3; index 13 gives 13 % 8 = 5, the low
                    // half of state2 from the second block, and the (char) cast keeps only those
                    // 16 bits.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (chars[index] ^ state0 >> 16);
                            break;
                        case 1:
                            chars[index] = (char) (chars[index] ^ state0);
                            break;
                        case 2:
                            chars[index] = (char) (chars[index] ^ state1 >> 16);
                            break;
                        case 3:
                            chars[index] = (char) (chars[index] ^ state1);
                            break;
                        case 4:
                            chars[index] = (char) (chars[index] ^ state2 >> 16);
                            break;
                        case 5:
                            chars[index] = (char) (chars[index] ^ state2);
                            break;
                        case 6:
                            chars[index] = (char) (chars[index] ^ state3 >> 16);
                            break;
                        case 7:
                            chars[index] = (char) (chars[index] ^ state3);
                            break;
                    }
                } catch (Exception e) {
                    // leave this character as it is
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }

        return new String(chars);
    }

    // Stores the index of the stack frame whose class and method name match the expected caller
    private static final void locateCallerFrame() {
        // Scans from frame 1 upward and stops at the first match.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;

            for (int frame = 1; frame < length; ++frame) {
                StringBuilder builder = new StringBuilder();

                try {
                    builder = builder.append(stackTrace[frame].getClassName());
                    builder = builder.append(stackTrace[frame].getMethodName());
                } catch (Exception e) {
                    // If reading a frame's names throws, 4 is stored as a fallback index and the
                    // scan goes on to the next frame.
                    tables[7] = Integer.valueOf(4);
                }

                // If no frame matches and nothing throws, tables[7] keeps whatever it held before.
                if (builder.toString().hashCode() == 34732844) {
                    tables[7] = Integer.valueOf(frame);
                    return;
                }
            }
        } catch (Exception e) {
            // Any other failure during the scan sets the index to 3.
            tables[7] = Integer.valueOf(3);
        }
    }

    /**
     * Passes each of the four bytes of a word through the S-box and keeps each byte in its place,
     * as key expansion needs.
     */
    private static final int substituteWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;

        try {
            int low = sBox[word & 255] & 255 | (sBox[word >> 8 & 255] & 255) << 8 | (sBox[word >> 16 & 255] & 255) << 16;
            // The high byte stays signed, but shifting it left by 24 drops the sign-extended bits,
            // so it needs no mask.
            byte high = sBox[word >> 24 & 255];
            return low | high << 24;
        } catch (Exception e) {
            // fall back below
        }

        try {
            result = sBox[word & 127] >> 8;
        } catch (Exception e) {
            // keep the first fallback value
        }

        return result;
    }

    /**
     * Rotates right by distance bits; with 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value << 32 - distance | value >>> distance;
    }

    /**
     * Builds everything decode reads and stores it in tables; decode's null check makes it run
     * before the first lookup.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;

        // Each step sets value to value times 3 in the byte field (value XOR value doubled), with
        // 283 clearing bit 8, so value stays within 0..255 and powers lists the successive powers.
        for (int i = 0; i < 256; ++i) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        // Zero is not among the powers, so its entry is set directly; the loop below fills the
        // other 255 entries.
        sBox[0] = 99;

        try {
            for (int i = 0; i < 255; ++i) {
                // The powers repeat every 255 steps, so powers[255 - i] is the inverse of
                // powers[i]; doubling the byte into spread makes the right shifts act as rotations
                // of the low byte, which the (byte) cast keeps.
                int inverse = powers[255 - i];
                int spread = inverse | inverse << 8;
                sBox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 99);
            }

            for (int i = 0; i < 256; ++i) {
                int substituted = sBox[i] & 255;
                // doubled is the entry times 2 in the field; column packs 2s in byte 0, s in bytes
                // 1 and 2, and 3s in byte 3.
                int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                int column = doubled ^ ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8);
                table0[i] = column;
                // The other tables are the column rotated left by 8, 16 and 24 bits; a negative
                // shift count uses its low five bits, so >>> -8 shifts by 24.
                table1[i] = column << 8 | column >>> -8;
                table2[i] = column << 16 | column >>> -16;
                table3[i] = column >>> -24 | column << 24;
            }

            int roundConstant = 1;

            // Successive doublings from 1; key expansion reads only indexes 0 to 9, since i / 4 -
            // 1 runs from 0 to 9 for i up to 40.
            for (int i = 0; i < 30; ++i) {
                roundConstants[i] = roundConstant;
                roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
            }
        } catch (Exception e) {
            // keep the tables built so far
        }

        // placeholder key
        byte[] key = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // Four words for the raw key plus four for each of ten rounds.
        int[] roundKeys = new int[44];
        int word = 0;

        try {
            for (int offset = 0; offset < 16; offset += 4) {
                // For word 0 to 3 this reduces to word itself, so the key fills roundKeys[0..3],
                // each word read little-endian.
                int index = (word >> 2) * 4 + word & 3;
                roundKeys[index] = (key[offset + 1] & 255) << 8 | key[offset] & 255 | (key[offset + 2] & 255) << 16 | key[offset + 3] << 24;
                word++;
            }
        } catch (Exception e) {
            // expand from the words loaded so far
        }

        // Expand the key into the round keys
        try {
            for (int i = 4; i < 44; ++i) {
                int previous = i - 1;
                int temp = roundKeys[(previous >> 2) * 4 + (previous & 3)];
                // Every fourth word mixes the previous word, rotated and substituted, with a round
                // constant, and each word is then XORed with the word four back; for i = 8, temp
                // is substituteWord(rotateRight(roundKeys[7], 8)) ^ roundConstants[1], and the
                // index expressions reduce to i.
                if (i % 4 == 0) {
                    temp = substituteWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / 4 - 1];
                }
                int back = i - 4;
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
            }
        } catch (Exception e) {
            // stop expanding on error
        }

        // Slot 7 starts null and is filled by the call below.
        tables = new Object[] { sBox, table0, table1, table2, table3, roundKeys, new int[4], null };
        // Runs while the decode call that set off initialisation is still on the stack, so the
        // frames it scans include that caller.
        locateCallerFrame();
    }
}
