package com.ElnoNo.image;

/**
 * A cube of buffers of recorded codewords.
 *
 */
final class CodeCube
{

  /** The cube of cells. */
  CodeBuffer[][][] cells;

  /** Keeps track of the widths of the rows. */
  int[] counts;

   /**
   * Adds one codeword to the cube.
   *
   * @param xy the lowest 13 bits of the codeword.
   * @param band bits 13 to 25 of the codeword.
   * @param c bit 26 of the codeword.
   * @param tile bit 27 of the codeword.
   * @param type bits 28 and 29 of the codeword.
   * @param depth bits 30 and 31 of the codeword.
   * @param td the first cube index.
   * @param level the third cube index.
   * @param slot the second cube index.
   */
   final void append(int xy, int band, int c, int tile, int type, int depth, int td, int level, int slot){
        // Index order is td, slot, level, which differs from the parameter order.
        cells[td][slot][level].add((depth<<30)|(type<<28)|(tile<<27)|(c<<26)|(band<<13)|(xy));
  }
  /**
   * Creates a cube of buffers.
   *
   * @param levels the number of levels minus one.
   * @param tiles the number of tiles.
   * @param tc the number of cells in the third dimension of level zero;
   *           level i has tc - i of them.
   */
  CodeCube(int levels,int tiles, int tc) {
    cells = new CodeBuffer[levels + 1][tiles][tc];
    for (int i = 0; i <= levels; ++ i) {
      // Level i only fills tc - i cells in the third dimension; the rest stay null, so level must
      // stay below tc - td.
      int lk = tc - i;
      for (int j = 0; j < tiles; ++ j) {
        for (int k = 0; k < lk; ++ k) {
          cells[i][j][k] = new CodeBuffer((byte) 0);
        }
      }
    }
    counts = new int[levels + 1];
    for (int i = 0; i <= levels; ++ i) {
      counts[i] = tiles;
    }
  }
}
