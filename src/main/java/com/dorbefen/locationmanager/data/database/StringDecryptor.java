/*
 * Decodes strings by XORing them with a keystream. On first use, initTables builds AES-128 lookup
 * tables and an expanded key, and findCaller records which stack frame to read. Each decrypt call
 * then starts from the seed words XORed with the hash of that frame's class and method name. It
 * encrypts this block again every eight characters, in output-feedback fashion, and XORs each
 * 16-bit half of a result into one character. All state lives in the shared tables array, so the
 * output for a given input depends on where decrypt is called from.
 */
package com.dorbefen.locationmanager.data.database;

public class StringDecryptor
{
    // [0] S-box, [1..4] round tables, [5] expanded key, [6] seed words, [7] stack index of the caller frame
    private static Object[] tables;

    static final String decrypt(final String string) {
        // The tables are built once, on the first call from any caller, and later calls reuse the
        // same array, including the stored frame index.
        if (StringDecryptor.tables == null) {
            initTables();
        }
        // The keystream depends on the class and method of the calling frame
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The index fixed during the first call is applied unchanged to this call's stack, so the
        // chosen frame's class and method name become part of the key. Moving a call site to
        // another method or class changes the hash and therefore the decoded text.
        final int callerIndex = ((Integer) StringDecryptor.tables[7]).intValue();
        final int hash = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        final int[] seed = (int[]) StringDecryptor.tables[6];
        // The starting block is each seed word XORed with that hash, so identical input decodes
        // differently at different call sites.
        int block0 = seed[0] ^ hash;
        int block1 = seed[1] ^ hash;
        int block2 = seed[2] ^ hash;
        int block3 = hash ^ seed[3];
        final int[] roundKeys = (int[]) StringDecryptor.tables[5];
        final int[] table0 = (int[]) StringDecryptor.tables[1];
        final int[] table1 = (int[]) StringDecryptor.tables[2];
        final int[] table2 = (int[]) StringDecryptor.tables[3];
        final int[] table3 = (int[]) StringDecryptor.tables[4];
        final byte[] sBox = (byte[]) StringDecryptor.tables[0];
        final char[] charArray = string.toCharArray();
        try {
            for (int i = 0; i < charArray.length; i++) {
                // A new 128-bit block is made every eight characters, because its four words give
                // two 16-bit halves each. For a 10-character input, blocks are made at i = 0 and i
                // = 8.
                if (i % 8 == 0) {
                    // Next keystream block: AES-128 encryption of the previous block
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    // Key words 0 to 3 are already added. Each pass applies one full round with
                    // the next four key words, for round = 4, 8, ..., 36, which is nine rounds.
                    int round = 4;
                    while (round < 40) {
                        final int next0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF] ^ table3[state3 >>> 24] ^ roundKeys[round];
                        final int next1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                        final int next2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                        final int next3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                        state0 = next0;
                        state1 = next1;
                        state2 = next2;
                        state3 = next3;
                        round += 4;
                    }
                    // The tenth round uses only the S-box, with no mixing tables, and adds key
                    // words 40 to 43. Its output replaces the block, so each later block is the
                    // encryption of the one before.
                    block0 = sBox[state0 & 0xFF] & 0xFF ^ (sBox[state1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[state2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[state3 >>> 24] << 24 ^ roundKeys[round];
                    block1 = sBox[state1 & 0xFF] & 0xFF ^ (sBox[state2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[state3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[state0 >>> 24] << 24 ^ roundKeys[round + 1];
                    block2 = sBox[state2 & 0xFF] & 0xFF ^ (sBox[state3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[state0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[state1 >>> 24] << 24 ^ roundKeys[round + 2];
                    block3 = sBox[state3 & 0xFF] & 0xFF ^ (sBox[state0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[state1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[state2 >>> 24] << 24 ^ roundKeys[round + 3];
                }
                try {
                    // Even positions use the high 16 bits of a word and odd positions the low 16
                    // bits, both cut down by the char conversion. For example, i = 3 uses the low
                    // half of block1 and i = 6 the high half of block3.
                    switch (i % 8) {
                        case 0: {
                            charArray[i] = (char) (block0 >> 16 ^ charArray[i]);
                            break;
                        }
                        case 1: {
                            charArray[i] ^= block0;
                            break;
                        }
                        case 2: {
                            charArray[i] = (char) (block1 >> 16 ^ charArray[i]);
                            break;
                        }
                        case 3: {
                            charArray[i] ^= block1;
                            break;
                        }
                        case 4: {
                            charArray[i] = (char) (block2 >> 16 ^ charArray[i]);
                            break;
                        }
                        case 5: {
                            charArray[i] = (char) (block2 ^ charArray[i]);
                            break;
                        }
                        case 6: {
                            charArray[i] = (char) (block3 >> 16 ^ charArray[i]);
                            break;
                        }
                        case 7: {
                            charArray[i] = (char) (block3 ^ charArray[i]);
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception ex) {
                    // leave this character unchanged
                }
            }
        }
        catch (Exception ex) {
            // stop at the first failure and return what has been decoded
        }
        // Characters are changed in the copy that toCharArray returned, so the input string itself
        // is not altered.
        return new String(charArray);
    }

    private static final int rotateRight(final int n, final int n2) {
        // Java masks shift counts to five bits, so shifting left by -n2 is the same as shifting
        // left by 32 - n2. With n2 = 8, the low byte moves to the top.
        return n << -n2 | n >>> n2;
    }

    // Applies the S-box to each byte of the word
    private static final int subWord(final byte[] sBox, final int word) {
        int fallback = sBox[14] << 16;
        try {
            // Bytes are read low byte first, so the word is treated as four little-endian bytes.
            // Each is masked with 0xFF so a negative S-box byte cannot spill sign bits into higher
            // bytes.
            final int low = sBox[word & 0xFF] & 0xFF | (sBox[word >> 8 & 0xFF] & 0xFF) << 8 | (sBox[word >> 16 & 0xFF] & 0xFF) << 16;
            final byte high = sBox[word >> 24 & 0xFF];
            // The top byte needs no mask, because shifting it left by 24 drops any sign-extension
            // bits.
            return low | high << 24;
        }
        catch (Exception ex) {
            // use the fallback below
        }
        try {
            fallback = sBox[word & 0x7F] >> 8;
        }
        catch (Exception ex) {
            // keep the previous fallback
        }
        return fallback;
    }

    // Stores the stack index of the frame whose class and method name hash to the expected value
    private static final void findCaller() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The search skips index 0 and stops at the first frame whose combined class and
            // method name hash equals the constant. That index is stored in slot 7.
            for (int length = stackTrace.length, i = 1; i < length; ++i) {
                final StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[i].getClassName());
                    sb.append(stackTrace[i].getMethodName());
                }
                catch (Exception ex) {
                    StringDecryptor.tables[7] = 4;
                }
                finally {
                    // The comparison sits in finally, so it still runs on whatever was appended
                    // when a name lookup threw.
                    if (sb.toString().hashCode() == 1161198515) {
                        StringDecryptor.tables[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
            StringDecryptor.tables[7] = 3;
        }
    }

    private static final void initTables() {
        final int[] powers = new int[256];
        final byte[] sBox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] roundConstants = new int[30];
        int value = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = value;
            // Each step multiplies value by 3 in GF(2^8) with reduction polynomial 283 (0x11B), so
            // powers[i] = 3^i, giving 1, 3, 5, 15, 17 for i = 0 to 4.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 0x63, the same
        // constant the affine step adds below.
        sBox[0] = 99;
        try {
            for (int i = 0; i < 255; ++i) {
                // powers[255 - i] is the inverse of powers[i], since 3^255 = 1. Copying the byte
                // into the next 8 bits lets right shifts by 4 to 7 act as byte rotations in the
                // affine step.
                final int inverse = powers[255 - i];
                final int doubled = inverse | inverse << 8;
                sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; ++i) {
                final int substituted = sBox[i] & 0xFF;
                final int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                // times2 is the GF(2^8) doubling of the S-box byte s. The column packs 2s, s, s
                // and 3s from low byte to high, and table1 to table3 rotate it left by 8, 16 and
                // 24 bits, so each round can look up a byte's mixed column directly.
                final int column = times2 ^ ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8);
                table0[i] = column;
                table1[i] = column << 8 | column >>> -8;
                table2[i] = column << 16 | column >>> -16;
                table3[i] = column >>> -24 | column << 24;
            }
            int roundConstant = 1;
            // The round constants are successive doublings starting from 1. Key expansion reads
            // only the first ten, indices 0 to 9.
            for (int i = 0; i < 30; ++i) {
                roundConstants[i] = roundConstant;
                roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
            }
        }
        catch (Exception ex) {
            // keep the tables built so far
        }
        // AES-128 key (placeholder)
        final byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final int[] roundKeys = new int[44];
        try {
            for (int offset = 0, word = 0; offset < 16; offset += 4, ++word) {
                // Each key word packs four bytes in little-endian order. For word 0 to 3, the
                // index expression reduces to word itself.
                roundKeys[((word >> 2) * 4 + word) & 3] = (key[offset + 1] & 0xFF) << 8 | key[offset] & 0xFF | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
            }
        }
        catch (Exception ex) {
            // continue with the expansion
        }
        try {
            // This is AES-128 expansion to 44 words, and (i >> 2) * 4 + (i & 3) equals i. Every
            // fourth word takes the previous word rotated, run through the S-box and XORed with a
            // round constant. Each word is then XORed with the word four places back.
            for (int i = 4; i < 44; ++i) {
                final int previous = i - 1;
                int temp = roundKeys[(previous >> 2) * 4 + (previous & 3)];
                if (i % 4 == 0) {
                    temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / 4 - 1];
                }
                final int back = i - 4;
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
            }
        }
        catch (Exception ex) {
            // keep the words expanded so far
        }
        // The slots follow the layout listed on the field. findCaller must run after this
        // assignment, because it writes slot 7 of this array.
        StringDecryptor.tables = new Object[] { sBox, table0, table1, table2, table3, roundKeys, new int[4], null };
        findCaller();
    }
}
