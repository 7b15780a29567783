/*
 * Reads primitive values from a wrapped stream with the least significant byte first, the reverse
 * of java.io.DataInputStream. Each method pulls bytes straight from the underlying stream and
 * assembles them with shifts. The multi-byte readers throw EOFException when their last byte is
 * missing. readFloat and readDouble reinterpret the raw bits from readInt and readLong, and
 * readUTF decodes a length-prefixed modified UTF-8 string.
 */
package com.garbelio.band2play;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class LittleEndianDataInputStream extends FilterInputStream {
    public LittleEndianDataInputStream(InputStream in) {
        super(in);
    }

    public boolean readBoolean() throws IOException {
        int ch = in.read();
        if (ch == -1) {
            throw new EOFException();
        }
        return (ch != 0);
    }

    public byte readByte(int len) throws IOException {
        int ch = in.read();
        if (ch == -1) {
            throw new EOFException();
        }
        return (byte)(ch);
    }

    /**
     * The result lies in the range 0–255 and is never sign-extended.
     */
    public int readUnsignedByte() throws IOException {
        int ch = in.read();
        if (ch == -1) {
            throw new EOFException();
        }
        return ch;
    }

    /**
     * ch1 is the low byte and ch2 the high byte. Shifting left 24 and then right 16 (unsigned)
     * places ch2's eight bits at bits 8–15, and the <<24>>>24 pair keeps ch1's eight bits. Bytes
     * 0x34 0x12 give 0x1234, and the cast makes 0xFF 0xFF read as -1.
     */
    public short readShort() throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        if (ch2 == -1) {
            throw new EOFException();
        }
        return (short)((ch2 << 24 >>> 16) + (ch1 << 24 >>> 24));
    }

    /**
     * Same assembly as readShort but without the cast, so 0xFF 0xFF gives 65535.
     */
    public int readUnsignedShort() throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        if (ch2 == -1) {
            throw new EOFException();
        }
        return (ch2 << 24 >>> 16) + (ch1 << 24 >>> 24);
    }

    public char readChar() throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        if (ch2 == -1) {
            throw new EOFException();
        }
        return (char)((ch2 << 24 >>> 16) + (ch1 << 24 >>> 24));
    }

    /**
     * Four bytes, lowest first. Bytes 01 00 00 00 give 1, and 00 00 00 80 give Integer.MIN_VALUE.
     */
    public int readInt() throws IOException {
        synchronized (this) {
            int ch1 = in.read();
            int ch2 = in.read();
            int ch3 = in.read();
            int ch4 = in.read();
            if (ch4 == -1) {
                throw new EOFException();
            }
            return (ch4 << 24) + (ch3 << 24 >>> 8) + (ch2 << 24 >>> 16) + (ch1 << 24 >>> 24);
        }
    }

    /**
     * Same scheme on longs: each byte is shifted to the top and back down into its slot. Bytes 01
     * 02 00 00 00 00 00 00 give 0x0201, which is 513.
     */
    public long readLong() throws IOException {
            long ch1 = in.read();
            long ch2 = in.read();
            long ch3 = in.read();
            long ch4 = in.read();
            long ch5 = in.read();
            long ch6 = in.read();
            long ch7 = in.read();
            long ch8 = in.read();
            if (ch8 == -1) {
                throw new EOFException();
            }
            return (ch8 << 56) + (ch7 << 56 >>> 8) + (ch6 << 56 >>> 16) + (ch5 << 56 >>> 24) +
                    (ch4 << 56 >>> 32) + (ch3 << 56 >>> 40) + (ch2 << 56 >>> 48) + (ch1 << 56 >>> 56);
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Returns the count skipped, which is less than n when the stream ends first.
     */
    public final int skipBytes(int n) throws IOException {
        // skip may return fewer bytes than asked, so the loop repeats until n is reached or skip
        // returns zero.
        int total = 0;
        for (int cur; total < n && (cur = (int) skip(n - total)) > 0; total += cur) {}
        return total;
    }

    public String readUTF() throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        if (ch2 == -1) {
            throw new EOFException();
        }
        // Unlike the numeric readers, the length prefix is read high byte first, so bytes 00 05
        // announce five bytes. It counts encoded bytes, not characters, which makes the char array
        // an upper bound that offset trims.
        int utfLen = (ch1 << 8) + ch2;
        char[] charArray = new char[utfLen];

        int offset = 0;
        int count = 0;
        while (count < utfLen) {
            int ch = readUnsignedByte();
            // The high nibble picks the form. 0–7 is a single byte, 12 or 13 starts a two-byte
            // sequence and 14 a three-byte one; any other value, including a stray continuation
            // byte of 8–11, is rejected.
            int chv = ch >> 4;
            if (chv < 8) {
                count++;
                charArray[offset] = (char)ch;
                offset++;
                continue;
            }
            if (chv == 12 || chv == 13) {
                count += 2;
                // count is advanced before reading, so a sequence that would run past the
                // announced length fails rather than reading into the next field.
                if (count > utfLen) {
                    throw new UTFDataFormatException();
                }
                ch2 = readUnsignedByte();
                if ((ch2 & 0xC0) != 0x80) {
                    throw new UTFDataFormatException();
                }
                // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                charArray[offset] = (char)(((ch & 0x1F) << 6) | (ch2 & 0x3F));
                offset++;
                continue;
            }
            if (chv == 14) {
                count += 3;
                if (count > utfLen) {
                    throw new UTFDataFormatException();
                }
                ch2 = readUnsignedByte();
                int ch3 = readUnsignedByte();
                if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80)) {
                    throw new UTFDataFormatException();
                }
                charArray[offset] = (char)(((ch & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F));
                offset++;
                continue;
            }
            throw new UTFDataFormatException();
        }
        return new String(charArray, 0, offset);
    }
}
