package com.ElnoNo.wavelet;

/**
 * A cube of buffers of recorded symbols.
 *
 */
final class SymbolCube {

   /**
   * Adds one symbol to the cube.
   *
   * @param x the x-part of the codeword.
   * @param y the y-part of the codeword.
   * @param type the type part of the codeword.
   * @param tile the tile.
   * @param band the band part of the codeword.
   * @param level the level.
   * @param eLevel the second cube index.
   */
  final void add(int x, int y, int type, int tile, int band, int level, int eLevel) {
      // Codeword layout: band in bits 30-31, type in 28-29, y in 14-27, x in 0-13; fields wider
      // than that overlap their neighbours.
      cells[tile - level][eLevel][level].push((band << 30) | (type << 28) | (y << 14) | x);
  }

  /**
   * Adds all symbols of a region to the cube.
   *
   * @param region a region.
   * @param type the type part of the codeword.
   * @param tile the tile.
   * @param band the band part of the codeword.
   * @param level the level.
   * @param eLevel the second cube index.
   */
  final void addRegion(Region region, int type, int tile, int band, int level, int eLevel) {
      // The cell is picked by tile - level, so tile must be at least level and below er_max +
      // level.
      IntStack stk = cells[tile - level][eLevel][level];
      int prefix = (band << 30) | (type << 28);
      Region reg = region;
      IntStack s = stk;
      // Region bounds are inclusive on both ends, so a 2x3 region with x0 = x1 - 1 pushes six
      // codewords.
      int y1 = reg.y0, y2 = reg.y1, x1 = reg.x0, x2 = reg.x1;
      for (int y=y1; y<=y2; ++y) {
          // The band, type and y bits are shared by a whole row and computed once per row.
          int w2 = prefix | (y << 14);
          for (int x=x1; x<=x2; ++x)
              s.push(w2 | x);
      }
  }

  /** The cube of cells. */
  IntStack[][][] cells;

  /** The number of columns. */
  int columns;

  /** Keeps track of the widths of the rows. */
  int[] counts;

  /**
   * Creates a cube of buffers.
   *
   * @param er_max the number of recorded frequency subband levels.
   * @param rows the number of rows.
   * @param columns the number of columns.
   */
  SymbolCube(int er_max, int rows, int columns) {
    // Every cell gets its own empty stack, so no cell is ever null.
    cells = new IntStack[er_max][rows][columns];
    for (int i = 0; i < er_max; ++ i) {
      for (int j = 0; j < rows; ++ j) {
        for (int k = 0; k < columns; ++ k) {
          cells[i][j][k] = new IntStack((byte) 0);
        }
      }
    }
    this.columns = columns;
    // One extra slot at index er_max is kept at zero; the others start at rows.
    counts = new int[er_max + 1];
    for (int i = 0; i < er_max; ++ i) {
      counts[i] = rows;
    }
    counts[er_max] = 0;
  }
}
