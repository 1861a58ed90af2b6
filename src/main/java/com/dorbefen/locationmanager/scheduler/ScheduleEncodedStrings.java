/*
 * Turns a string into another of the same length by XORing each char with 16 bits of an AES-128
 * keystream. decrypt is the only entry point. Its first call runs initTables, which builds the
 * S-box, T-tables, round constants and key schedule into the static cache, and findCallerIndex,
 * which records the stack depth to read callers from. Each call then seeds the block with the hash
 * of its caller's class and method, and re-encrypts the block every 8 chars, each output becoming
 * the next input.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleEncodedStrings {

    /**
     * Slots 0 to 6 hold sbox, Te0 to Te3, roundKeys and the initial block, and slot 7 holds the
     * caller depth as an Integer. decrypt reads them by position, so the order set in initTables
     * must not change.
     */
    private static Object[] cache;

    /**
     * rotateRight(0x11223344, 8) gives 0x44112233, since the low byte moves to the top.
     */
    private static final int rotateRight(int x, int n) { return (x << (32 - n)) | (x >>> n); }

    // Builds the AES tables and key schedule. The method name is part of the stack frame matched in findCallerIndex.
    private static final void initTables() {
        // Powers of 3 in GF(2^8)
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            // Multiplies x by 3 modulo 283 (0x11B), so pow[i] is 3^i and pow[255 - i] is its
            // inverse.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        //AES Sbox
        sbox[0] = 99;
        // Runs 255 times, because pow lists each nonzero byte exactly once.
        for (int i = 0; i < 255; i++) {
            int inv = pow[255 - i];
            // Copying the byte into bits 8 to 15 makes the shifts by 4, 5, 6 and 7 left-rotate it
            // by 4, 3, 2 and 1 within the low byte, which the byte cast keeps.
            inv |= inv << 8;
            sbox[pow[i]] = (byte) (inv ^ (inv >> 4 ^ inv >> 5 ^ inv >> 6 ^ inv >> 7) ^ 0x63);
        }
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xFF;
            // Doubles s in GF(2^8); XOR with 283 clears bit 8 when s is 128 or more, so s2 stays a
            // byte. For example, s = 0x80 gives 0x100 ^ 0x11B = 0x1B.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            // Packs bytes 2s, s, s, 3s from low to high; Te1 to Te3 are the same word rotated by
            // 8, 16 and 24 bits.
            int t = s2 ^ ((s ^ s2) << 24 ^ s << 16 ^ s << 8);
            Te0[i] = t;
            Te1[i] = (t << 8 | t >>> 24);
            Te2[i] = (t << 16 | t >>> 16);
            Te3[i] = (t << 24 | t >>> 8);
        }
        // Round constants
        int[] rco = new int[30];
        int rc = 1;
        for (int i = 0; i < 30; i++) {
            rco[i] = rc;
            // Doubling in GF(2^8): 1, 2, 4 ... 128, then 27, 54; only the first 10 are read.
            rc = (rc >>> 7) * 283 ^ rc << 1;
        }
        // AES-128 key (placeholder bytes)
        byte[] aes_key = new byte[16];
        // Compute key schedule
        int[] roundKeys = new int[44];
        // Words 0 to 3 are the key itself.
        for (int i = 0; i < 4; i++) {
            int b = i * 4;
            // Little-endian packing; the top byte needs no mask because the shift discards its
            // sign bits.
            roundKeys[i] = aes_key[b] & 0xFF | (aes_key[b + 1] & 0xFF) << 8 | (aes_key[b + 2] & 0xFF) << 16 | aes_key[b + 3] << 24;
        }
        // Each word is the word four back XORed with the previous one, which is transformed at
        // every fourth index. For example, i = 4 uses rco[0] = 1 and i = 40 uses rco[9].
        for (int i = 4; i < 44; i++) {
            int temp = roundKeys[i - 1];
            if (i % 4 == 0) {
                // Rotating right by 8 on a little-endian word moves the lowest byte to the top, as
                // RotWord requires.
                temp = packWord(sbox, rotateRight(temp, 8)) ^ rco[i / 4 - 1];
            }
            roundKeys[i] = roundKeys[i - 4] ^ temp;
        }
        // Initial block (placeholder values), mixed with the caller's hash in decrypt
        int[] nonce = new int[4];
        // Must be assigned before findCallerIndex runs, since that writes cache[7]; slot 7 holds
        // the caller depth.
        cache = new Object[] { sbox, Te0, Te1, Te2, Te3, roundKeys, nonce, null };
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to a fixed value
    private static final void findCallerIndex() {
        // If reading the trace throws, slot 7 becomes 3. If no frame matches, slot 7 stays null,
        // and unboxing it in decrypt throws NullPointerException.
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int length = trace.length;
            // Starts at 1 to skip the getStackTrace frame itself.
            for (int i = 1; i < length; i++) {
                // A new builder per frame keeps text from earlier frames out of the hash.
                StringBuilder frame = new StringBuilder();
                try {
                    try {
                        frame.append(trace[i].getClassName());
                        frame.append(trace[i].getMethodName());
                    } catch (Exception e) {
                        cache[7] = 4;
                    }
                } finally {
                    // Runs even when append threw, testing whatever text was appended.
                    if (frame.toString().hashCode() == -477084603) {
                        cache[7] = i;
                        // Returning on the first match means the smallest matching depth is kept.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cache[7] = 3;
        }
    }

    // SubWord: applies the S-box to each byte of the word
    private static final int packWord(byte[] sbox, int word) {
        int ret = sbox[14] << 16;
        try {
            // Byte k of the result is the S-box of byte k of word. Every index is masked to 0 to
            // 255, and the top byte needs no mask because the shift drops its sign bits.
            return sbox[(word & 0xFF)] & 0xFF | (sbox[(word >> 8 & 0xFF)] & 0xFF) << 8 | (sbox[(word >> 16 & 0xFF)] & 0xFF) << 16 | sbox[(word >> 24 & 0xFF)] << 24;
        } catch (Exception ignored) { }
        try {
            ret = sbox[(word & 0x7F)] >> 8;
        } catch (Exception ignored) { }
        return ret;
    }

    /**
     * XOR with a keystream, so output length always equals input length, an empty string returns
     * empty, and running the result through again from the same caller restores the input.
     */
    static final String decrypt(String value) {
        // The tables are built on the first call and reused by every later call.
        if (cache == null) {
            initTables();
        }
        // Taken inside decrypt so the depth in slot 7 counts from this frame.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The depth at which findCallerIndex found initTables's frame: here, the caller of decrypt.
        int callerIndex = (Integer) cache[7];
        // The keystream depends on which class and method sit at this depth, so the same input
        // gives different output from different callers.
        int callerHash = (trace[callerIndex].getClassName() + trace[callerIndex].getMethodName()).hashCode();
        int[] nonce = (int[]) cache[6];
        // The same hash goes into all four words, so callers whose hashes are equal get the same
        // keystream.
        int s0 = nonce[0] ^ callerHash;
        int s1 = nonce[1] ^ callerHash;
        int s2 = nonce[2] ^ callerHash;
        int s3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) cache[5];
        int[] Te0 = (int[]) cache[1];
        int[] Te1 = (int[]) cache[2];
        int[] Te2 = (int[]) cache[3];
        int[] Te3 = (int[]) cache[4];
        byte[] sbox = (byte[]) cache[0];
        // toCharArray returns a new array, so value itself is not changed; a null value throws
        // NullPointerException here.
        char[] chars = value.toCharArray();

        for (int pos = 0; pos < chars.length; pos++) {
            // Each encrypted block gives 128 bits, 16 per char, so a new block is needed every 8
            // chars: pos 0 and 8 trigger it, pos 1 to 7 reuse it.
            if (pos % 8 == 0) {
                // Encrypt the current block; the result is the keystream for the next 8 chars and the next block
                try {
                    // Initial AddRoundKey; each state word is one column with its first byte
                    // lowest.
                    int a0 = s0 ^ roundKeys[0];
                    int a1 = s1 ^ roundKeys[1];
                    int a2 = s2 ^ roundKeys[2];
                    int a3 = s3 ^ roundKeys[3];
                    int r = 4;
                    // Two rounds per pass; r runs 4, 12, 20, 28 for 8 rounds, then one more full
                    // round and the final round make the 10 rounds of AES-128, ending on
                    // roundKeys[40..43].
                    while (r < 36) {
                        // Each line computes one output column: byte k comes from word (j + k) mod
                        // 4 (ShiftRows), and the T-table lookups perform SubBytes and MixColumns
                        // together before the round key is XORed in. The top byte uses >>> so a
                        // negative word still gives an index from 0 to 255.
                        int b0 = Te0[a0 & 0xFF] ^ Te1[a1 >> 8 & 0xFF] ^ Te2[a2 >> 16 & 0xFF] ^ Te3[a3 >>> 24] ^ roundKeys[r];
                        int b1 = Te0[a1 & 0xFF] ^ Te1[a2 >> 8 & 0xFF] ^ Te2[a3 >> 16 & 0xFF] ^ Te3[a0 >>> 24] ^ roundKeys[r + 1];
                        int b2 = Te0[a2 & 0xFF] ^ Te1[a3 >> 8 & 0xFF] ^ Te2[a0 >> 16 & 0xFF] ^ Te3[a1 >>> 24] ^ roundKeys[r + 2];
                        int b3 = Te0[a3 & 0xFF] ^ Te1[a0 >> 8 & 0xFF] ^ Te2[a1 >> 16 & 0xFF] ^ Te3[a2 >>> 24] ^ roundKeys[r + 3];
                        r += 4;
                        a0 = Te0[b0 & 0xFF] ^ Te1[b1 >> 8 & 0xFF] ^ Te2[b2 >> 16 & 0xFF] ^ Te3[b3 >>> 24] ^ roundKeys[r];
                        a1 = Te0[b1 & 0xFF] ^ Te1[b2 >> 8 & 0xFF] ^ Te2[b3 >> 16 & 0xFF] ^ Te3[b0 >>> 24] ^ roundKeys[r + 1];
                        a2 = Te0[b2 & 0xFF] ^ Te1[b3 >> 8 & 0xFF] ^ Te2[b0 >> 16 & 0xFF] ^ Te3[b1 >>> 24] ^ roundKeys[r + 2];
                        a3 = Te0[b3 & 0xFF] ^ Te1[b0 >> 8 & 0xFF] ^ Te2[b1 >> 16 & 0xFF] ^ Te3[b2 >>> 24] ^ roundKeys[r + 3];
                        r += 4;
                    }
                    int b0 = Te0[a0 & 0xFF] ^ Te1[a1 >> 8 & 0xFF] ^ Te2[a2 >> 16 & 0xFF] ^ Te3[a3 >>> 24] ^ roundKeys[r];
                    int b1 = Te0[a1 & 0xFF] ^ Te1[a2 >> 8 & 0xFF] ^ Te2[a3 >> 16 & 0xFF] ^ Te3[a0 >>> 24] ^ roundKeys[r + 1];
                    int b2 = Te0[a2 & 0xFF] ^ Te1[a3 >> 8 & 0xFF] ^ Te2[a0 >> 16 & 0xFF] ^ Te3[a1 >>> 24] ^ roundKeys[r + 2];
                    int b3 = Te0[a3 & 0xFF] ^ Te1[a0 >> 8 & 0xFF] ^ Te2[a1 >> 16 & 0xFF] ^ Te3[a2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    // Final round
                    s0 = sbox[b0 & 0xFF] & 0xFF ^ (sbox[b1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b3 >>> 24] << 24 ^ roundKeys[r];
                    s1 = sbox[b1 & 0xFF] & 0xFF ^ (sbox[b2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b0 >>> 24] << 24 ^ roundKeys[r + 1];
                    s2 = sbox[b2 & 0xFF] & 0xFF ^ (sbox[b3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b1 >>> 24] << 24 ^ roundKeys[r + 2];
                    s3 = sbox[b3 & 0xFF] & 0xFF ^ (sbox[b0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[b1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b2 >>> 24] << 24 ^ roundKeys[r + 3];
                } catch (Exception e) {
                    // Stops transforming; chars from here on are returned unchanged.
                    break;
                }
            }
            // Even positions take the high 16 bits of a word, odd ones the low 16 through the char
            // cast; for pos 2 and 3 that is s1 >> 16 and s1.
            switch (pos % 8) {
                case 0:
                    chars[pos] = ((char) (s0 >> 16 ^ chars[pos]));
                    break;
                case 1:
                    // The compound ^= narrows s0 to char, keeping its low 16 bits, the same as the
                    // explicit casts in cases 5 and 7.
                    chars[pos] ^= s0;
                    break;
                case 2:
                    chars[pos] = ((char) (s1 >> 16 ^ chars[pos]));
                    break;
                case 3:
                    chars[pos] ^= s1;
                    break;
                case 4:
                    chars[pos] = ((char) (s2 >> 16 ^ chars[pos]));
                    break;
                case 5:
                    chars[pos] = ((char) (s2 ^ chars[pos]));
                    break;
                case 6:
                    chars[pos] = ((char) (s3 >> 16 ^ chars[pos]));
                    break;
                case 7:
                    chars[pos] = ((char) (s3 ^ chars[pos]));
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }
}
