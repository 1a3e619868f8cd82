package com.ElnoNo.image;

/**
 * A buffer of recorded codewords represented as integer values. This is used
 * to record the data for one cell of the code cube.
 *
 */
final class CodeBuffer {
    
    /** The ints. */
    int[] ints;
    
    /** The number of ints. */
    int size;
    
    /** 
     * Creates a code buffer with an initial capacity of 1024. 
     */
    private CodeBuffer() {
        ints = new int[1024];
        size = 0;
    }

    /**
     * Creates a code buffer.
     */
    CodeBuffer(byte ignored) {
        this();
    }
    
    /**
     * Pushes one codeword. 
     * 
     * @param k the codeword.
     */
    final void add(int k) {
        if (size >= ints.length) {
            // Capacity doubles when full; the initial 1024 keeps size from being zero here.
            int[] tmp = new int[2 * size];
            System.arraycopy(ints, 0, tmp, 0, ints.length);
            ints = tmp;
        }
        ints[size++] = k;
    }
    
    /**
     * Adds one packed codeword.
     */
    final void addPacked(int xy, int band, int type) {
        // Layout: type at bit 28 and up, band at bit 13 and up, xy in the low 13 bits; xy wider
        // than 13 bits overlaps band.
        add((type << 28) | (band << 13) | xy);
    }
}
