/*
 * Builds a lower-triangular table of shorts. Row j has 77·2^j/200 on the diagonal (j=3 gives 3),
 * (2m²−1)·2^k/(4m²) with m=j−k+1 below it, and zeros above.
 */
package com.ElnoNo.wavelet;

public final class CoefficientTable
{
   public short [][] table;

   public CoefficientTable (int size)
   {
      int j, k, m, power;
      table = new short [size][size+1];
      for (j=(size-1); j >= 0; j--)
      {
         for (k=size; k > j; k--)
            table [j][k] = 0;
         power = 1 << j;
         table [j][j] = (short)((77*power) / 200);
         for (k=(j-1); k >= 0; k--)
         {
            m = j - k + 1;
            table [j][k] = (short)(((2*m*m - 1)*(1 << k)) / (4*m*m));
         }
      }
   }
}
