public final class Md5Base64 {
    private static int[] state = new int[4];
    private static char[] alphabet;

    // resets the state and returns the md5 hash of the first msgLen bytes as a hex string; one call
    // at a time, since all callers share the state
    public static final synchronized String digest(final byte[] msg, int msgLen) {
        // init state with hard-coded values
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        // calculate the hash and return it
        return md5Hex(msg, msgLen);
    }

    /**
     * Accepts a byte array and returns its md5 hash as a hex string.
     *
     * @param message                byte [], the text we want to calculate the hash for
     * @param statedMessageLength int  the number of bytes of the message to hash
     * @return String, the md5 hash of the given byte array as a hex string.
     */
    private static final String md5Hex(final byte[] message, final int statedMessageLength) {
        long msgLength = (long) statedMessageLength * 8; // actual message length in bits

        try {
            // Process a complete set of 512 bit chunks.
            int[] bitChunk = new int[16]; // represents the 512 bit chunk

            // Only whole 64-byte blocks are consumed here; the tail, which may be empty, is copied
            // and padded below.
            for (int i = 0; i + 64 <= statedMessageLength; i += 64) {
                // limit the number of bytes to 64 per 512 bit chunk
                for(int j=0; j<64; j+=4) {
                    // compose a set of 16 x 32-bit words
                    bitChunk[j >> 2] = (message[i+j+3] & 0xff) << 24 |
                            (message[i+j+2] & 0xff) << 16 |
                            (message[i+j+1] & 0xff) << 8 |
                            (message[i+j] & 0xff);
                }
                processBlock(bitChunk);
            }

            // At this point, we have less than 512 bits remaining to be processed. They are
            // found in the final 64 byte partial array that follows. Bytes must be added, as
            // appropriate, to fill this final 64 byte array, a one-bit, followed by a series of
            // zero bits, followed by the length. Since a one-bit is always added, if the remaining
            // message is 56 bytes or longer, then 2 processBlocks are required: the first one
            // completes the current block, and an additional one processes the length.

            byte[] finalBytes = new byte[64];
            // Same as msgLen mod 64, e.g. 130 bytes leaves 2 bytes after two full blocks, read
            // from offset 128.
            int i = statedMessageLength & 0x3f; // the remaining bytes after all full 64-byte chunks (<64)
            int off = (statedMessageLength/64) * 64; // calculate offset to beginning of partial byte array
            int j;

            for (j=0; j<i; j++) { // fill final with remaining bytes
                finalBytes[j] = message[j+off];
            }

            finalBytes[j++] = (byte)0x80; // add the one bit

            // After the 0x80 byte fewer than 8 bytes remain for the length once i is 56 or more,
            // so this block is filled with zeros and hashed, and the length goes into a further
            // block.
            if ((63-i) < 8) { // 8 is sizeof long in bytes.
                for (; j<64; j++) {
                    finalBytes[j] = 0;
                }

                for(j=0; j<64; j+=4) {
                    // compose a set of 16 x 32-bit words
                    bitChunk[j >> 2] = (finalBytes[j+3] & 0xff) << 24 |
                            (finalBytes[j+2] & 0xff) << 16 |
                            (finalBytes[j+1] & 0xff) << 8 |
                            (finalBytes[j] & 0xff);
                }
                // Restarting at 0 makes the loop below zero the whole reused array, wiping the
                // tail bytes already hashed.
                j = 0; // the last block holds only zeros and the length

                processBlock(bitChunk); // get current value prior to adding final chunk
            }

            // Add bytes to fill the remaining 448 bits
            for (; j<56; j++) {
                finalBytes[j] = 0;
            }

            // append message length, in bits, in little-endian, by writing byte by byte
            for (j=56; j>=0; j-=8) {
                // Writes the 64-bit bit count low byte first into bytes 56..63, e.g. 3 bytes gives
                // 24 in byte 56 and zeros after it.
                finalBytes[(j/8) + 56] = (byte)((msgLength >> j) & 0xff);
            }

            // compose a set of 16 x 32-bit words
            for(j=0; j<64; j+=4) {
                bitChunk[j >> 2] = (finalBytes[j+3] & 0xff) << 24 |
                        (finalBytes[j+2] & 0xff) << 16 |
                        (finalBytes[j+1] & 0xff) << 8 |
                        (finalBytes[j] & 0xff);
            }

            processBlock(bitChunk);
        } catch (Exception something) {
            // errors are ignored; the current state is returned
        }

        // Reads and shifts state in place, so state is left changed after each call and is only
        // valid again once digest resets it.
        return wordsToHex(state, 4);
    }

    /**
     * Consumes the words it prints: each one is shifted right 8 bits per byte and ends up as 0 or
     * -1.
     */
    private static final String wordsToHex(int [] a, int words) {
        String hash = ""; // the final result to be returned

        // each word is written low byte first

        for (int outerLoop=0; outerLoop < words; ++outerLoop) {
            for (int i=0; i<4; ++i) {
                // High nibble first, so each byte gives exactly two lowercase hex digits, keeping
                // leading zeros.
                hash += Integer.toString((a[outerLoop] >> 4) & 0x0F, 16);
                hash += Integer.toString((a[outerLoop] & 0x0F), 16);
                a[outerLoop] = a[outerLoop] >> 8;
            }
        }

        return hash;
    }

    private static final int roundF(int x, int y, int z) {
        return (z ^ (x & (y ^ z)));
    }

    private static final int roundG(int x, int y, int z) {
        return (y ^ (z & (x ^ y)));
    }

    private static final int roundH(int x, int y, int z) {
        return (x ^ y ^ z);
    }

    private static final int roundI(int x, int y, int z) {
        return (y ^ (x | (~z)));
    }

    /**
     * x is a long because the additive constants above 0x7fffffff are long literals; the sum is
     * cut back to 32 bits when added to the int a.
     */
    private static final int rotateStep(final int round, int a, final int b, final long x, final int s) {
        a += round + x;
        // A 32-bit left rotation; s is always 4 to 23 here, so neither shift count reaches 32.
        a = ((a << s) | (a >>> (32-s))) + b;
        return a;
    }

    /**
     * Combines one 16-word block into the shared static state; blocks must be fed in message order
     * and calls must not overlap, since all callers share state.
     */
    private static final void processBlock(int[] x) {
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        // Round 1
        a = rotateStep(roundF(b, c, d), a, b, x[0] + 0xd76aa478L, 7);
        d = rotateStep(roundF(a, b, c), d, a, x[1] + 0xe8c7b756L, 12);
        c = rotateStep(roundF(d, a, b), c, d, x[2] + 0x242070dbL, 17);
        b = rotateStep(roundF(c, d, a), b, c, x[3] + 0xc1bdceeeL, 22);

        a = rotateStep(roundF(b, c, d), a, b, x[4] + 0xf57c0fafL, 7);
        d = rotateStep(roundF(a, b, c), d, a, x[5] + 0x4787c62aL, 12);
        c = rotateStep(roundF(d, a, b), c, d, x[6] + 0xa8304613L, 17);
        b = rotateStep(roundF(c, d, a), b, c, x[7] + 0xfd469501L, 22);

        a = rotateStep(roundF(b, c, d), a, b, x[8] + 0x698098d8L, 7);
        d = rotateStep(roundF(a, b, c), d, a, x[9] + 0x8b44f7afL, 12);
        c = rotateStep(roundF(d, a, b), c, d, x[10] + 0xffff5bb1L, 17);
        b = rotateStep(roundF(c, d, a), b, c, x[11] + 0x895cd7beL, 22);

        a = rotateStep(roundF(b, c, d), a, b, x[12] + 0x6b901122L, 7);
        d = rotateStep(roundF(a, b, c), d, a, x[13] + 0xfd987193L, 12);
        c = rotateStep(roundF(d, a, b), c, d, x[14] + 0xa679438eL, 17);
        b = rotateStep(roundF(c, d, a), b, c, x[15] + 0x49b40821L, 22);

        // Round 2
        a = rotateStep(roundG(b, c, d), a, b, x[1] + 0xf61e2562L, 5);
        d = rotateStep(roundG(a, b, c), d, a, x[6] + 0xc040b340L, 9);
        c = rotateStep(roundG(d, a, b), c, d, x[11] + 0x265e5a51L, 14);
        b = rotateStep(roundG(c, d, a), b, c, x[0] + 0xe9b6c7aaL, 20);

        a = rotateStep(roundG(b, c, d), a, b, x[5] + 0xd62f105dL, 5);
        d = rotateStep(roundG(a, b, c), d, a, x[10] + 0x02441453L, 9);
        c = rotateStep(roundG(d, a, b), c, d, x[15] + 0xd8a1e681L, 14);
        b = rotateStep(roundG(c, d, a), b, c, x[4] + 0xe7d3fbc8L, 20);

        a = rotateStep(roundG(b, c, d), a, b, x[9] + 0x21e1cde6L, 5);
        d = rotateStep(roundG(a, b, c), d, a, x[14] + 0xc33707d6L, 9);
        c = rotateStep(roundG(d, a, b), c, d, x[3] + 0xf4d50d87L, 14);
        b = rotateStep(roundG(c, d, a), b, c, x[8] + 0x455a14edL, 20);

        a = rotateStep(roundG(b, c, d), a, b, x[13] + 0xa9e3e905L, 5);
        d = rotateStep(roundG(a, b, c), d, a, x[2] + 0xfcefa3f8L, 9);
        c = rotateStep(roundG(d, a, b), c, d, x[7] + 0x676f02d9L, 14);
        b = rotateStep(roundG(c, d, a), b, c, x[12] + 0x8d2a4c8aL, 20);

        // Round 3
        a = rotateStep(roundH(b, c, d), a, b, x[5] + 0xfffa3942L, 4);
        d = rotateStep(roundH(a, b, c), d, a, x[8] + 0x8771f681L, 11);
        c = rotateStep(roundH(d, a, b), c, d, x[11] + 0x6d9d6122L, 16);
        b = rotateStep(roundH(c, d, a), b, c, x[14] + 0xfde5380cL, 23);

        a = rotateStep(roundH(b, c, d), a, b, x[1] + 0xa4beea44L, 4);
        d = rotateStep(roundH(a, b, c), d, a, x[4] + 0x4bdecfa9L, 11);
        c = rotateStep(roundH(d, a, b), c, d, x[7] + 0xf6bb4b60L, 16);
        b = rotateStep(roundH(c, d, a), b, c, x[10] + 0xbebfbc70L, 23);

        a = rotateStep(roundH(b, c, d), a, b, x[13] + 0x289b7ec6L, 4);
        d = rotateStep(roundH(a, b, c), d, a, x[0] + 0xeaa127faL, 11);
        c = rotateStep(roundH(d, a, b), c, d, x[3] + 0xd4ef3085L, 16);
        b = rotateStep(roundH(c, d, a), b, c, x[6] + 0x04881d05L, 23);

        a = rotateStep(roundH(b, c, d), a, b, x[9] + 0xd9d4d039L, 4);
        d = rotateStep(roundH(a, b, c), d, a, x[12] + 0xe6db99e5L, 11);
        c = rotateStep(roundH(d, a, b), c, d, x[15] + 0x1fa27cf8L, 16);
        b = rotateStep(roundH(c, d, a), b, c, x[2] + 0xc4ac5665L, 23);

        // Round 4
        a = rotateStep(roundI(b, c, d), a, b, x[0] + 0xf4292244L, 6);
        d = rotateStep(roundI(a, b, c), d, a, x[7] + 0x432aff97L, 10);
        c = rotateStep(roundI(d, a, b), c, d, x[14] + 0xab9423a7L, 15);
        b = rotateStep(roundI(c, d, a), b, c, x[5] + 0xfc93a039L, 21);

        a = rotateStep(roundI(b, c, d), a, b, x[12] + 0x655b59c3L, 6);
        d = rotateStep(roundI(a, b, c), d, a, x[3] + 0x8f0ccc92L, 10);
        c = rotateStep(roundI(d, a, b), c, d, x[10] + 0xffeff47dL, 15);
        b = rotateStep(roundI(c, d, a), b, c, x[1] + 0x85845dd1L, 21);

        a = rotateStep(roundI(b, c, d), a, b, x[8] + 0x6fa87e4fL, 6);
        d = rotateStep(roundI(a, b, c), d, a, x[15] + 0xfe2ce6e0L, 10);
        c = rotateStep(roundI(d, a, b), c, d, x[6] + 0xa3014314L, 15);
        b = rotateStep(roundI(c, d, a), b, c, x[13] + 0x4e0811a1L, 21);

        a = rotateStep(roundI(b, c, d), a, b, x[4] + 0xf7537e82L, 6);
        d = rotateStep(roundI(a, b, c), d, a, x[11] + 0xbd3af235L, 10);
        c = rotateStep(roundI(d, a, b), c, d, x[2] + 0x2ad7d2bbL, 15);
        b = rotateStep(roundI(c, d, a), b, c, x[9] + 0xeb86d391L, 21);

        // Update state vector
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Fills 64 entries in index order A-Z, a-z, 0-9, '+', '/', so a 6-bit value 0..63 maps
     * straight to its character.
     */
    private static final void initAlphabet() {
        char c = 'A';

        alphabet = new char[64];

        int i = 0;
        for (c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        for (c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        for (c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        alphabet[i++] = '+';
        alphabet[i++] = '/';
    }

    /**
     * Function takes a byte array as input and returns a base64 representation.
     *
     * @param bytes  the byte array to be converted
     * @return a base64 String representing the input byte array
     */
    public static final synchronized String encodeBase64(byte[] bytes) {
        if (alphabet == null) {
            initAlphabet(); // initialize the alphabet if required
        }

        int byteLen = bytes.length;

        // Number of significant output chars, rounded up, e.g. 4 bytes need 6; any position at or
        // beyond this becomes '='.
        int encodeLen = ((4 * byteLen) + 2) / 3; // chars required to encode byteLen

        // Rounded up to a whole group so the output length is always a multiple of 4, e.g. 4 bytes
        // give 8 chars.
        byteLen = ((byteLen + 2) / 3) * 3;  // multiple of 3

        char[] base64 = new char[(byteLen/3) * 4]; // char array to hold base 64 representation

        for (int i=0, off=0; off < bytes.length; ) {
            // process 3 byte chunks calculated above or what remains in the byte array
            int b1 = bytes[off++] & 0xFF;   // mask byte fields
            // Past the end a missing byte reads as zero, so the last partial group only adds zero
            // bits.
            int b2 = (off < bytes.length) ? bytes[off++] & 0xFF : 0;
            int b3 = (off < bytes.length) ? bytes[off++] & 0xFF : 0;

            int o1 = b1 >>> 2;  // upper 6 bits of the first byte
            int o2 = ((b1 & 0x03) << 4) | (b2 >>> 4);   // lower 2 bits of the first byte, upper 4 of the second
            int o3 = ((b2 & 0x0F) << 2) | (b3 >>> 6);   // lower 4 bits of the second byte, upper 2 of the third
            int o4 = b3 & 0x3F;                         // lower 6 bits of the third byte

            // convert each 6 bit (0-63) set to a base 64 character or encode '=' as required
            base64[i++] = alphabet[o1];
            base64[i++] = alphabet[o2];
            // i has already moved past the first two chars, so only the third and fourth of a
            // group can turn into padding.
            base64[i] = (i < encodeLen) ?  alphabet[o3] : '=';
            i++;
            base64[i] = (i < encodeLen) ?  alphabet[o4] : '=';
            i++;
        }

        // Cleared after every call, so each call rebuilds the table in initAlphabet; calls do not
        // overlap, so no other call is still reading it.
        alphabet = null;    // purge the alphabet for subsequent calls

        // construct new String on base 64 chars and return it
        return new String(base64);
    }
}
