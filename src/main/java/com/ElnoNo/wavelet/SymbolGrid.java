package com.ElnoNo.wavelet;

/**
 * A grid of buffers of recorded symbols.
 *
 */
final class SymbolGrid {

  /** The grid of cells. */
  IntStack[][] cells;

  /** The number of columns. */
  int columns;

  /** Keeps track of the widths of the rows. */
  int[] counts;

  /**
   * Creates a grid of buffers.
   *
   * @param rows the number of rows.
   * @param columns the number of columns.
   */
  SymbolGrid(int rows, int columns) {
    // Row index runs from 0 to rows inclusive, so the grid holds rows + 1 rows; every cell gets
    // its own empty stack.
    cells = new IntStack[rows + 1][columns];
    for (int i = 0; i <= rows; ++ i) {
      for (int j = 0; j < columns; ++ j) {
        cells[i][j] = new IntStack((byte) 0);
      }
    }
    this.columns = columns;
    counts = new int[rows + 1];
    for (int i = 0; i <= rows; ++ i) {
      counts[i] = columns;
    }
  }
}
