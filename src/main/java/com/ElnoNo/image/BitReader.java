package com.ElnoNo.image;

/**
 * This class reads the individual bits of a byte sequence.
 *
 */
final class BitReader
{

  /** The data. */
  byte[] data;
  /** The next bits to be decoded. */
  private int bitBuffer;
  /** The number of unread bits in bitBuffer. */
  private int bitCount;
  /**
   * Skips this many bits of data when seeking. It is initially set to zero and
   * currently always zero.
   *
   */
  private int skipBits;
  /** The number of unused bits at the end of data. */
  private int tailBits;
  /** The initial index of active data. */
  int offset;
  /** The first unhandled index of data. */
  private int pos;
  /** Equals end of valid data. */
  private int end;

  /**
   * Reads a single bit.
   *
   * @return the value of the bit.
   */
  final int readBit() {
    if (bitCount == 0) {
      if (pos >= end) {
        throw new IndexOutOfBoundsException();
      }
      do {
        // Refills whole bytes, big-endian, until 32 bits are buffered or data ends.
        bitBuffer = (bitBuffer << 8) | (data[pos++] & 255);
        bitCount += 8;
      } while (bitCount < 32 && pos < end);
      // On the last refill the unused low bits of the final byte are dropped so they are never
      // returned.
      if (pos >= end && tailBits != 0) {
        bitBuffer >>= tailBits;
        bitCount -= tailBits;
      }
    }
    // Bits are returned most significant first.
    return (bitBuffer >> (-- bitCount)) & 1;
  }

  /**
   * Reads one flag, a single bit, from the bitstream.
   *
   * @return true, if the flag is true.
   *
   */
  final boolean readFlag() {
    return readBit() != 0;
  }

  /**
   * Returns the number of read bits from the start of data. This number is
   * equal to the read bytes multiplied by eight minus the bits still
   * buffered and the skipped bits.
   *
   * @return the number of read bits from the beginning of data.
   */
  final int bitsConsumed() {
    // Counts from offset, so the 32-byte lead before offset is never included.
    return ((pos - offset) << 3) - bitCount - skipBits;
  }

  /**
   * Reads the specified number of bits.
   *
   * @param n the number of bits.
   * @return the read bits.
   */
  final int readBits(int n) {
    int k = 0;
    while (n -- > 0) {
      // First bit read becomes the most significant bit of the result.
      k = (k << 1) | readBit();
    }
    return k;
  }

  /**
   * Copies this object to another.
   */
  final void copyTo(BitReader dst) {
    dst.data = data;
    dst.bitBuffer = bitBuffer;
    dst.bitCount = bitCount;
    dst.skipBits = skipBits;
    dst.tailBits = tailBits;
    dst.offset = offset;
    dst.pos = pos;
    dst.end = end;
  }

  /**
   * Returns the number of valid bits between the start and the end of data.
   *
   * @return the number of valid bits.
   */
  final int bitsRemaining() {
    return ((end - offset) << 3) - (skipBits + tailBits);
  }

  /**
   * Seeks to the specified position in the data set. If bit is negative or
   * too large, the operation is ignored and the number of bits remaining is
   * returned.
   *
   * @param bit the new bit position.
   * @return the number of bits remaining.
   */
  final int seekTo(int bit) {
    int rem = bitsRemaining();
    // Out-of-range positions leave the state unchanged and only report the remaining bit count.
    if (bit < 0 || bit >= rem) {
      return rem;
    }
    bit += skipBits;
    int end = this.end;
    int tailBits = this.tailBits;
    // Seeking truncates the stream: the end moves to the byte holding the target bit and tailBits
    // marks the unused bits after it.
    this.end = offset + ((bit + 7) >> 3);
    this.tailBits = (8 - (bit & 7)) & 7;
    if (bitCount != 0) {
      // Buffered bits past the new end are discarded; if all of them lie beyond it the buffer is
      // emptied.
      if (pos >= this.end) {
        int dbb = 0;
        if (pos >= end) {
          dbb = tailBits;
        }
        dbb = ((pos - this.end) << 3) - dbb + this.tailBits;
        if (dbb >= bitCount) {
          bitCount = 0;
        } else {
          bitBuffer >>= dbb;
          bitCount -= dbb;
        }
      }
    }
     return bitsRemaining();
  }
  
  /**
   * Initializes this byte representation of data.
   * 
   * @param data
   *            data.
   * @param len
   *            length of data.
   */
  private BitReader(byte[] data, int len) 
  {
    this.data = data;
    bitBuffer = 0;
    bitCount = 0;
    skipBits = 0;
    tailBits = 0;
    // Valid data starts at index 32 of the array, so data must hold at least len + 32 bytes.
    pos = offset = 32;
    end = offset + len;
 }

  /**
   * Creates a (linked) bit reader.
   */
  BitReader(byte[] data, int len, byte z0)
  {
    this(data,len);
  }

  /**
   * Creates a (linked) bit reader.
   */
  BitReader(BitReader br){
    // The copy shares the same data array but has independent read position.
    br.copyTo(this);
  }
  
  /**
   * Clones a bit reader.
   */
  @Override
  protected final Object clone() {
    return new BitReader(this);
  }
  
  
}
