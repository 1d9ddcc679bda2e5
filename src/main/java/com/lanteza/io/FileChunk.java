/*
 * Holds one block of a file: where it starts (pos), a byte buffer sized to limit, and the valid
 * length and offset within that buffer. It also provides the static getChars, which the other I/O
 * classes call when composing log text.
 */
package com.lanteza.io;

public class FileChunk {

    /**
     * Null until allocate or setBuffer; the constructor records only pos and limit.
     */
    private byte[] buffer = null;
    private int limit = 0;
    private int length = 0;
    private long pos = 0;
    private int offset = 0;

    public FileChunk(long pos, int limit) {
        this.limit = limit;
        this.pos = pos;
    }

    public void allocate() {
        // Allocates only once; a later setLimit does not resize an existing buffer.
        if (buffer == null)
            buffer = new byte[limit];
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    // XORs each character with the running key masked to its low bits
    public static String getChars(int key, String args) {
        // mask works out to ((4 << 5) - 1) ^ 0x20 = 127 ^ 32 = 95, so only the key bits inside
        // 0x5F reach each character.
        int base = 2 + 2;
        char[] out = args.toCharArray();
        char[] chars = out;
        int index = 0;
        int mask = (base << (1 + base)) - 1 ^ 0x20;
        {
            // chars and out are the same array, so each character is replaced in place; key rises
            // by one per position, e.g. with key 3 the first character is XORed with 3 and the
            // second with 4.
            for (; index != out.length; index++, key++) {
                int i = index;
                chars[i] = (char)(key & mask ^ out[i]);
            }
        }
        int i = 0;
        // The result is interned, so equal results share one String instance.
        return String.valueOf(chars, 0, out.length).intern();
    }
}
