package com.ElnoNo.image;

/**
 * A grid of buffers of recorded codewords.
 *
 */
final class CodeGrid {

  /**
   * Creates a grid of buffers.
   *
   * @param levels the number of rows minus one.
   * @param columns the number of columns.
   */
  CodeGrid(int levels, int columns) {
    // Rows run 0 to levels inclusive; each cell gets its own empty buffer.
    cells = new CodeBuffer[levels + 1][columns];
    for (int i = 0; i <= levels; ++i) {
      for (int j = 0; j < columns; ++j) {
        cells[i][j] = new CodeBuffer((byte) 0);
      }
    }
    this.columns = columns;
    counts = new int[levels + 1];
    for (int i = 0; i <= levels; ++i) {
      counts[i] = columns;
    }
  }

  /** The grid of cells. */
  CodeBuffer[][] cells;

  /** The number of columns. */
  int columns;

  /** Keeps track of the widths of the rows. */
  int[] counts;
}
