/*
 * Turns an encoded string back into text by XORing each char with a keystream from an AES-128
 * block cipher that is fed its own output, 128 bits per eight chars. The first decrypt call runs
 * initTables, which builds the S-box, four round tables, round constants and 44 expanded key words
 * into the static tables array. It then runs initCallerIndex, which records the stack depth whose
 * class and method names seed the cipher. Each decrypt hashes the names at that depth into the
 * starting state, so the same input can decode differently from a different frame. XOR is its own
 * inverse, so applying the same keystream twice returns the input.
 */
package com.dorbefen.locationmanager;

public class ObfuscatedStringDecoderA {
    /**
     * Slot 0 is the S-box, 1 to 4 are round tables t0 to t3, 5 holds the 44 round-key words, 6 a
     * four-word mask mixed into the start state, and 7 the boxed stack depth; the array stays null
     * until first use.
     */
    private static Object[] tables;

    // rotate a word right by n bits
    private static final int rotateRight (int word, int n) {
        // Java keeps only the low five bits of an int shift count, so word << -n equals word <<
        // (32 - n); with n = 8, 0x11223344 becomes 0x44112233.
        return (((word >>> n) | (word << (-n))));
    }

    // substitute a word using individual bytes as indices to sbox array
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            // Each byte is replaced by its S-box entry in place; the top byte needs no mask
            // because shifting it left by 24 pushes its sign-extension bits out.
            return (sbox[(word & 0xff)] & 0xff)
                    | ((sbox[(word >> 8) & 0xff] & 0xff) << 8)
                    | ((sbox[(word >> 16) & 0xff] & 0xff) << 16)
                    | sbox[(word >> 24) & 0xff] << 24;
        } catch (Exception e) {
        }
        try {
            fallback = (int) sbox[(word & 0x7f)] >> 8;
        } catch (Exception e) {
        }
        return fallback;
    }

    // initialize internal tables, called with the first use of decrypt()
    private static final void initTables () {
        // exponent table, sbox, round tables t0..t3 and round constants
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int i;
        int x;

        x = 1;
        // Each step multiplies x by 3 in GF(2^8): x ^ (x << 1) is x times 3, and when bit 7 was
        // set, XOR with 283 clears bit 8 to reduce it; from 1 the table runs 1, 3, 5, 15.
        for (i = 0; i < 256; i++)  {
            powers[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 283);
        }

        // Zero has no multiplicative inverse, so its entry is set here and the loop covers the 255
        // nonzero values.
        sbox[0] = (byte) 0x63;

        try {
            for (i = 0; i < 255; i++) {
                // powers[255 - i] is the inverse of powers[i] because 3 to the 255th is 1; copying
                // it into both bytes of word lets the right shifts act as byte rotations for the
                // affine step.
                int index = powers[255 - i];
                int word = index | (index << 8);
                sbox[powers[i]] = (byte) (word ^ (word >> 4) ^ (word >> 5)
                        ^ (word >> 6) ^ (word >> 7) ^ 0x63);
            }

            // initialize t0..t3 tables iteratively
            for (i = 0; i < 256; i++) {
                int value = sbox[i] & 0xff;
                // doubled is value times 2 in the field, and the packed word holds 2s, s, s, 3s
                // from low byte to high; t1 to t3 are that word rotated left by 8, 16 and 24 so
                // each round needs one lookup per byte.
                int doubled = (value << 1) ^ ((value >>> 7) * 283);
                int word = doubled ^ ((value ^ doubled) << 24 ^ value << 16 ^ value << 8);
                t0[i] = word;
                t1[i] = word << 8 | word >>> -8;
                t2[i] = word << 16 | word >>> -16;
                t3[i] = word << 24 | word >>> -24;
            }

            // initialize rcon array iteratively
            int index = 1;
            // Each constant is the previous doubled in the field: 1, 2, 4 up to 128, then 256 XOR
            // 283 gives 27; key expansion reads only the first ten.
            for (i = 0; i < 30; i++) {
                rcon[i] = index;
                index = (index >>> 7) * 283 ^ (index << 1);
            }

        } catch (Exception e) {

        }

        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        int[] keys = new int[44];

        int keyLength = 16;
        int t;
        // i counts key bytes, t counts key words
        i = 0; t = 0;

        try {
            while (i < keyLength) {
                // (t >> 2) * 4 + (t & 3) equals t, so word t takes key bytes 4t to 4t + 3 with the
                // first byte lowest; for t = 2 that is key[8] to key[11].
                keys[(t >> 2) * 4 + (t & 3)] = (key[i] & 0xff)
                        | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16)
                        | (key[i + 3] << 24);
                i += 4; t++;
            }
        } catch (Exception e) {
        }

        // expand the key into the round keys
        try {
            // Each new word is the word four back XOR the previous word; at multiples of 4 the
            // previous word is first rotated, substituted and XORed with rcon[i / 4 - 1], so i = 8
            // uses rcon[1] = 2.
            for (i = 4; i < 44; i++) {
                t = keys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                if ((i % 4) == 0) {
                    t = subWord(sbox, rotateRight(t, 8)) ^ rcon[(i / 4) - 1];
                }
                keys[(i >> 2) * 4 + (i & 3)] = keys[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ t;
            }
        } catch (Exception e) {
        }

        // Slot 6 starts as a fresh four-word array and slot 7 stays null until initCallerIndex
        // stores a depth.
        tables = new Object[] {sbox, t0, t1, t2, t3, keys, new int[4], null};

        initCallerIndex();

    }

    // find the stack frame whose class and method name hash matches
    private static final void initCallerIndex () {
        try {
            // The scan starts at index 1 and stops at the first frame whose class name plus method
            // name has the hash below; that index is reused by later decrypt calls, whose own
            // stacks lack the initTables and initCallerIndex frames present here.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int l = stackTrace.length;
            for (int i = 1; i < l; i++) {
                StringBuilder path = new StringBuilder();
                try {
                    path.append(stackTrace[i].getClassName());
                    path.append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // When a frame's names cannot be read, depth 4 is recorded but the scan
                    // continues, so a later match replaces it.
                    tables[7] = 4;
                }
                if (path.toString().hashCode() == -1866410439) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Depth 3 is used when taking or walking the stack trace fails.
            tables[7] = 3;
        }
    }

    // main method of decryption
    static final String decrypt (String encrypted) {

        if (tables == null) {
            initTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Class name and method name are joined before hashing, so both must match for two call
        // sites to produce the same iv.
        int iv = (stackTrace[(int)tables[7]].getClassName() + stackTrace[(int)tables[7]].getMethodName()).hashCode();
        int[] mask = (int[]) tables[6];

        // initial counter state
        int sk0 = mask[0] ^ iv;
        // Each state word mixes iv with one mask word; this 128-bit state is what the first block
        // encrypts.
        int sk1 = mask[1] ^ iv;
        int sk2 = mask[2] ^ iv;
        int sk3 = iv ^ mask[3];

        // lookup tables
        int[] keys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        char[] chars = encrypted.toCharArray();

        round:
        for (int i = 0, t = chars.length; i < t; i++) {
            // A block is made at i = 0, 8, 16 and so on by encrypting the previous output, so a
            // 10-char string uses one block for chars 0 to 7 and another for chars 8 and 9.
            if (i % 8 == 0) {
                // encrypt the state to get the keystream for the next 8 chars
                try {
                    // Round key words 0 to 3 are mixed in first; the loop then runs with r = 4,
                    // 12, 20, 28, giving eight table rounds over key words 4 to 35.
                    int s0 = sk0 ^ keys[0];
                    int s1 = sk1 ^ keys[1];
                    int s2 = sk2 ^ keys[2];
                    int s3 = sk3 ^ keys[3];
                    int r = 4;
                    // two table rounds per pass
                    while (r < 36) {
                        int u0 = t0[s0 & 0xff] ^ t1[(s1 >> 8) & 0xff] ^ t2[(s2 >> 16) & 0xff]
                                ^ t3[s3 >>> 24] ^ keys[r];
                        int u1 = t0[s1 & 0xff] ^ t1[(s2 >> 8) & 0xff] ^ t2[(s3 >> 16) & 0xff]
                                ^ t3[s0 >>> 24] ^ keys[r + 1];
                        int u2 = t0[s2 & 0xff] ^ t1[(s3 >> 8) & 0xff] ^ t2[(s0 >> 16) & 0xff]
                                ^ t3[s1 >>> 24] ^ keys[r + 2];
                        int u3 = t0[s3 & 0xff] ^ t1[(s0 >> 8) & 0xff] ^ t2[(s1 >> 16) & 0xff]
                                ^ t3[s2 >>> 24] ^ keys[r + 3];
                        r += 4;
                        s0 = t0[u0 & 0xff] ^ t1[(u1 >> 8) & 0xff] ^ t2[(u2 >> 16) & 0xff]
                                ^ t3[u3 >>> 24] ^ keys[r];
                        s1 = t0[u1 & 0xff] ^ t1[(u2 >> 8) & 0xff] ^ t2[(u3 >> 16) & 0xff]
                                ^ t3[u0 >>> 24] ^ keys[r + 1];
                        s2 = t0[u2 & 0xff] ^ t1[(u3 >> 8) & 0xff] ^ t2[(u0 >> 16) & 0xff]
                                ^ t3[u1 >>> 24] ^ keys[r + 2];
                        s3 = t0[u3 & 0xff] ^ t1[(u0 >> 8) & 0xff] ^ t2[(u1 >> 16) & 0xff]
                                ^ t3[u2 >>> 24] ^ keys[r + 3];
                        r += 4;
                    }

                    // The loop leaves r at 36, so this ninth table round reads key words 36 to 39.
                    int u0 = t0[s0 & 0xff] ^ t1[(s1 >> 8) & 0xff] ^ t2[(s2 >> 16) & 0xff]
                            ^ t3[s3 >>> 24] ^ keys[r];
                    int u1 = t0[s1 & 0xff] ^ t1[(s2 >> 8) & 0xff] ^ t2[(s3 >> 16) & 0xff]
                            ^ t3[s0 >>> 24] ^ keys[r + 1];
                    int u2 = t0[s2 & 0xff] ^ t1[(s3 >> 8) & 0xff] ^ t2[(s0 >> 16) & 0xff]
                            ^ t3[s1 >>> 24] ^ keys[r + 2];
                    int u3 = t0[s3 & 0xff] ^ t1[(s0 >> 8) & 0xff] ^ t2[(s1 >> 16) & 0xff]
                            ^ t3[s2 >>> 24] ^ keys[r + 3];
                    // With r at 40, the final round reads key words 40 to 43, and its result is
                    // both this block's keystream and the state the next block encrypts.
                    r += 4;

                    // last round uses the plain sbox
                    sk0 = ((sbox[u0 & 0xff] & 0xff))
                            ^ ((sbox[(u1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(u2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[u3 >>> 24] << 24)
                            ^ keys[r];
                    sk1 = ((sbox[u1 & 0xff] & 0xff))
                            ^ ((sbox[(u2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(u3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[u0 >>> 24] << 24)
                            ^ keys[r + 1];
                    sk2 = ((sbox[u2 & 0xff] & 0xff))
                            ^ ((sbox[(u3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(u0 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[u1 >>> 24] << 24)
                            ^ keys[r + 2];
                    sk3 = ((sbox[u3 & 0xff] & 0xff))
                            ^ ((sbox[(u0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(u1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[u2 >>> 24] << 24)
                            ^ keys[r + 3];
                } catch (Exception e) {
                    // Any exception while building a block ends the loop, and chars not yet
                    // reached are returned unchanged.
                    break round;
                }
            }

            // xor each char with 16 bits of the keystream
            try {
                // Compound XOR narrows the int to char, keeping its low 16 bits, so even positions
                // use a state word's high half through >> 16 and odd positions its low half; i = 5
                // uses the low 16 bits of sk2.
                switch (i % 8) {
                    case 0: chars[i] ^= sk0 >> 16;
                        break;
                    case 1: chars[i] ^= sk0;
                        break;
                    case 2: chars[i] ^= sk1 >> 16;
                        break;
                    case 3: chars[i] ^= sk1;
                        break;
                    case 4: chars[i] ^= sk2 >> 16;
                        break;
                    case 5:  chars[i] ^= sk2;
                        break;
                    case 6: chars[i] ^= sk3 >> 16;
                        break;
                    case 7:  chars[i] ^= sk3;
                        break;
                }
            } catch (Exception e) {
            }
        }
        return new String(chars);
    }
}
