/*
 * Turns bytes into Base64 text using the standard 64-character alphabet with '=' padding. encode
 * passes the whole array to encodeBytes, which sizes one output buffer and encodes each full
 * three-byte group through encodeBlock. It also inserts a newline after every 76 output characters
 * and pads a final group of one or two bytes. The alphabet is fixed once in the static initializer
 * and shared by every call.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Base64 {
    
    /**
     * Index i holds the character for the 6-bit value i, so encodeBlock can map each group
     * straight to an output byte.
     */
    private static final byte[] alphabet;
    
    /**
     * Holds the same 64 characters as the string in the static block and is used only when that
     * string cannot be encoded as UTF-8.
     */
    private static final byte[] defaultAlphabet = {
                                            (byte) 'A', (byte) 'B', 
                                            (byte) 'C', (byte) 'D', 
                                            (byte) 'E', (byte) 'F', 
                                            (byte) 'G', (byte) 'H', 
                                            (byte) 'I', (byte) 'J',
                                            (byte) 'K', (byte) 'L', 
                                            (byte) 'M', (byte) 'N', 
                                            (byte) 'O', (byte) 'P', 
                                            (byte) 'Q', (byte) 'R', 
                                            (byte) 'S', (byte) 'T',
                                            (byte) 'U', (byte) 'V', 
                                            (byte) 'W', (byte) 'X', 
                                            (byte) 'Y', (byte) 'Z',
                                            (byte) 'a', (byte) 'b',
                                            (byte) 'c', (byte) 'd',
                                            (byte) 'e', (byte) 'f',
                                            (byte) 'g', (byte) 'h',
                                            (byte) 'i', (byte) 'j',
                                            (byte) 'k', (byte) 'l',
                                            (byte) 'm', (byte) 'n',
                                            (byte) 'o', (byte) 'p',
                                            (byte) 'q', (byte) 'r',
                                            (byte) 's', (byte) 't',
                                            (byte) 'u', (byte) 'v',
                                            (byte) 'w', (byte) 'x',
                                            (byte) 'y', (byte) 'z',
                                            (byte) '0', (byte) '1',
                                            (byte) '2', (byte) '3',
                                            (byte) '4', (byte) '5',
                                            (byte) '6', (byte) '7',
                                            (byte) '8', (byte) '9',
                                            (byte) '+',
                                            (byte) '/'};
    
    static {
        byte[] bytes;
        // The alphabet is pure ASCII, so both branches yield identical bytes; the catch only
        // covers a platform whose getBytes rejects the UTF-8 name.
        try {
            bytes = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            bytes = defaultAlphabet;
        }
        alphabet = bytes;
    }

    /**
     * No instances are made; every member is static.
     */
    private Base64() {}
    
    /**
     * Encodes numSigBytes bytes (1 to 3) from source at srcOffset into four characters at
     * destOffset and returns destination; any other count writes nothing. Example: 'M', 'a', 'n'
     * (77, 97, 110) pack into 0x4D616E, whose 6-bit groups 19, 22, 5 and 46 give "TWFu".
     */
    private static byte[] encodeBlock(byte[] source, int srcOffset, int numSigBytes,
                                      byte[] destination, int destOffset) {
        
        int inBuff = 0;
        if (numSigBytes > 0) {
            // Shifting left by 24 drops the sign bits that widening a negative byte adds, and the
            // unsigned shift right then places the 8 bits at bits 16 to 23, so a byte of -1
            // becomes 0xFF0000 rather than a negative int.
            inBuff |= source[srcOffset] << 24 >>> 8;
        }
        if (numSigBytes > 1) {
            inBuff |= source[srcOffset+1] << 24 >>> 16;
        }
        if (numSigBytes > 2) {
            inBuff |= source[srcOffset+2] << 24 >>> 24;
        }

        // inBuff never holds more than 24 bits, so inBuff >>> 18 is already below 64 and needs no
        // mask. Missing input bytes read as zero and the characters they would produce become '=';
        // the single byte 'M' gives "TQ==".
        switch (numSigBytes) {
            case 3:
                destination[destOffset] = alphabet[(inBuff >>> 18)];
                destination[destOffset + 1] = alphabet[(inBuff >>> 12) & 0x3f];
                destination[destOffset + 2] = alphabet[(inBuff >>> 6) & 0x3f];
                destination[destOffset + 3] = alphabet[(inBuff) & 0x3f];
                return destination;
            case 2:
                destination[destOffset] = alphabet[(inBuff >>> 18)];
                destination[destOffset + 1] = alphabet[(inBuff >>> 12) & 0x3f];
                destination[destOffset + 2] = alphabet[(inBuff >>> 6) & 0x3f];
                destination[destOffset + 3] = (byte) '=';
                return destination;
            case 1:
                destination[destOffset] = alphabet[(inBuff >>> 18)];
                destination[destOffset + 1] = alphabet[(inBuff >>> 12) & 0x3f];
                destination[destOffset + 2] = (byte) '=';
                destination[destOffset + 3] = (byte) '=';
                return destination;
            default:
                return destination; 
        }
    }
    
    /**
     * Encodes the whole array with options 0, which turns line breaking on; a null array throws
     * NullPointerException when its length is read.
     */
    public static String encode(byte[] source) {
        return encodeBytes(source, 0, source.length, 0 );
    }
    
    private static String encodeBytes(byte[] source, int off, int len, int options) {
        
        final int NO_OPTIONS = 0;
        final int DONT_BREAK_LINES = 8;
        
        // Only bit 8 is tested, so options 0, as passed by encode, leaves breakLines true.
        int dontBreakLines = (options & DONT_BREAK_LINES);
        
        boolean breakLines = dontBreakLines == NO_OPTIONS;
        
        // The buffer gets four characters per three bytes, four more for a partial group, and one
        // slot per 76 characters. Example: len 4 gives 5 + 4 + 0 = 9 slots, of which 8 are filled.
        int len43 = len * 4 / 3;
        byte[] outBuff = new byte[(len43) + (len % 3 > 0 ? 4 : 0)
                                  + (breakLines ? (len43 / 76) : 0)];
        int d = 0;
        int e = 0;
        // The loop runs while at least three bytes remain; with len 4 it encodes bytes 0 to 2 and
        // stops at d = 3.
        int len2 = len - 2;
        int lineLength = 0;
        
        while (d < len2) {
            encodeBlock(source, d + off,
                        3, outBuff, e);
            lineLength += 4;
            // After 19 full groups (57 input bytes) the line holds 76 characters, so a newline
            // goes just past that group and e moves one extra slot.
            if (breakLines && lineLength == 76) {
                outBuff[e + 4] = (byte)'\n';
                e++;
                lineLength = 0;
            }
            d += 3;
            e += 4;
        }
        
        // One or two leftover bytes are encoded with padding; with len 4 the last byte becomes two
        // characters plus "==", giving 8 characters in all.
        if (d < len) {
            encodeBlock(source, d + off, len - d,
                        outBuff, e);
            e += 4;
        }
        
        // Only the first e bytes become the string, so unfilled slots are dropped; since every
        // byte is ASCII, the default-charset fallback yields the same text.
        try {
            return new String(outBuff, 0, e, "UTF-8");
        } 
        catch(UnsupportedEncodingException e1) {
            return new String(outBuff, 0, e);
        }
    }
    
    private static final byte[] decodabet = {
                    -9, -9, -9, -9, -9, -9, -9, -9, -9, // Decimal 0 - 8
                    -5, -5, // Whitespace: Tab and Linefeed
                    -9, -9, // Decimal 11 - 12
                    -5, // Whitespace: Carriage Return
                    -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, // Decimal 14 - 26
                    -9, -9, -9, -9, -9, // Decimal 27 - 31
                    -5, // Whitespace: Space
                    -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, // Decimal 33 - 42
                    62, // Plus sign at decimal 43
                    -9, -9, -9, // Decimal 44 - 46
                    63, // Slash at decimal 47
                    52, 53, 54, 55, 56, 57, 58, 59, 60, 61, // Numbers zero through nine
                    -9, -9, -9, // Decimal 58 - 60
                    -1, // Equals sign at decimal 61
                    -9, -9, -9, // Decimal 62 - 64
                    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, // Letters 'A' through 'O'
                    15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, // Letters 'P' through 'Z'
                    -9, -9, -9, -9, -9, -9, // Decimal 91 - 96
                    26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, // Letters 'a' through 'm'
                    39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, // Letters 'n' through 'z'
                    -9, -9, -9, -9 // Decimal 123 - 126
    };
}
