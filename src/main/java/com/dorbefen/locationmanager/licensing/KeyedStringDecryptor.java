/*
 * Transforms a string by XORing each char with a keystream from a table-driven block cipher whose
 * tables are built the way AES builds its S-box, round tables and key schedule. On first use,
 * initTables builds those tables and stores them in the shared static array; locateCallerFrame
 * then records a stack depth there. Each decrypt call hashes the class and method name found at
 * that depth to seed a 128-bit state. It encrypts the state once per 8 chars and spends its four
 * words as 16-bit halves. The keystream never depends on the text, so applying decrypt twice with
 * the same seed returns the input.
 */
package com.dorbefen.locationmanager.licensing;

public class KeyedStringDecryptor {
	/**
	 * Filled once by initTables: index 0 holds the substitution bytes, 1–4 the round tables, 5 the
	 * 44 expanded key words, 6 four words XORed into the seed, and 7 the stack index, as an
	 * Integer, of the frame that seeds the keystream.
	 */
	private static Object[] tables;

	/**
	 * For a 10-char input, blocks are computed at pos 0 and pos 8, so the last two chars use the
	 * first half of the second block.
	 */
	static final String decrypt(String str) {
		if (tables == null) {
			initTables();
		}

		// The caller's class and method name seed the keystream.
		StackTraceElement[] _strings = Thread.currentThread().getStackTrace();
		// tables[7] was fixed during initialization and is reused unchanged on every later call.
		String base = _strings[(Integer) tables[7]].getClassName() + _strings[(Integer) tables[7]].getMethodName();
		// The same hash goes into all four state words, each XORed with a different word of
		// tables[6].
		int i1 = base.hashCode() ^ ((int[]) tables[6])[0];
		int i2 = base.hashCode() ^ ((int[]) tables[6])[1];
		int i3 = base.hashCode() ^ ((int[]) tables[6])[2];
		int i0 = base.hashCode() ^ ((int[]) tables[6])[3];

		int[] _key = (int[]) tables[5];
		int[] T1 = (int[]) tables[1];
		int[] T2 = (int[]) tables[2];
		int[] T3 = (int[]) tables[3];
		int[] T4 = (int[]) tables[4];
		byte[] _two = (byte[]) tables[0];
		char[] _chars = str.toCharArray();
		boolean _bdone = true;
		while (_bdone) {
			try {
				for (int pos = 0, j = _chars.length; pos < j; pos++) {
					// Every 8 chars the state is run through one cipher block to extend the keystream.
					if (pos % 8 == 0) {
						int e, f, g, h;
						int x1 = i1 ^ _key[0];
						int x2 = i2 ^ _key[1];
						int x3 = i3 ^ _key[2];
						int x4 = i0 ^ _key[3];
						// Words 0–3 were XORed in above; each pass applies two rounds with words
						// R..R+7, so four passes consume words 4–35 and leave R at 36.
						int R = 4;
						while (R < 36) {
							e = T1[x1 & 0xff] ^ T2[x2 >> 8 & 0xff] ^ T3[x3 >> 16 & 0xff] ^ T4[x4 >>> 24] ^ _key[R];
							f = T1[x2 & 0xff] ^ T2[x3 >> 8 & 0xff] ^ T3[x4 >> 16 & 0xff] ^ T4[x1 >>> 24] ^ _key[R + 1];
							g = T1[x3 & 0xff] ^ T2[x4 >> 8 & 0xff] ^ T3[x1 >> 16 & 0xff] ^ T4[x2 >>> 24] ^ _key[R + 2];
							h = T1[x4 & 0xff] ^ T2[x1 >> 8 & 0xff] ^ T3[x2 >> 16 & 0xff] ^ T4[x3 >>> 24] ^ _key[R + 3];
							x1 = T1[e & 0xff] ^ T2[f >> 8 & 0xff] ^ T3[g >> 16 & 0xff] ^ T4[h >>> 24] ^ _key[R + 4];
							x2 = T1[f & 0xff] ^ T2[g >> 8 & 0xff] ^ T3[h >> 16 & 0xff] ^ T4[e >>> 24] ^ _key[R + 5];
							x3 = T1[g & 0xff] ^ T2[h >> 8 & 0xff] ^ T3[e >> 16 & 0xff] ^ T4[f >>> 24] ^ _key[R + 6];
							x4 = T1[h & 0xff] ^ T2[e >> 8 & 0xff] ^ T3[f >> 16 & 0xff] ^ T4[g >>> 24] ^ _key[R + 7];
							R += 8;
						}
						// This round uses words 36–39; the last round below uses only the byte
						// table and words 40–43, and its result becomes the next state.
						e = T1[x1 & 0xff] ^ T2[x2 >> 8 & 0xff] ^ T3[x3 >> 16 & 0xff] ^ T4[x4 >>> 24] ^ _key[R];
						f = T1[x2 & 0xff] ^ T2[x3 >> 8 & 0xff] ^ T3[x4 >> 16 & 0xff] ^ T4[x1 >>> 24] ^ _key[R + 1];
						g = T1[x3 & 0xff] ^ T2[x4 >> 8 & 0xff] ^ T3[x1 >> 16 & 0xff] ^ T4[x2 >>> 24] ^ _key[R + 2];
						h = T1[x4 & 0xff] ^ T2[x1 >> 8 & 0xff] ^ T3[x2 >> 16 & 0xff] ^ T4[x3 >>> 24] ^ _key[R + 3];
						R += 4;
						// The top byte is left sign-extended, but the shift by 24 drops every bit
						// above the low eight, so it contributes exactly one byte.
						i1 = _two[e & 0xff] & 0xff ^ (_two[f >> 8 & 0xff] & 0xff) << 8
								^ (_two[g >> 16 & 0xff] & 0xff) << 16 ^ _two[h >>> 24] << 24 ^ _key[R];
						i2 = _two[f & 0xff] & 0xff ^ (_two[g >> 8 & 0xff] & 0xff) << 8
								^ (_two[h >> 16 & 0xff] & 0xff) << 16 ^ _two[e >>> 24] << 24 ^ _key[R + 1];
						i3 = _two[g & 0xff] & 0xff ^ (_two[h >> 8 & 0xff] & 0xff) << 8
								^ (_two[e >> 16 & 0xff] & 0xff) << 16 ^ _two[f >>> 24] << 24 ^ _key[R + 2];
						i0 = _two[h & 0xff] & 0xff ^ (_two[e >> 8 & 0xff] & 0xff) << 8
								^ (_two[f >> 16 & 0xff] & 0xff) << 16 ^ _two[g >>> 24] << 24 ^ _key[R + 3];
					}
					// Even positions take a word's high 16 bits, and odd positions its low 16 bits
					// through the char narrowing, which compound ^= also performs. Position 9, for
					// example, uses the low half of i1 from the block made at position 8.
					switch (pos % 8) {
						case 0:
							_chars[pos] = (char) (((int) _chars[pos]) ^ (i1 >> 16));
							break;
						case 1:
							_chars[pos] ^= i1;
							break;
						case 2:
							_chars[pos] = (char) (((int) _chars[pos]) ^ (i2 >> 16));
							break;
						case 3:
							_chars[pos] ^= i2;
							break;
						case 4:
							_chars[pos] = (char) (((int) _chars[pos]) ^ (i3 >> 16));
							break;
						case 5:
							_chars[pos] = (char) (((int) _chars[pos]) ^ i3);
							break;
						case 6:
							_chars[pos] = (char) (((int) _chars[pos]) ^ (i0 >> 16));
							break;
						case 7:
							_chars[pos] = (char) (((int) _chars[pos]) ^ i0);
							break;
					}
				}
				// The body runs once; if it throws, the chars already XORed stay changed and are
				// returned.
				_bdone = false;
			} catch (Exception ex) {
				_bdone = false;
			}
		}
		return new String(_chars);
	}

	/**
	 * Substitutes each byte of bits through the table and keeps byte order; every index is masked
	 * to 0..255, so a 256-entry table always returns from the first try.
	 */
	private static final int subWord(byte[] _four, int bits) {
		int ret = _four[14] << 16;

		try {
			int s1 = (_four[bits & 0xFF] & 0xFF);
			int s0 = ((_four[bits >> 8 & 0xFF] & 0xFF) << 8);
			int s2 = ((_four[bits >> 16 & 0xFF] & 0xFF) << 16);
			int s3 = (_four[bits >> 24 & 0xFF] << 24);
			return s1 | s0 | s2 | s3;
		} catch (Exception e) {}

		try {
			ret = (_four[bits & 0x7f] >> 8);
		} catch (Exception e) {}

		return ret;
	}

	/**
	 * Java uses only the low five bits of a shift count, so << -8 acts as << 24; 0x11223344
	 * becomes 0x44112233.
	 */
	private static final int rotateRight(int a, int bits) {
		return (a << (-bits)) | (a >>> bits);
	}

	private static final void initTables() {
		int[] _alog = new int[256];
		byte[] _two = new byte[256];
		int[] T1 = new int[256];
		int[] T2 = new int[256];
		int[] T3 = new int[256];
		int[] T4 = new int[256];
		int[] _key = new int[30];
		int R = 1;
		// R ^= 2R multiplies R by 3 in GF(2^8) reduced by 0x11b, so _alog lists powers of 3: 1, 3,
		// 5, 15, ...
		for (int base = 0; base < 256; ++base) {
			_alog[base] = R;
			R ^= (R << 1) ^ ((R >>> 7) * 0x11b);
		}
		_two[0] = 0x63;
		// S-box, round tables and round constants.
		try {
			// Powers repeat every 255 steps, so _alog[255 - i] is the inverse of _alog[i];
			// doubling the byte lets the four shifts act as rotations of the affine step. Index 0
			// has no inverse and was set before the loop.
			for (int i = 0; i < 255; ++i) {
				int r2 = _alog[255 - i];
				r2 |= r2 << 8;
				r2 ^= (r2 >> 4) ^ (r2 >> 5) ^ (r2 >> 6) ^ (r2 >> 7);
				r2 ^= 0x63;
				_two[_alog[i]] = (byte) (r2 & 0xff);
			}
			// t2 packs the bytes 2t, t, t, 3t from low to high; T2, T3 and T4 are that word
			// rotated left by 8, 16 and 24 bits.
			for (int i = 0; i < 256; ++i) {
				int t = (int) _two[i] & 0xff;
				int t1 = (t << 1) ^ ((t >>> 7) * 0x11b);
				int t2 = t1 ^ ((t1 ^ t) << 24 ^ (t << 16) ^ (t << 8));
				T1[i] = t2;
				T2[i] = (t2 << 8) | (t2 >>> 24);
				T3[i] = (t2 << 16) | (t2 >>> 16);
				T4[i] = (t2 >>> 8) | (t2 << 24);
			}
			R = 1;
			// Round constants are repeated doublings of 1 (1, 2, 4, ..., 0x80, 0x1b, ...); the key
			// schedule reads indices 0–9 only.
			for (int i = 0; i < 30; ++i) {
				_key[i] = R;
				R = (R >>> 7) * 0x11b ^ (R << 1);
			}
		} catch (Exception e) {}

		byte[] _four = new byte[16];
		try {
			_four[0] = 0;
			_four[1] = 0;
			_four[2] = 0;
			_four[3] = 0;
			_four[4] = 0;
			_four[5] = 0;
			_four[6] = 0;
			_four[7] = 0;
		} catch (Exception e) {}
		try {
			_four[8] = 0;
			_four[9] = 0;
			_four[10] = 0;
			_four[11] = 0;
			_four[12] = 0;
			_four[13] = 0;
			_four[14] = 0;
			_four[15] = 0;
		} catch (Exception e) {}

		// Key schedule: 4 words from the key bytes, expanded to 44.
		int[] _key0 = new int[44];
		try {
			for (int w = 0; w < 4; w++) {
				// Each group of four bytes is read little-endian into one key word.
				_key0[w] = _four[4 * w] & 0xff | (_four[4 * w + 1] & 0xff) << 8
						| (_four[4 * w + 2] & 0xff) << 16 | _four[4 * w + 3] << 24;
			}
		} catch (Exception e) {}
		try {
			// Word 4 = word 0 ^ (subWord(rotated word 3) ^ 1); words not divisible by 4 are just
			// word i-4 ^ word i-1.
			for (int i = 4; i < 44; i++) {
				int temp = _key0[i - 1];
				if (i % 4 == 0) {
					temp = subWord(_two, rotateRight(temp, 8)) ^ _key[i / 4 - 1];
				}
				_key0[i] = _key0[i - 4] ^ temp;
			}
		} catch (Exception e) {}

		// Index 7 starts null; decrypt unboxes it as an Integer, so locateCallerFrame must set it
		// before decrypt continues.
		tables = new Object[] {
				_two,
				T1, T2, T3, T4,
				_key0,
				new int[4],
				null
		};

		// Runs inside the first decrypt call, so the scanned stack includes the code that
		// triggered initialization.
		locateCallerFrame();
	}

	// Remembers the stack depth of the frame whose class and method name match the expected hash.
	private static final void locateCallerFrame() {
		try {
			StackTraceElement[] frames = Thread.currentThread().getStackTrace();
			for (int i = 1, count = frames.length; i < count; i++) {
				StringBuilder b = new StringBuilder();
				try {
					try {
						b.append(frames[i].getClassName());
						b.append(frames[i].getMethodName());
					} catch (Exception e) {
						tables[7] = 4;
					}
				} finally {
					// Hashing in finally means a frame whose names failed to read is still
					// compared using whatever was appended; the first match stops the scan and
					// overrides the catch's index.
					int base = b.toString().hashCode();
					switch (base) {
						case -739281512:
							tables[7] = i;
							return;
					}
				}
			}
		} catch (Exception ex) {
			tables[7] = 3;
		}
	}
}
