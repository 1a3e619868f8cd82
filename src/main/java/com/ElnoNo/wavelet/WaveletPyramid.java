package com.ElnoNo.wavelet;

final class WaveletPyramid
{
   WaveletLevel [] levels;

   /**
    * Counts round-up halvings until either side reaches 1: 5x3 to 3x2 to 2x1 gives 2. Non-positive
    * sizes give 0.
    */
   static private int
   countLevels (int width, int height)
   {
      int result = 0;

      if ( (width > 0) && (height > 0) )
      {
         while ( (width > 1) && (height > 1) )
         {
            width = (width + 1) >> 1;
            height = (height + 1) >> 1;
            result++;
         }
      }

      return (result);
   }

   WaveletPyramid (int width, int height)
   {
      // A frame one pixel wide or high has no level to halve, but still has the first.
      int length = Math.max (WaveletPyramid.countLevels (width, height), 1);
      levels = new WaveletLevel[length];
      levels[0] = new WaveletLevel (width, height);
      // Each level splits the previous level's top-left quadrant.
      for (int i=1; i < length; i++)
         levels[i] = new WaveletLevel (levels[i - 1]);
   }
}
