/*
 * Rebuilds an image from integer wavelet coefficients by running an inverse lifting transform
 * level by level, with one of five lifting schemes chosen by transform's filter argument. Every
 * scheme walks the rows of coefficients from the top, applying vertical lifting steps to whole
 * rows taken from the top half (low rows) and bottom half (high rows) of the current level. Once a
 * row's vertical steps are complete, it is lifted horizontally into a separate buffer. Coarser
 * levels are rebuilt from the coarsest down and copied back into the top-left corner of
 * coefficients, so each finer level finds its low band already rebuilt. The full-resolution level
 * goes to outputBytes with offset added and each sample passed through SubbandLayout.clamp.
 * transform rewrites coefficients in place, so one coefficient set supports one transform call.
 */
package com.ElnoNo.image;

/**
 * Coefficient layout read by every scheme: for a level of w by h samples, rows 0 to (h+1)/2-1 hold
 * the vertically low rows and the rows from (h+1)/2 onward hold the high rows; inside each row the
 * first (w+1)/2 entries are the low half and the rest the high half. For h = 5 the low rows are 0,
 * 1 and 2 and the high rows are 3 and 4, and output row 2k comes from low row k while row 2k+1
 * comes from high row k.
 */
final class Wavelet2D
{
    /**
     * Added to every reconstructed sample of the full-resolution level just before
     * SubbandLayout.clamp. Coarser levels never see it, because their values still feed later
     * lifting steps. Set from the constructor's mean argument.
     */
    private int offset;
    int topBitPlane;
    /**
     * Full-resolution width; it fixes the length of every row in coefficients and outputBytes, and
     * transform derives each coarser level's width from it through SubbandLayout.ceilShift.
     */
    int width;
    /**
     * Number of resolution levels. transform rebuilds levels-1 coarser levels, starting at level
     * levels-1, and then the full-resolution one. A value of 1 goes straight to the output pass,
     * and 0 or less makes transform do nothing while still returning this value.
     */
    int levels;

    // Height of the image; width is above.
    int height;

    // Wavelet coefficients, one row per image row; coarser levels are reconstructed in place.
    short[][] coefficients;

    // Used to hold image data at byte width before output. 
    byte[][] outputBytes;

    // Divides by ten, rounding toward negative infinity.
    private static int divideByTen(int value)
    {
        // (value >> 31) is all ones for a negative value and zero otherwise, so the mask subtracts
        // 9 only from negatives before Java's truncating division, turning it into a floor.
        // Examples: -1 gives (-1-9)/10 = -1, -10 gives -19/10 = -1, -11 gives -20/10 = -2, and 15
        // gives 1 as usual.
        return (value - ((value >> 31) & 9)) / 10;
    }

    // Inverse lifting of one row whose low half starts at evenOffset and high half at oddOffset.
    private static void liftRow53(short[] source, int evenOffset, int oddOffset,
                                     short[] destination, int length)
    {
        // Each pass rebuilds one output pair from one low and one high coefficient. The even
        // sample is the low coefficient minus half the high one, where the arithmetic shift rounds
        // down; the odd sample is the high coefficient plus that new even sample. Example: low 10
        // and high 4 give 10 - 2 = 8 and 4 + 8 = 12. destination must be a different array from
        // source, because writes advance twice as fast as reads and would overwrite low
        // coefficients not yet read.
        int index = 0;

        // count is length-1, so the loop stops before a trailing unpaired sample. Lengths 0 and 1
        // run no pass.
        for (int count=length-1; index < count; index+=2) {
            destination[index] = (short)(source[evenOffset] - (source[oddOffset]>>1));
            destination[index+1] = (short)(source[oddOffset] + (destination[index]));
            oddOffset++;
            evenOffset++;
        }

        // An odd length leaves one low coefficient without a high partner. It is copied unchanged
        // to the last output position, which index points at after the loop.
        if ((length & 1) != 0) {
            destination[index] = source[evenOffset];
        }
    }

    /**
     * Same arithmetic as liftRow53, but every sample gets offset added and goes through
     * SubbandLayout.clamp before the byte cast. The even value is kept in value, so the odd sample
     * is built from the unclamped number and not from the stored byte.
     */
    private static void liftRow53ToBytes(short[] source, int evenOffset, int oddOffset,
                                            byte[] destination, int length, int offset)
    {
        int value;

        int index = 0;

        for (int count = length-1; index < count; index+=2) {
            value = source[evenOffset] - (source[oddOffset]>>1);
            destination[index] = (byte)SubbandLayout.clamp(value+offset);
            destination[index+1] = (byte)SubbandLayout.clamp(source[oddOffset]+(value)+offset);
            oddOffset++;
            evenOffset++;
        }

        if ((length & 1) != 0) {
            destination[index] = (byte)SubbandLayout.clamp(source[evenOffset]+offset);
        }
    }

    /**
     * Inverse horizontal lifting with two-tap steps. Each even output is its low coefficient minus
     * the rounded quarter of its two neighbouring high coefficients; each odd output is its high
     * coefficient plus half the sum of the even outputs on both sides. At the row ends the missing
     * neighbour is replaced by the one present, which turns (a+b+2)>>2 into (a+1)>>1 and
     * (e0+e1)>>1 into e0. Every call in transform passes evenOffset 0.
     */
    private static void liftRow97(short[] source, int evenOffset, int oddOffset, 
                                     short[] destination, int length)
    {
        if (length > 1) {
            // Left edge: even 0 has only high 0 beside it, so it subtracts (h0+1)>>1. Example: low
            // 20 and high 5 give 20 - 3 = 17.
            destination[0] = (short)(source[0] - ((source[oddOffset] + 1)>>1));

            int index = 0;
            // Each pass writes the next even at index+2 first and then the odd at index+1 between
            // two finished evens. Running while index <= length-4 leaves the last one or two
            // outputs to the tail: length 5 runs one pass and the tail writes positions 3 and 4,
            // while length 4 runs one pass and the tail writes position 3 only.
            int count = length-4;

            for (; index <= count; index+=2) {
                destination[index+2] = (short)(source[evenOffset+1]-((source[oddOffset]+source[oddOffset+1]+2)>>2));
                destination[index+1] = (short)(source[oddOffset]+((destination[index]+destination[index+2])>>1));
                oddOffset++;
                evenOffset++;
            }

            // Odd length ends on an even sample whose only high neighbour is on its left, so it
            // uses the one-sided (h+1)>>1 form; the odd sample before it then has evens on both
            // sides.
            if ((length & 1) != 0) {
                destination[index+2] = (short)(source[evenOffset+1]-((source[oddOffset] + 1)>>1));
                destination[index+1] = (short)(source[oddOffset]+((destination[index]+destination[index+2])>>1));
            } else {
                // Even length ends on an odd sample with no even to its right. Doubling the left
                // even makes (e+e)>>1 collapse exactly to e.
                destination[index+1] = (short)(source[oddOffset]+(destination[index]));
            }
        } else if (length > 0) {
            // A single sample has no high partner and is copied.
            destination[0] = source[0];
        }
    }

    /**
     * Byte-output counterpart of liftRow97, with offset added before SubbandLayout.clamp. Clamped
     * bytes cannot serve as inputs to the odd step, so the even on the left is carried unclamped
     * in lower and the newest even in value, instead of reading destination back as liftRow97
     * does.
     */
    private static void liftRow97ToBytes(short[] source, int evenOffset, int oddOffset,
                                            byte[] destination, int length, int offset)
    {
        if (length > 1) {
            int value;
            destination[0] = (byte)SubbandLayout.clamp((value=(source[0]-(((source[oddOffset])+ 1)>> 1)))+offset);
            // lower holds the even sample just left of the next odd sample to be written.
            int lower = value;

            int index = 0;
            int count = length-4;

            for(; index <= count; index+=2) {
                destination[index+2] = (byte)SubbandLayout.clamp((value=(source[evenOffset + 1]-(((source[oddOffset]+source[oddOffset+1]) + 2)>> 2)))+offset);
                destination[index+1] = (byte)SubbandLayout.clamp(source[oddOffset]+((lower+value)>>1)+offset);
                // Slide the pair: the even just written becomes the left neighbour of the next odd
                // sample.
                lower = value;
                oddOffset++;
                evenOffset++;
            }

            if ((length & 1) != 0) {
                // Odd length: the last even has a high neighbour only on its left and uses the
                // one-sided form, as in liftRow97.
                destination[index+2] = (byte)SubbandLayout.clamp((value=(source[evenOffset+1]-(((source[oddOffset]) + 1)>> 1)))+offset);
                destination[index+1] = (byte)SubbandLayout.clamp(source[oddOffset]+((lower+value)>> 1)+offset);
            } else {
                // Even length: with no even on the right, the odd sample adds lower itself.
                destination[index+1] = (byte)SubbandLayout.clamp(source[oddOffset]+(lower)+offset);
            }
        } else if (length > 0) {
            destination[0] = (byte)SubbandLayout.clamp(source[0]+offset);
        }
    }

    // Inverse lifting of one row with a four-tap predict; short rows are handled case by case.
    private static void liftRow97Full(short[] source, int offset,
                                       short[] destination, int length)
    {
        // Rows longer than five take the general path. Evens 0, 2 and 4 are rebuilt before any
        // odd, because the four-tap predict for odd 1 reads all three. The low half is read from
        // source[0] onward and the high half from offset.
        if (length > 5) {
            destination[0] = (short)(source[0]-((source[offset]+1)>> 1));
            destination[2] = (short)(source[1]-((source[offset]+source[offset+1]+2)>> 2));
            destination[4] = (short)(source[2]-((source[offset+1]+source[offset+2]+2)>>2));

            // Odd 1 has no even two places to its left, so that far tap is reflected onto even 2:
            // 9*(d0+d2) - (d2+d4), plus 8, shifted by 4. Example: d0 = d2 = d4 = 16 gives 288 - 32
            // + 8 = 264, and 264 >> 4 = 16, so a flat row adds back exactly the flat value.
            destination[1] = (short)(source[offset]+((9*(destination[0]+destination[2])-
                                                          (destination[2]+destination[4])+8)>>4));

            int index = 2;
            int oddOffset = offset+1;
            int evenOffset = 1;
            // count is length-5. The loop keeps evens two places ahead of the odd being predicted,
            // since each odd needs the even at index+4. On exit index-count is 0 for odd lengths
            // and 1 for even ones. Example: length 7 gives count 2 and no pass, and length 8 gives
            // count 3 and one pass that ends at index 4.
            int count = length-2+2-5;

            for(; index < count; index+=2) {
                // The new even subtracts the rounded quarter of its two high neighbours. The odd
                // then adds 9 times its near evens minus its far evens, rounded over 16; all four
                // evens are finished at this point.
                destination[index+4] = (short)(source[evenOffset+2]-((source[oddOffset+1]+source[oddOffset+2]+2)>>2));
                destination[index+1] = (short)(source[oddOffset]+((9*(destination[index]+destination[index+2])-
                                                                       (destination[index-2]+destination[index+4])+8)>>4));
                oddOffset++;
                evenOffset++;
            }

            switch (index-count) {
                // Odd length: the last even at index+4 has a high neighbour only on its left, so
                // it uses (h+1)>>1. The odd at index+1 still has all four taps, and the one at
                // index+3 reflects its missing far even at index+6 about the last even onto
                // index+2.
                case 0:
                    destination[index+4] = (short)(source[evenOffset+2]-((source[oddOffset+1] + 1)>>1));
                    destination[index+1] = (short)(source[oddOffset]+((9*(destination[index]+destination[index+2])-
                                                                           (destination[index-2]+destination[index+4])+8)>>4));
                    destination[index+3] = (short)(source[oddOffset+1]+((9*(destination[index+2]+destination[index+4])-
                                                                             (destination[index]+destination[index+2])+8)>>4));
                    break;
                case 1:
                    // Even length ends on an odd sample. The missing even at index+4 is reflected
                    // onto index+2, so for the last odd the form (9*2e - 2f + 8)>>4 reduces
                    // exactly to (9*e - f + 4)>>3.
                    destination[index+1] = (short)(source[oddOffset]+((9*(destination[index]+destination[index+2])-
                                                                           (destination[index-2]+destination[index+2])+8)>>4));
                    destination[index+3] = (short)(source[oddOffset+1]+((9*destination[index+2]-destination[index]+4)>>3));
                    break;
                case 2:
                    destination[index+1] = (short)(source[oddOffset]+((9*(destination[index]+destination[index+2])-
                                                                           (destination[index-2]+destination[index])+8)>>4));
                    break;
                case 3:
                    destination[index+1] = (short)(source[oddOffset]+((9*destination[index]-destination[index-2]+4)>>3));
                    break;
                case 4:
                    destination[index] = (short)(source[evenOffset]-((source[oddOffset-1]+1)>> 1));
            }
        } else {
            // Rows of five or fewer use closed forms of the same steps, with every out-of-range
            // neighbour reflected inward. Length 0 matches no case and writes nothing.
            switch (length) {
                case 5:
                    destination[0] = (short)(source[0]-((source[offset]+1)>> 1));
                    destination[2] = (short)(source[1]-((source[offset]+source[offset+1]+2)>> 2));
                    destination[4] = (short)(source[2]-((source[offset+1]+1)>>1));
                    destination[1] = (short)(source[offset]+((9*(destination[0]+destination[2])-
                                                                  (destination[2]+destination[4])+8)>>4));
                    destination[3] = (short)(source[offset+1]+((9*(destination[2]+destination[4])-
                                                                    (destination[0]+destination[2])+8)>>4));
                    break;
                case 4:
                    destination[0] = (short)(source[0]-((source[offset]+1)>> 1));
                    destination[2] = (short)(source[1]-((source[offset]+source[offset+1]+2)>> 2));
                    // Length 4: 2*destination[2] is both far taps of odd 1 reflected onto even 2.
                    destination[1] = (short)(source[offset]+((9*(destination[0]+destination[2])-
                                                                  2*destination[2]+8)>>4));
                    destination[3] = (short)(source[offset+1]+((9*destination[2]-destination[0]+4)>>3));
                    break;
                case 3:
                    destination[0] = (short)(source[0]-((source[offset]+1)>> 1));
                    destination[2] = (short)(source[1]-((source[offset]+1)>>1));
                    // Length 3: both reflected far taps equal the near ones, so (8*(d0+d2)+8)>>4
                    // becomes exactly (d0+d2+1)>>1.
                    destination[1] = (short)(source[offset]+((destination[0]+destination[2]+1)>>1));
                    break;
                case 2:
                    destination[0] = (short)(source[0]-((source[offset]+1)>> 1));
                    // Length 2: every tap reflects onto even 0, and (16*d0+8)>>4 is exactly d0.
                    destination[1] = (short)(source[offset]+destination[0]);
                    break;
                case 1:
                    destination[0] = source[0];
            }
        }
    }

    /**
     * Runs liftRow97Full into a freshly allocated short row, then adds mean to each sample and
     * clamps it into destination. The scratch row is needed because the four-tap predict reads
     * evens two places back and ahead, which a row of clamped bytes could no longer supply. Costs
     * one short array of length entries per call.
     */
    private static void liftRow97FullToBytes(short[] source, int offset, 
                                                byte[] destination, int length, int mean)
    {
        short[] temp = new short[length];

        liftRow97Full(source, offset, temp, length);

        for (int i = 0; i < length; ++i) {
            destination[i] = (byte)SubbandLayout.clamp(temp[i]+mean);
        }
    }

    // Inverse lifting of one row with four-tap update and predict steps.
    private static void liftRow97Long(short[] source, int offset, short[] destination,
                                       int length)
    {
        // Rows longer than seven take the general path. Each even is its low coefficient minus
        // (9*(h[k-1]+h[k]) - (h[k-2]+h[k+1]) + 16)>>5, and each odd its high coefficient plus the
        // same four-tap predict as in liftRow97Full. Evens 0, 2 and 4 are built first so odd 1 has
        // all its inputs.
        if (length > 7) {
            // Even 0 reflects the two missing highs on its left onto h0 and h1, and (18*h0 - 2*h1
            // + 16)>>5 equals (9*h0 - h1 + 8)>>4 exactly, which is the form written. Example: h0 =
            // 10 and h1 = 2 give (90 - 2 + 8)>>4 = 6.
            destination[0] = (short)(source[0] - ((9*source[offset] - source[offset+1] + 8)>>4));
            // Even 2 lacks only the high two places to its left, reflected onto h0, hence
            // source[offset] in the far pair.
            destination[2] = (short)(source[1] - ((9*(source[offset] + source[offset+1]) -
                                                       (source[offset] + source[offset+2]) + 16)>>5));
            destination[4] = (short)(source[2] - ((9*(source[offset+1] + source[offset+2]) -
                                                       (source[offset] + source[offset+3]) + 16)>>5));

            destination[1] = (short)(source[offset] + ((9*(destination[0] + destination[2])-
                                                            (destination[2] + destination[4]) + 8)>>4));

            int index = 2;
            int oddOffset = offset+1;
            int evenOffset = 1;
            // count is length-7. As in liftRow97Full, index-count is 0 on exit for odd lengths and
            // 1 for even ones. Example: length 9 gives count 2 and no pass, and length 10 gives
            // count 3 and one pass ending at index 4.
            int count = length-2+2-7;

            for(; index < count; index+=2) {
                // The even at index+4 is updated before the odd at index+1, whose far-right tap
                // reads it.
                destination[index+4] = (short)(source[evenOffset+2] - ((9*(source[oddOffset+1] + source[oddOffset+2]) -
                                                                            (source[oddOffset] + source[oddOffset+3]) + 16)>>5)); 

                destination[index+1] = (short)(source[oddOffset] + ((9*(destination[index] + destination[index+2]) -
                                                                         (destination[index-2] + destination[index+4]) + 8)>>4));
                oddOffset++;
                evenOffset++;
            }

            switch (index-count) {
                // Odd length: the even at index+4 reflects its missing far-right high onto the
                // last one. The final even at index+6 uses the same one-sided form as even 0. The
                // odd at index+5 then reflects its missing even at index+8 about index+6 onto
                // index+4.
                case 0:
                    destination[index+4] = (short)(source[evenOffset+2] - ((9*(source[oddOffset+1] + source[oddOffset+2]) -
                                                                                (source[oddOffset] + source[oddOffset+2]) + 16)>>5));
                    destination[index+6] = (short)(source[evenOffset+3] - ((9*source[oddOffset+2] -
                                                                                source[oddOffset+1]+8)>>4));
                    destination[index+1] = (short)(source[oddOffset] + ((9*(destination[index] + destination[index+2]) -
                                                                             (destination[index-2] + destination[index+4]) + 8)>>4));
                    destination[index+3] = (short)(source[oddOffset+1] + ((9*(destination[index+2] + destination[index+4]) -
                                                                               (destination[index] + destination[index+6]) + 8)>>4));
                    destination[index+5] = (short)(source[oddOffset+2] + ((9*(destination[index+4] + destination[index+6]) -
                                                                               (destination[index+2] + destination[index+4]) + 8)>>4));
                    break;
                // Even length: the even at index+4 reflects its missing far-right high onto
                // oddOffset+1, the odd at index+3 reflects its missing even at index+6 onto
                // index+4, and the last odd at index+5 reduces to (9*e - f + 4)>>3 as in
                // liftRow97Full.
                case 1:
                    destination[index+4] = (short)(source[evenOffset+2] - ((9*(source[oddOffset+1] + source[oddOffset+2]) -
                                                                                (source[oddOffset] + source[oddOffset+1]) + 16)>>5));
                    destination[index+1] = (short)(source[oddOffset] + ((9*(destination[index] + destination[index+2]) -
                                                                             (destination[index-2] + destination[index+4]) + 8)>>4));
                    destination[index+3] = (short)(source[oddOffset+1] + ((9*(destination[index+2] + destination[index+4]) -
                                                                               (destination[index] + destination[index+4]) + 8)>>4));
                    destination[index+5] = (short)(source[oddOffset+2] + ((9*(destination[index+4]) -
                                                                               (destination[index+2]) + 4)>>3));
                    break; 
                case 2:
                    destination[index+4] = (short)(source[evenOffset+2] - (((9*source[oddOffset+1]) -
                                                                                source[oddOffset] + 8)>>4));
                    destination[index+1] = (short)(source[oddOffset] + ((9*(destination[index] + destination[index+2]) -
                                                                             (destination[index-2] + destination[index+4]) + 8)>>4));
                    destination[index+3] = (short)(source[oddOffset+1] + ((9*(destination[index+2] + destination[index+4]) -
                                                                               (destination[index] + destination[index+2]) + 8)>>4));
                    break;
                case 3:
                    destination[index+1] = (short)(source[oddOffset] + ((9*(destination[index] + destination[index+2]) -
                                                                             (destination[index-2] + destination[index+2]) + 8)>>4));
                    destination[index+3] = (short)(source[oddOffset+1] + ((9*destination[index+2] - destination[index] + 4)>>3));
                    break;
                case 4:
                    destination[index+1] = (short)(source[oddOffset] + ((9*(destination[index] + destination[index+2]) -
                                                                             (destination[index-2] + destination[index]) + 8)>>4));
                    break;
                case 5:
                    destination[index+1] = (short)(source[oddOffset] + ((9*destination[index] - destination[index-2] + 4)>>3));
                    break;
                case 6:
                    destination[index] = (short)(source[evenOffset] - ((9*source[oddOffset-1] -
                                                                                source[oddOffset-2] + 8)>>4));
            }
        } else {
            // Rows of seven or fewer use the same reflections written out per length. Lengths 3
            // and 2 reduce exactly to the two-tap forms, length 1 copies, and length 0 writes
            // nothing.
            switch (length) {
                case 7:
                    destination[0] = (short)(source[0] - ((9*source[offset] - source[offset+1] + 8)>>4));
                    destination[2] = (short)(source[1] - ((9*(source[offset] + source[offset+1]) -
                                                               (source[offset] + source[offset+2]) + 16)>>5));
                    destination[4] = (short)(source[2] - ((9*(source[offset+1] + source[offset+2]) -
                                                               (source[offset] + source[offset+2]) + 16)>>5));
                    destination[6] = (short)(source[3] - ((9*source[offset+2] -
                                                               source[offset+1] + 8)>>4));

                    destination[1] = (short)(source[offset] + ((9*(destination[0] + destination[2]) -
                                                                    (destination[2] + destination[4]) + 8)>>4));
                    destination[3] = (short)(source[offset+1] + ((9*(destination[2] + destination[4]) -
                                                                      (destination[0] + destination[6]) + 8)>>4));
                    destination[5] = (short)(source[offset+2] + ((9*(destination[4] + destination[6]) -
                                                                      (destination[2] + destination[4]) + 8)>>4));
                    break;
                case 6:
                    destination[0] = (short)(source[0] - ((9*source[offset] - source[offset+1] + 8)>>4));
                    destination[2] = (short)(source[1] - ((9*(source[offset] + source[offset+1]) -
                                                               (source[offset] + source[offset+2]) + 16)>>5));
                    destination[4] = (short)(source[2] - ((9*(source[offset+1] + source[offset+2]) -
                                                               (source[offset] + source[offset+1]) + 16)>>5));

                    destination[1] = (short)(source[offset] + ((9*(destination[0] + destination[2]) -
                                                                    (destination[2] + destination[4]) + 8)>>4));
                    destination[3] = (short)(source[offset+1] + ((9*(destination[2] + destination[4]) -
                                                                      (destination[0] + destination[4]) + 8)>>4));
                    destination[5] = (short)(source[offset+2] + (((9*destination[4]) - destination[2] + 4)>>3));
                    break;
                case 5:
                    destination[0] = (short)(source[0] - ((9*source[offset] - source[offset+1] + 8)>>4));
                    // Length 5: both far taps of even 2 reflect onto the near highs, so 9*(h0+h1)
                    // - (h0+h1) = 8*(h0+h1), and (8*(h0+h1)+16)>>5 is exactly (h0+h1+2)>>2.
                    destination[2] = (short)(source[1] - ((source[offset] + source[offset+1] + 2)>>2));
                    destination[4] = (short)(source[2] - ((9*source[offset+1] - source[offset] + 8)>>4));

                    destination[1] = (short)(source[offset] + ((9*(destination[0] + destination[2]) -
                                                                    (destination[2] + destination[4]) + 8)>>4));
                    destination[3] = (short)(source[offset+1] + ((9*(destination[2] + destination[4]) -
                                                                      (destination[2] + destination[0]) + 8)>>4));
                    break;
                case 4:
                    destination[0] = (short)(source[0]-((9*source[offset]-source[offset+1]+8)>>4));
                    // Length 4: 2*source[offset] is both far taps of even 2 reflected onto high 0.
                    destination[2] = (short)(source[1] - ((9*(source[offset] + source[offset+1]) - 2*source[offset] + 16)>>5));

                    destination[1] = (short)(source[offset] + ((9*(destination[0] + destination[2]) - 2*destination[2]+ 8)>>4));
                    destination[3] = (short)(source[offset+1] + ((9*destination[2]-destination[0] + 4)>>3));
                    break;
                case 3:
                    destination[0] = (short)(source[0] - ((source[offset] + 1)>>1));
                    destination[2] = (short)(source[1] - ((source[offset] + 1)>>1));
                    destination[1] = (short)(source[offset] + ((destination[0] + destination[2] + 1)>>1));
                    break;
                case 2:
                    destination[0] = (short)(source[0] - ((source[offset] + 1)>>1));
                    destination[1] = (short)(source[offset] + destination[0]);
                    break;
                case 1:
                    destination[0] = source[0];
            }
        }
    }

    /**
     * Same pattern as liftRow97FullToBytes. The full short row is rebuilt in temp first, because
     * later outputs read evens and highs several places away. Only then is mean added and each
     * sample clamped into destination.
     */
    private static void liftRow97LongToBytes(short[] source, int offset, 
                                                byte[] destination, int length, int mean)
    {
        short[] temp = new short[length];

        liftRow97Long(source, offset, temp, length);

        for(int i = 0; i < length; ++i) {
            destination[i] = (byte)SubbandLayout.clamp(temp[i]+mean);
        }
    }

    // Undoes the update step of one row in place; the high half starts at oddOffset.
    private static void unliftRow97(short[] seven, int evenOffset, int oddOffset, int length)
    {
        if (length > 1) {
            // Even 0 has a high neighbour only on its right, so the two-sided (15*(a+b)+16)>>5
            // collapses to (15*h0+8)>>4. Example: h0 = 4 subtracts (60+8)>>4 = 4.
            seven[0] -= ((15*seven[oddOffset] + 8)>> 4);

            // index only counts passes, stepping from length-1 down by two, while evenOffset and
            // oddOffset each advance by one per pass. Each pass first updates the next even from
            // its two high neighbours and then the high between the two updated evens, so the odd
            // step always reads final evens.
            int index = length-1;

            for (; index > 2; index-=2) {
                seven[evenOffset + 1] -= ((15*(seven[oddOffset] + seven[oddOffset + 1]) + 16)>> 5);
                // Subtracts floor((8*(e0+e1)+5)/10) through divideByTen. Example: e0 + e1 = 10
                // subtracts 85/10 = 8, and e0 + e1 = -10 subtracts floor(-75/10) = -8.
                seven[oddOffset] -= divideByTen((8*(seven[evenOffset] + seven[evenOffset + 1]) + 5));
                oddOffset++;
                evenOffset++;
            }

            // Odd length: the last even has a high neighbour only on its left and uses the
            // one-sided form; the last high then has updated evens on both sides.
            if ((length & 1) != 0) {
                seven[evenOffset + 1] -= ((15*seven[oddOffset] + 8)>> 4);
                seven[oddOffset] -= divideByTen((8*(seven[evenOffset] + seven[evenOffset + 1]) + 5));
            } else {
                // Even length: the last high has only its left even, counted twice, so 8*(e+e)
                // becomes 16*e.
                seven[oddOffset] -= divideByTen((16*seven[evenOffset] + 5));
            }
        }
    }

    /**
     * Rebuilds one row in two stages. unliftRow97 first rewrites source in place. The second stage
     * writes interleaved samples to destination: each even is its low plus the rounded sixteenth
     * of its two neighbouring highs, and each odd is its high plus one and a half times the sum of
     * its even neighbours. Because source is modified, each row may pass through here only once.
     */
    private static void synthesizeRow(short[] source, int offset, short[] destination, int length)
    {
        if (length > 1) {
            // The unlift stage changes source only, and it must finish before any output is
            // computed from it.
            unliftRow97(source, 0, offset, length);

            int index = 0;
            int oddIndex = offset;
            int evenIndex = 0;

            if (length > 1) {
                // Left edge: the missing left high is replaced by h0, so (2*h0+8)>>4 becomes
                // (h0+4)>>3.
                destination[0] = (short)(source[0] + ((source[oddIndex] + 4)>>3));
                int count = length-4;

                for (; index <= count; index+=2) {
                    destination[index+2] = (short)(source[evenIndex+1] + ((source[oddIndex] + source[oddIndex+1] + 8)>>4));
                    // Multiplication comes before the shift. Example: evens 4 and 6 add (3*10)>>1
                    // = 15.
                    destination[index+1] = (short)(source[oddIndex] + ((3*(destination[index] + destination[index+2]))>>1));
                    oddIndex++;
                    evenIndex++;
                }

                if ((length & 1) != 0) {
                    destination[index+2] = (short)(source[evenIndex+1] + ((source[oddIndex] + 4)>>3));
                    destination[index+1] = (short)(source[oddIndex] + ((3*(destination[index] + destination[index+2]))>>1));
                } else {
                    // Even length: with no even on the right, the left even counts twice, and
                    // (3*(e+e))>>1 is exactly 3*e.
                    destination[index+1] = (short)(source[oddIndex] + (3*destination[index]));
                }

            } else if (length > 0) {
                destination[0] = source[0];
            }

        } else {
            if (length > 0) {
                destination[0] = source[0];
            }
        }
    }

    /**
     * Byte-output counterpart of synthesizeRow, with mean added before clamping; it also unlifts
     * source in place first. temp carries the left even and value the right even, both unclamped,
     * so the odd between them comes from exact values rather than stored bytes.
     */
    private static void synthesizeRowToBytes(short[] source, int offset, 
                                                byte[] destination, int length, int mean)
    {
        int value;

        if (length > 1) {
            unliftRow97(source, 0, offset, length);

            int index = 0;
            int oddOffset = offset;
            int evenOffset = 0;

            if (length > 1) {
                int temp = source[0]+((source[oddOffset]+4)>> 3);
                destination[0] = (byte)SubbandLayout.clamp(temp+mean);
                int count = length-4;

                for (; index <= count; index+=2) {
                    destination[index+2] = (byte)SubbandLayout.clamp((value=
                                                                          (source[evenOffset+1] + (((source[oddOffset]+source[oddOffset+1])+8)>>4)))+mean);
                    destination[index+1] = (byte)SubbandLayout.clamp(source[oddOffset] + ((3*(temp+value)) >>1 )+mean);
                    // Slide the pair: the even just written becomes the left neighbour of the next
                    // odd sample.
                    temp = value;
                    oddOffset++;
                    evenOffset++;
                }

                if ((length & 1) != 0) {
                    destination[index+2] = (byte)SubbandLayout.clamp((value=(source[evenOffset+1] + ((source[oddOffset]+4)>> 3)))+mean);
                    destination[index+1] = (byte)SubbandLayout.clamp((source[oddOffset] + ((3*(temp+value))>>1))+mean);
                } else {
                    destination[index+1] = (byte)SubbandLayout.clamp((source[oddOffset]+(3*(temp)))+mean);
                }
            } else if (length > 0) {
                destination[0] = (byte)SubbandLayout.clamp(source[0]+mean);
            }
        } else if (length > 0) {
            destination[0] = (byte)SubbandLayout.clamp(source[0]+mean);
        }
    }

    // Vertical lifting steps applied element-wise across whole rows.
    private static void liftPairUpdate(short[] aa, short[] dd, int length)
    {
        if (dd != null) {
            int index = 0;
            for(;index < length; ++index) {
                // Vertical form of liftRow53, applied column by column in place. aa first loses
                // half of dd, rounded down, and the updated aa is then added to dd. Example: aa 10
                // and dd 4 become 8 and 12.
                dd[index] += aa[index]-=(dd[index]>>1);
            }
        }
    }

    /**
     * Row-end forms of the vertical two-tap lifting, chosen by which rows are null. transform
     * calls it first as liftQuad(null, null, even0, odd0), with ad the top even row and da the
     * first high row, and last as liftQuad(even, odd, lastEven, null) to close the column. Each
     * branch is the matching row-end form of liftRow97, applied down the columns.
     */
    private static void liftQuad(short[] aa, short[] dd, short[] ad, short[] da, int length)
    {
        if (da != null) {
            // Same two steps as liftQuadStep.
            if (aa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    ad[index] -= (((dd[index]+da[index]+2)>> 2));
                    dd[index] += ((aa[index]+ad[index])>>1);
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    // Top edge: the even row ad has a high row only below it, so it loses
                    // (da+1)>>1. With a single row da is null and nothing happens.
                    ad[index] -= (((da[index] + 1)>> 1));
                }
            }
        } else {
            if (aa != null) {
                if (ad != null) {
                    int index = 0;
                    for(;index < length; ++index) {
                        // Bottom edge with a final even row ad: ad has only the high row dd above
                        // it, and dd then gains half the sum of the evens on both sides.
                        ad[index] -= (((dd[index] + 1)>> 1));
                        dd[index] += ((aa[index]+ad[index])>>1);
                    }
                } else {
                    int index = 0;
                    for(;index < length; ++index) {
                        // Bottom edge with no final even row: aa counts on both sides, and
                        // (aa+aa)>>1 is exactly aa.
                        dd[index] += (aa[index]);
                    }
                }
            }
        }
    }

    /**
     * General step of the vertical two-tap lifting. aa and dd are the previous even and high rows,
     * and ad and da the next even and high rows. ad first loses the rounded quarter of its high
     * neighbours dd and da; dd then gains half of aa plus the new ad. On return dd and ad are
     * final and can be lifted horizontally.
     */
    private static void liftQuadStep(short[] aa, short[] dd, short[] ad, short[] da, int length)
    {
        int index = 0;
        for(;index < length; ++index) {
            ad[index] -= (((dd[index]+da[index]+2)>> 2));
            dd[index] += ((aa[index]+ad[index])>>1);
        }
    }

    /**
     * Row-end forms of the vertical four-tap lifting. In column order the rows are daaa, ddaa,
     * ada, aa, ad, da, dda: even, even, high, even, high, even, high, with ada the high row being
     * predicted. A null daaa marks the top of the column, where the evens are given their two-tap
     * updates first. The first non-null of dda, da, ad, aa and ada shows how many rows lie below
     * ada, and each branch reflects the missing ones inward as liftRow97Full does at a row's end.
     */
    private static void liftOctet(short[] daaa, short[] ddaa, short[] ada, short[] aa, short[] ad,
                                   short[] da, short[] dda, int length)
    {
        if (dda != null) {
            if (daaa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    // All rows exist below the top: only da still needs its update before ada's
                    // predict, the same arithmetic as liftOctetStep.
                    da[index] -= (((ad[index]+dda[index]+2)>>2));
                    ada[index] += (((9*(ddaa[index]+aa[index])-(daaa[index]+da[index])+8)>>4));
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    // Top of the column: ddaa, aa and da are updated first, with ddaa one-sided.
                    // ada's predict then reflects its missing far-upper even onto aa.
                    ddaa[index] -= (((ada[index]+1)>>1));
                    aa[index] -= (((ada[index]+ad[index]+2)>>2));
                    da[index] -= (((ad[index]+dda[index]+2)>>2));
                    ada[index] += (((9*(ddaa[index]+aa[index])-(aa[index]+da[index])+8)>>4));
                }
            }
        } else if (da != null) {
            if (daaa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    // da is the last even row, with only ad above it, so its update is one-sided.
                    da[index] -= (((ad[index]+1)>>1));
                    ada[index] += (((9*(ddaa[index]+aa[index])-(daaa[index]+da[index])+8)>>4));
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    ddaa[index] -= (((ada[index]+1)>>1));
                    aa[index] -= (((ada[index]+ad[index]+2)>>2));
                    // (ad+ad+2)>>2 equals (ad+1)>>1, the one-sided update of the last even row.
                    da[index] -= (((ad[index]+ad[index]+2)>>2));
                    ada[index] += (((9*(ddaa[index]+aa[index])-(aa[index]+da[index])+8)>>4));
                }
            }
        } else if (ad != null) {
            if (daaa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    // No even row below ad: ada's far-lower tap da is reflected about ad onto aa.
                    ada[index] += (((9*(ddaa[index]+aa[index])-(daaa[index]+aa[index])+8)>>4));
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    ddaa[index] -= (((ada[index]+1)>>1));
                    aa[index] -= (((ada[index]+ad[index]+2)>>2));
                    // Column of exactly four rows: both far taps of ada reflect onto aa, giving
                    // 2*aa.
                    ada[index] += (((9*(ddaa[index]+aa[index])-2*aa[index]+8)>>4));
                }
            }
        } else if (aa != null) {
            if (daaa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    // aa is the last row: ada's far-lower even reflects about aa onto ddaa.
                    ada[index] += (((9*(ddaa[index]+aa[index])-(daaa[index]+ddaa[index])+8)>>4));
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    // Column of three rows: every reflected tap equals a near one, so ada's
                    // predict reduces exactly to (ddaa+aa+1)>>1, as at length 3 in liftRow97Full.
                    ddaa[index] -= ((ada[index]+1)>>1);
                    aa[index] -= ((ada[index]+1)>>1);
                    ada[index] += ((ddaa[index]+aa[index]+1)>>1);
                }
            }
        } else if (ada != null) {
            if (daaa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    // ada is the last row: the missing even below reflects onto ddaa, and
                    // (9*2*ddaa - 2*daaa + 8)>>4 reduces exactly to (9*ddaa - daaa + 4)>>3.
                    ada[index] += (((9*ddaa[index]-daaa[index]+4)>> 3));
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    // Two-row column: ddaa loses (ada+1)>>1, and ada gains the updated ddaa.
                    ddaa[index] -= (((ada[index]+1)>>1));
                    ada[index] += (ddaa[index]);
                }
            }
        }
    }

    /**
     * General step of the vertical four-tap lifting, used by transform when all seven rows exist.
     * da, the newest even row in the window, gets its two-tap update from ad and dda; ada, four
     * rows above it, then gains (9*(ddaa+aa) - (daaa+da) + 8)>>4. The update must come first
     * because the predict reads da. On return ada is final.
     */
    private static void liftOctetStep(short[] daaa, short[] ddaa, short[] ada, short[] aa, short[] ad,
                                       short[] da, short[] dda, int length)
    {
        int index = 0;
        for (;index < length; ++index) {
            da[index] -= (((ad[index]+dda[index]+2)>>2));
            ada[index] += (((9*(ddaa[index]+aa[index])-(daaa[index]+da[index])+8)>>4));
        }
    }

    // Vertical lifting on interleaved rows: column[evenIndex-2] is the previous even row,
    // then even and odd rows alternate from column[evenIndex]; missing rows are null.
    private static void liftColumn(short[][] column, int evenIndex, int count)
    {
        // Reading up to evenIndex+7 requires the caller's array to extend that far. rows in
        // transform is padded for this reason.
        short[] prevEven = column[evenIndex-2];
        short[] even0 = column[evenIndex];
        short[] odd0 = column[evenIndex+1];
        short[] even1 = column[evenIndex+2];
        short[] odd1 = column[evenIndex+3];
        short[] even2 = column[evenIndex+4];
        short[] odd2 = column[evenIndex+5];
        short[] even3 = column[evenIndex+6];
        short[] odd3 = column[evenIndex+7];
        // The branch is chosen by the lowest non-null row of the window, that is, by how close
        // even0 is to the bottom. Inside each branch a null prevEven marks the first call at the
        // top. A first call updates even0, even1 and even2 before predicting odd0; later calls
        // update only even2, the one even entering the window. On return even0, odd0, even1 and
        // even2 are final.
        if (odd3 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // even2's update uses the four highs around it, odd1 and odd2 near and odd0
                    // and odd3 far. It must come before the predict, because odd0's far-lower tap
                    // reads even2.
                    even2[y] -= ((9*(odd1[y]+odd2[y]) - (odd0[y]+odd3[y]) + 16)>>5);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (prevEven[y]+even2[y]) + 8)>>4);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    // Top of the column: even0 has no high above it, so both upper taps reflect
                    // and the update shrinks exactly to (9*odd0 - odd1 + 8)>>4, as at even 0 in
                    // liftRow97Long. even1 reflects only its far-upper tap, onto odd0.
                    even0[y] -= ((9*odd0[y] - odd1[y] + 8)>>4);
                    even1[y] -= ((9*(odd0[y]+odd1[y]) - (odd0[y]+odd2[y]) + 16)>>5);
                    even2[y] -= ((9*(odd1[y]+odd2[y]) - (odd0[y]+odd3[y]) + 16)>>5);
                    // odd0's predict reflects the missing even above even0 onto even1.
                    odd0[y] += ((9*(even0[y]+even1[y]) - (even1[y]+even2[y]) + 8)>>4);
                }
            }
        } else if (even3 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // even3 is the last row, so the missing odd3 is reflected about it onto odd2.
                    even2[y] -= ((9*(odd1[y]+odd2[y]) - (odd0[y]+odd2[y]) + 16)>>5);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (prevEven[y]+even2[y]) + 8)>>4);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    even0[y] -= ((9*odd0[y] - odd1[y] + 8)>>4);
                    even1[y] -= ((9*(odd0[y]+odd1[y]) - (odd0[y]+odd2[y]) + 16)>>5);
                    even2[y] -= ((9*(odd1[y]+odd2[y]) - (odd0[y]+odd2[y]) + 16)>>5);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (even1[y]+even2[y]) + 8)>>4);
                }
            }
        } else if (odd2 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // odd2 is the last row, so the missing odd3 is reflected about it onto odd1.
                    even2[y] -= ((9*(odd1[y]+odd2[y]) - (odd0[y]+odd1[y]) + 16)>>5);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (prevEven[y]+even2[y]) + 8)>>4);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    even0[y] -= ((9*odd0[y] - odd1[y] + 8)>>4);
                    even1[y] -= ((9*(odd0[y]+odd1[y]) - (odd0[y]+odd2[y]) + 16)>>5);
                    even2[y] -= ((9*(odd1[y]+odd2[y]) - (odd0[y]+odd1[y]) + 16)>>5);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (even1[y]+even2[y]) + 8)>>4);
                }
            }
        } else if (even2 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // even2 is the last row: both taps below it reflect, and its update shrinks to
                    // (9*odd1 - odd0 + 8)>>4.
                    even2[y] -= ((9*odd1[y] - odd0[y] + 8)>>4);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (prevEven[y]+even2[y]) + 8)>>4);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    even0[y] -= ((9*odd0[y] - odd1[y] + 8)>>4);
                    // Five-row column: even1's reflected far taps equal its near ones, so
                    // (8*(odd0+odd1)+16)>>5 becomes exactly (odd0+odd1+2)>>2.
                    even1[y] -= ((odd0[y]+odd1[y]+2)>>2);
                    even2[y] -= ((9*odd1[y] - odd0[y] + 8)>>4);
                    odd0[y] += ((9*(even0[y]+even1[y]) - (even1[y]+even2[y]) + 8)>>4);
                }
            }
        } else if (odd1 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // odd1 is the last row, so the missing even2 is reflected about it onto even1
                    // in odd0's predict.
                    odd0[y] += ((9*(even0[y]+even1[y]) - (prevEven[y]+even1[y]) + 8)>>4);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    even0[y] -= ((9*odd0[y] - odd1[y] + 8)>>4);
                    // Four-row column: both far taps of even1 reflect onto odd0, giving 2*odd0; in
                    // the next line both far taps of odd0 reflect onto even1.
                    even1[y] -= ((9*(odd0[y]+odd1[y]) - 2*odd0[y] + 16)>>5);
                    odd0[y] += ((9*(even0[y]+even1[y]) - 2*even1[y] + 8)>>4);
                }
            }
        } else if (even1 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // even1 is the last row, so the missing even2 is reflected about it onto
                    // even0.
                    odd0[y] += ((9*(even0[y]+even1[y]) - (prevEven[y]+even0[y]) + 8)>>4);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    // Three-row column: every reflected tap equals a near one, so the steps shrink
                    // exactly to the two-tap forms.
                    even0[y] -= ((odd0[y]+1)>>1);
                    even1[y] -= ((odd0[y]+1)>>1);
                    odd0[y] += ((even0[y]+even1[y]+1)>>1);
                }
            }
        } else if (odd0 != null) {
            if (prevEven != null) {
                int y=0;
                for (;y<count;y++) {
                    // odd0 is the last row: even1 reflects onto even0, and (9*2*even0 - 2*prevEven
                    // + 8)>>4 reduces exactly to (9*even0 - prevEven + 4)>>3.
                    odd0[y] += ((9*even0[y] - prevEven[y] + 4)>>3);
                }
            } else {
                int y=0;
                for (;y<count;y++) {
                    // Two-row column: even0 loses (odd0+1)>>1, and odd0 gains the updated even0.
                    even0[y] -= ((odd0[y]+1)>>1);
                    odd0[y] += (even0[y]);
                }
            }
        }
    }

    /**
     * Row-end forms of the vertical undo-update step that unliftRow97 performs along a row, chosen
     * by which rows are null. transform calls it first as unliftPair(null, null, even0, odd0) for
     * the top even row, and at the bottom as unliftPair(even1, odd1, lastEven, null) or a shorter
     * variant. Where a branch touches both, the even row da is adjusted before the high row ad,
     * whose step reads it.
     */
    private static void unliftPair(short[] aa, short[] ad, short[] da, short[] dd, int length)
    {
        if (dd != null) {
            if (aa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    // Same two steps as unliftStep.
                    da[index] -= ((15*(ad[index]+dd[index])+16)>> 5);
                    ad[index] -= divideByTen((8 * (aa[index] + da[index]) + 5));
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    // Top even row: its only high neighbour dd lies below it, so (15*(a+b)+16)>>5
                    // collapses to (15*dd+8)>>4.
                    da[index] -= ((short)(15*dd[index]+8)>> 4);
                }
            }
        } else {
            if (aa != null) {
                if (da != null) {
                    int index = 0;
                    for(;index < length; ++index) {
                        // da is the last even row with only ad above it, so it takes the one-sided
                        // update; ad then has evens on both sides.
                        da[index] -= ((15*ad[index]+8)>> 4);
                        ad[index] -= divideByTen((8*(aa[index] + da[index]) + 5));
                    }
                } else {
                    int index = 0;
                    for(;index < length; ++index) {
                        // No even row after ad: aa counts twice, turning 8*(aa+aa) into 16*aa.
                        ad[index] -= divideByTen((16*aa[index] + 5));
                    }
                }
            }
        }
    }

    /**
     * Row-end forms of the vertical step that matches the second stage of synthesizeRow, selected
     * the same way as in unliftPair. transform calls liftAddScaled(null, null, even0, odd0) at the
     * top and liftAddScaled(even1, odd1, lastEven, null) or a shorter variant at the bottom.
     */
    private static void liftAddScaled(short[] aa, short[] ad, short[] da, short[] dd, int length)
    {
        if (dd != null) {
            if (aa != null) {
                int index = 0;
                for(;index < length; ++index) {
                    da[index] += ((ad[index]+dd[index]+8)>> 4);
                    // Multiplication binds before the shift, so this is (3*(aa+da))>>1, as in
                    // liftStep.
                    ad[index] += 3*(aa[index]+(da[index]))>>1;
                }
            } else {
                int index = 0;
                for(;index < length; ++index) {
                    // Top even row: the missing high above it is replaced by dd, so (2*dd+8)>>4
                    // becomes (dd+4)>>3.
                    da[index] += (dd[index] + 4)>> 3;
                }
            }
        } else {
            if (aa != null) {
                if (da != null) {
                    int index = 0;
                    for(;index < length; ++index) {
                        da[index] += (ad[index]+4)>> 3;
                        ad[index] += 3*(aa[index]+(da[index]))>>1;
                    }
                } else {
                    int index = 0;
                    for(;index < length; ++index) {
                        // No even row after ad: (3*(aa+aa))>>1 is exactly 3*aa.
                        ad[index] += 3*(aa[index]);
                    }
                }
            }
        }
    }

    /**
     * General vertical undo-update step, the column form of the loop body in unliftRow97. da, the
     * next even row, loses (15*(ad+dd)+16)>>5 from its two high neighbours; ad, the high row
     * between aa and da, then loses floor((8*(aa+da)+5)/10). ad still holds its input value when
     * da's step reads it.
     */
    private static void unliftStep(short[] aa, short[] ad, short[] da, short[] dd, int length)
    {
        int index = 0;
        for(;index < length; ++index) {
            da[index] -= ((15*(ad[index]+dd[index])+16)>> 5);
            ad[index] -= divideByTen((8*(aa[index]+da[index])+5));
        }
    }

    /**
     * General vertical step of the second stage of synthesizeRow. da gains the rounded sixteenth
     * of its high neighbours ad and dd, and ad then gains (3*(aa+da))>>1 from the evens above and
     * below it. All four rows must already have passed the unlift stage, which transform ensures
     * by calling unliftStep on the following pair first.
     */
    private static void liftStep(short[] aa, short[] ad, short[] da, short[] dd, int length)
    {
        int index = 0;
        for(;index < length; ++index) {
            da[index] += ((ad[index]+dd[index]+8)>> 4);
            ad[index] += (3*(aa[index]+(da[index])))>>1;
        }
    }

    /* ==============================================================
			Wavelet2D transform
	   ============================================================== */
    // Runs the inverse transform for the given filter type and returns the level count,
    // or -1 for an unknown filter type.
    final int transform(int filter)
    {
        // Each filter number selects a scheme through the helpers it calls: 0 uses liftQuad and
        // liftQuadStep with liftRow97, 1 the unlift-then-synthesize steps with synthesizeRow, 2
        // liftPairUpdate with liftRow53, 3 liftOctet and liftOctetStep with liftRow97Full, and 4
        // liftColumn with liftRow97Long. All five rebuild the coarser levels first and the
        // full-resolution level last.
        switch (filter) {
            case 0:
                // Zero or negative sizes or levels skip all work, though levels is still returned.
                if (width > 0 && height > 0 && levels > 0) {
                    // Reconstruct each coarser level in place
                    for (int level = levels-1; level > 0; level--) {
                        // Level sizes come from SubbandLayout.ceilShift. The loop runs from the
                        // coarsest level down to 1 because each level's low band is the previous
                        // iteration's output, copied into the top-left of coefficients.
                        int levelWidth = SubbandLayout.ceilShift(width, level);
                        int levelHeight = SubbandLayout.ceilShift(height, level);
                        if (levelWidth > 0 && levelHeight > 0) {
                            // A separate buffer is required. Horizontal output advances twice as
                            // fast as its reads, and writing output row r straight into
                            // coefficients[r] would overwrite low rows not yet read.
                            short[][] temp_data = new short[levelHeight][levelWidth];
                            int half = (levelWidth+1)>>1;
                            int evenIndex = 0;
                            // The high rows of this level start halfway down, at
                            // (levelHeight+1)>>1; for levelHeight 5 that is row 3.
                            int oddIndex = (levelHeight+1)>>1;
                            short[] even = coefficients[0];
                            short[] odd = levelHeight > 1 ? coefficients[oddIndex] : null;
                            // Top edge: even row 0 is updated from high row 0 alone and is then
                            // final, so it is lifted horizontally at once. With a single row odd
                            // is null and this call does nothing.
                            liftQuad(null, null, even, odd, levelWidth);
                            int row = 0;
                            liftRow97(even, 0, half, temp_data[0], levelWidth);
                            int remaining;
                            // Each pass takes the next even and high rows and runs liftQuadStep,
                            // which finishes the previous high row and the new even row. They are
                            // emitted in that order, keeping the output interleaved as even, high,
                            // even, high. remaining counts the rows still to emit.
                            for (remaining = levelHeight-1; remaining > 2; remaining -= 2) {
                                short[] prevEven = even;
                                even = coefficients[++evenIndex];
                                short[] prevOdd = odd;
                                odd = coefficients[++oddIndex];
                                liftQuadStep(prevEven, prevOdd, even, odd, levelWidth);
                                row++;
                                liftRow97(prevOdd, 0, half, temp_data[row], levelWidth);
                                row++;
                                liftRow97(even, 0, half, temp_data[row], levelWidth);
                            }
                            // remaining is now 0, 1 or 2: 1 means one high row is left, 2 means a
                            // high row plus a final even row. After remaining-- the second test
                            // asks whether that final even exists. Example: levelHeight 3 starts
                            // with remaining 2, skips the loop, and ends with lastEven =
                            // coefficients[1].
                            if (remaining-- != 0) {
                                short[] lastEven = remaining != 0 ? coefficients[++evenIndex] : null;
                                liftQuad(even, odd, lastEven, null, levelWidth);
                                row++;
                                liftRow97(odd, 0, half, temp_data[row], levelWidth);
                                if (remaining != 0) {
                                    row++;
                                    liftRow97(lastEven, 0, half, temp_data[row], levelWidth);
                                }
                            }
                            // Copy back into the top-left levelWidth by levelHeight block, where
                            // the next finer level expects its low band; the rest of coefficients
                            // is left as it was.
                            for (int y = 0; y < levelHeight; ++y) {
                                System.arraycopy(temp_data[y], 0, coefficients[y], 0, levelWidth);
                            }
                        }
                    }

                    // Reconstruct the full-resolution level into the output bytes
                    if (width > 0 && height > 0) {
                        // Full-resolution pass: the same walk, but written straight into
                        // outputBytes with offset added, since no later step reads these rows.
                        int half = (width+1)>>1;
                        int evenIndex = 0;
                        int oddIndex = (height+1)>>1;
                        short[] even = coefficients[0];
                        short[] odd = height > 1 ? coefficients[oddIndex] : null;
                        liftQuad(null, null, even, odd, width);
                        int row = 0;
                        liftRow97ToBytes(even, 0, half, outputBytes[0], width, offset);
                        int remaining;
                        for (remaining = height-1; remaining > 2; remaining -= 2) {
                            short[] prevEven = even;
                            even = coefficients[++evenIndex];
                            short[] prevOdd = odd;
                            odd = coefficients[++oddIndex];
                            liftQuadStep(prevEven, prevOdd, even, odd, width);
                            liftRow97ToBytes(prevOdd, 0, half, outputBytes[++row], width, offset);
                            liftRow97ToBytes(even, 0, half, outputBytes[++row], width, offset);
                        }

                        if (remaining-- != 0) {
                            short[] lastEven = remaining != 0 ? coefficients[++evenIndex] : null;
                            liftQuad(even, odd, lastEven, null, width);
                            liftRow97ToBytes(odd, 0, half, outputBytes[++row], width, offset);
                            if (remaining != 0) {
                                liftRow97ToBytes(lastEven, 0, half, outputBytes[++row], width, offset);
                            }
                        }
                    }
                }
                return levels;
            case 1:
                if (width > 0 && height > 0 && levels > 0) {
                    // Reconstruct each coarser level in place
                    for (int level = levels-1; level > 0; level--) {
                        int levelWidth = SubbandLayout.ceilShift(width, level);
                        int levelHeight = SubbandLayout.ceilShift(height, level);
                        if (levelWidth > 0 && levelHeight > 0) {
                            short[][] temp_data = new short[levelHeight][levelWidth];
                            int half = (levelWidth+1)>>1;
                            int evenIndex = 0;
                            int oddIndex = (levelHeight+1)>>1;
                            int row = 0;
                            // Rows are consumed from the top in a two-stage pipeline: the unlift
                            // stage runs one row pair ahead of the synthesis stage, and rows are
                            // lifted horizontally once both stages are done. Nested tests on
                            // levelHeight select closed forms for heights 1 to 4.
                            short[] even0 = coefficients[evenIndex++];
                            if (levelHeight > 1) {
                                short[] odd0 = coefficients[oddIndex++];
                                // The top even row takes its one-sided unlift step.
                                unliftPair(null, null, even0, odd0, levelWidth);
                                if (levelHeight > 2) {
                                    short[] even1 = coefficients[evenIndex++];
                                    if (levelHeight > 3) {
                                        short[] odd1 = coefficients[oddIndex++];
                                        // Unlift even1 and odd0, then run the top synthesis step
                                        // on even0, which needs odd0 already unlifted.
                                        unliftStep(even0, odd0, even1, odd1, levelWidth);
                                        liftAddScaled(null, null, even0, odd0, levelWidth);
                                        if (levelHeight > 4) {
                                            int remaining;
                                            // Each pass slides the four-row window down one pair:
                                            // unliftStep prepares the new pair, liftStep finishes
                                            // the pair behind it, and the two oldest rows are
                                            // emitted. remaining starts at levelHeight-4 and ends
                                            // at 0 or 1, where 1 means one even row is left over.
                                            // Example: levelHeight 7 runs one pass and leaves
                                            // remaining 1.
                                            for (remaining = levelHeight-4; remaining > 1; remaining -= 2) {
                                                short[] prevEven = even0;
                                                short[] prevOdd = odd0;
                                                even0 = even1;
                                                odd0 = odd1;
                                                even1 = coefficients[evenIndex++];
                                                odd1 = coefficients[oddIndex++];
                                                unliftStep(even0, odd0, even1, odd1, levelWidth);
                                                liftStep(prevEven, prevOdd, even0, odd0, levelWidth);
                                                synthesizeRow(prevEven, half, temp_data[row++], levelWidth);
                                                synthesizeRow(prevOdd, half, temp_data[row++], levelWidth);
                                            }

                                            // evenIndex was post-incremented, so
                                            // coefficients[evenIndex] is the next unread even row.
                                            short[] lastEven = remaining != 0 ? coefficients[evenIndex] : null;
                                            // Closing sequence: finish the unlift of lastEven and
                                            // odd1, synthesize even1 and odd0, then run the
                                            // closing synthesis of lastEven and odd1. Four or five
                                            // rows are then emitted.
                                            unliftPair(even1, odd1, lastEven, null, levelWidth);
                                            liftStep(even0, odd0, even1, odd1, levelWidth);
                                            liftAddScaled(even1, odd1, lastEven, null, levelWidth);
                                            synthesizeRow(even0, half, temp_data[row++], levelWidth);
                                            synthesizeRow(odd0, half, temp_data[row++], levelWidth);
                                            synthesizeRow(even1, half, temp_data[row++], levelWidth);
                                            synthesizeRow(odd1, half, temp_data[row++], levelWidth);
                                            if (lastEven != null) {
                                                synthesizeRow(lastEven, half, temp_data[row], levelWidth);
                                            }
                                        } else {
                                            // levelHeight 4: the same closing sequence with no
                                            // trailing even row.
                                            unliftPair(even1, odd1, null, null, levelWidth);
                                            liftStep(even0, odd0, even1, odd1, levelWidth);
                                            liftAddScaled(even1, odd1, null, null, levelWidth);
                                            synthesizeRow(even0, half, temp_data[0], levelWidth);
                                            synthesizeRow(odd0, half, temp_data[1], levelWidth);
                                            synthesizeRow(even1, half, temp_data[2], levelWidth);
                                            synthesizeRow(odd1, half, temp_data[3], levelWidth);
                                        }
                                    } else {
                                        // levelHeight 3: unlift even1 and odd0, then synthesize
                                        // even0 at the top and even1 and odd0 at the bottom.
                                        unliftPair(even0, odd0, even1, null, levelWidth);
                                        liftAddScaled(null, null, even0, odd0, levelWidth);
                                        liftAddScaled(even0, odd0, even1, null, levelWidth);
                                        synthesizeRow(even0, half, temp_data[0], levelWidth);
                                        synthesizeRow(odd0, half, temp_data[1], levelWidth);
                                        synthesizeRow(even1, half, temp_data[2], levelWidth);
                                    }
                                } else {
                                    // levelHeight 2: odd0 loses floor((16*even0+5)/10), even0
                                    // gains (odd0+4)>>3, and odd0 gains 3*even0.
                                    unliftPair(even0, odd0, null, null, levelWidth);
                                    liftAddScaled(null, null, even0, odd0, levelWidth);
                                    liftAddScaled(even0, odd0, null, null, levelWidth);
                                    synthesizeRow(even0, half, temp_data[0], levelWidth);
                                    synthesizeRow(odd0, half, temp_data[1], levelWidth);
                                }
                            } else {
                                // A single row skips all vertical steps.
                                synthesizeRow(even0, half, temp_data[0], levelWidth);
                            }

                            // Copy the rebuilt level back for the next finer level.
                            for (int y = 0; y < levelHeight; ++y) {
                                System.arraycopy(temp_data[y], 0, coefficients[y], 0, levelWidth);
                            }
                        }
                    }

                    // Reconstruct the full-resolution level into the output bytes
                    if (width > 0 && height > 0) {
                        // Full-resolution pass with the same pipeline, written to outputBytes with
                        // offset added.
                        int half = (width+1)>>1;
                        int evenIndex = 0;
                        int oddIndex = (height+1)>>1;
                        int row = 0;
                        short[] even0 = coefficients[evenIndex++];
                        if (height > 1) {
                            short[] odd0 = coefficients[oddIndex++];
                            unliftPair(null, null, even0, odd0, width);
                            if (height > 2) {
                                short[] even1 = coefficients[evenIndex++];
                                if (height > 3) {
                                    short[] odd1 = coefficients[oddIndex++];
                                    unliftStep(even0, odd0, even1, odd1, width);
                                    liftAddScaled(null, null, even0, odd0, width);
                                    if (height > 4) {
                                        int remaining;
                                        for (remaining = height-4; remaining > 1; remaining -= 2) {
                                            short[] prevEven = even0;
                                            short[] prevOdd = odd0;
                                            even0 = even1;
                                            odd0 = odd1;
                                            even1 = coefficients[evenIndex++];
                                            odd1 = coefficients[oddIndex++];
                                            unliftStep(even0, odd0, even1, odd1, width);
                                            liftStep(prevEven, prevOdd, even0, odd0, width);
                                            // The oldest pair is complete once liftStep has run,
                                            // so it can go to output.
                                            synthesizeRowToBytes(prevEven, half, outputBytes[row++], width, offset);
                                            synthesizeRowToBytes(prevOdd, half, outputBytes[row++], width, offset);
                                        }

                                        short[] lastEven = remaining != 0 ? coefficients[evenIndex] : null;
                                        unliftPair(even1, odd1, lastEven, null, width);
                                        liftStep(even0, odd0, even1, odd1, width);
                                        liftAddScaled(even1, odd1, lastEven, null, width);
                                        synthesizeRowToBytes(even0, half, outputBytes[row++], width, offset);
                                        synthesizeRowToBytes(odd0, half, outputBytes[row++], width, offset);
                                        synthesizeRowToBytes(even1, half, outputBytes[row++], width, offset);
                                        synthesizeRowToBytes(odd1, half, outputBytes[row++], width, offset);
                                        if (lastEven != null) {
                                            synthesizeRowToBytes(lastEven, half, outputBytes[row], width, offset);
                                        }
                                    } else {
                                        unliftPair(even1, odd1, null, null, width);
                                        liftStep(even0, odd0, even1, odd1, width);
                                        liftAddScaled(even1, odd1, null, null, width);
                                        synthesizeRowToBytes(even0, half, outputBytes[0], width, offset);
                                        synthesizeRowToBytes(odd0, half, outputBytes[1], width, offset);
                                        synthesizeRowToBytes(even1, half, outputBytes[2], width, offset);
                                        synthesizeRowToBytes(odd1, half, outputBytes[3], width, offset);
                                    }
                                } else {
                                    unliftPair(even0, odd0, even1, null, width);
                                    liftAddScaled(null, null, even0, odd0, width);
                                    liftAddScaled(even0, odd0, even1, null, width);
                                    synthesizeRowToBytes(even0, half, outputBytes[0], width, offset);
                                    synthesizeRowToBytes(odd0, half, outputBytes[1], width, offset);
                                    synthesizeRowToBytes(even1, half, outputBytes[2], width, offset);
                                }
                            } else {
                                unliftPair(even0, odd0, null, null, width);
                                liftAddScaled(null, null, even0, odd0, width);
                                liftAddScaled(even0, odd0, null, null, width);
                                synthesizeRowToBytes(even0, half, outputBytes[0], width, offset);
                                synthesizeRowToBytes(odd0, half, outputBytes[1], width, offset);
                            }
                        } else {
                            synthesizeRowToBytes(even0, half, outputBytes[0], width, offset);
                        }
                    }
                }
                return levels;
            case 2:
                if (width > 0 && height > 0 && levels > 0) {
                    // Reconstruct each coarser level in place
                    for (int level = levels-1; level > 0; level--) {
                        int levelWidth = SubbandLayout.ceilShift(width, level);
                        int levelHeight = SubbandLayout.ceilShift(height, level);
                        if (levelWidth > 0 && levelHeight > 0) {
                            short[][] temp_data = new short[levelHeight][levelWidth];
                            int half = (levelWidth+1)>>1;
                            int evenIndex = 0;
                            short[] even = coefficients[0];
                            int row = 0;
                            // The vertical step of each even and high pair depends only on that
                            // pair, so each pair is updated just before its two rows are lifted
                            // horizontally.
                            if (levelHeight > 1) {
                                int oddIndex = (levelHeight+1)>>1;
                                short[] odd = coefficients[oddIndex];
                                liftPairUpdate(even, odd, levelWidth);
                                int remaining;
                                // remaining ends at 0 or 1; 1 means an unpaired even row at the
                                // bottom, which is lifted without any vertical change. Example:
                                // levelHeight 5 gives remaining 3, one pass, then 1.
                                for (remaining = levelHeight-2; remaining > 1; remaining -= 2) {
                                    liftRow53(even, 0, half, temp_data[row++], levelWidth);
                                    liftRow53(odd, 0, half, temp_data[row++], levelWidth);
                                    even = coefficients[++evenIndex];
                                    odd = coefficients[++oddIndex];
                                    liftPairUpdate(even, odd, levelWidth);
                                }
                                liftRow53(even, 0, half, temp_data[row++], levelWidth);
                                liftRow53(odd, 0, half, temp_data[row], levelWidth);
                                if (remaining != 0) {
                                    short[] lastEven = coefficients[++evenIndex];
                                    ++row;
                                    liftRow53(lastEven, 0, half, temp_data[row], levelWidth);
                                }
                            } else {
                                // A single row has no high partner.
                                liftRow53(even, 0, half, temp_data[0], levelWidth);
                            }

                            for (int y = 0; y < levelHeight; ++y) {
                                System.arraycopy(temp_data[y], 0, coefficients[y], 0, levelWidth);
                            }
                        }
                    }

                    // Reconstruct the full-resolution level into the output bytes
                    if (width > 0 && height > 0) {
                        // Full-resolution pass with the same pairwise walk, written to outputBytes
                        // with offset added.
                        int half = (width+1)>>1;
                        int evenIndex = 0;
                        short[] even = coefficients[0];
                        int row = 0;
                        if (height > 1) {
                            int oddIndex = (height+1)>>1;
                            short[] odd = coefficients[oddIndex];
                            liftPairUpdate(even, odd, width);

                            int remaining;
                            for (remaining = height-2; remaining > 1; remaining -= 2) {
                                liftRow53ToBytes(even, 0, half, outputBytes[row++], width, offset);
                                liftRow53ToBytes(odd, 0, half, outputBytes[row++], width, offset);
                                even = coefficients[++evenIndex];
                                odd = coefficients[++oddIndex];

                                liftPairUpdate(even, odd, width);
                            }

                            liftRow53ToBytes(even, 0, half, outputBytes[row++], width, offset);
                            liftRow53ToBytes(odd, 0, half, outputBytes[row], width, offset);

                            if (remaining != 0) {
                                liftRow53ToBytes(coefficients[++evenIndex], 0, half, outputBytes[++row], width, offset);
                            }
                        } else {
                            liftRow53ToBytes(even, 0, half, outputBytes[0], width, offset);
                        }
                    }
                }
                return levels;
            case 3:
                if (width > 0 && height > 0 && levels > 0) {
                    // Reconstruct each coarser level in place
                    for (int level = levels-1; level > 0; level--) {
                        int levelWidth = SubbandLayout.ceilShift(width, level);
                        int levelHeight = SubbandLayout.ceilShift(height, level);
                        if (levelWidth > 0 && levelHeight > 0) {
                            short[][] temp_data = new short[levelHeight][levelWidth];
                            int half = (levelWidth+1)>>1;
                            int evenIndex = 0;
                            int oddIndex = (levelHeight+1)>>1;
                            int row = 0;
                            // Nested tests on levelHeight pick closed forms for heights 1 to 5.
                            // From six rows on, the general walk keeps a window of three even and
                            // high pairs plus the even before them, and finishes one high row per
                            // step.
                            short[] even0 = coefficients[0];
                            if (levelHeight > 1) {
                                short[] odd0 = coefficients[oddIndex];
                                if (levelHeight > 2) {
                                    evenIndex++;
                                    short[] even1 = coefficients[1];
                                    if (levelHeight > 3) {
                                        short[] odd1 = coefficients[++oddIndex];
                                        if (levelHeight > 4) {
                                            evenIndex++;
                                            short[] even2 = coefficients[2];
                                            if (levelHeight > 5) {
                                                short[] odd2 = coefficients[++oddIndex];

                                                // Top of the column: updates even0, even1 and even2,
                                                // then predicts odd0.
                                                liftOctet(null, even0, odd0, even1, odd1, even2, odd2, levelWidth);

                                                int remaining;
                                                // Each pass slides the window down one pair.
                                                // liftOctetStep updates the new even2 and predicts
                                                // the new odd0, after which the pair that left the
                                                // window is final and is emitted. remaining starts
                                                // at levelHeight-6 and ends at 0 or 1, where 1 means
                                                // a trailing even row.
                                                for (remaining = levelHeight-6; remaining > 1; remaining -= 2) {
                                                    short[] prevEven = even0;
                                                    short[] prevOdd = odd0;
                                                    even0 = even1;
                                                    odd0 = odd1;
                                                    even1 = even2;
                                                    odd1 = odd2;
                                                    even2 = coefficients[++evenIndex];
                                                    odd2 = coefficients[++oddIndex];

                                                    liftOctetStep(prevEven, even0, odd0, even1, odd1, even2, odd2, levelWidth);

                                                    liftRow97Full(prevEven, half, temp_data[row++], levelWidth);
                                                    liftRow97Full(prevOdd, half, temp_data[row++], levelWidth);
                                                }

                                                // The trailing even, if present, is the next unread
                                                // even row.
                                                short[] lastEven = remaining == 0 ? null : coefficients[++evenIndex];

                                                // First closing step: updates lastEven one-sidedly
                                                // and predicts odd1 with reflected taps, leaving
                                                // even0 and odd0 ready. The second closing step then
                                                // predicts odd2, the last high row.
                                                liftOctet(even0, even1, odd1, even2, odd2, lastEven, null, levelWidth);
                                                liftRow97Full(even0, half, temp_data[row++], levelWidth);
                                                liftRow97Full(odd0, half, temp_data[row++], levelWidth);
                                                liftOctet(even1, even2, odd2, lastEven, null, null, null, levelWidth);
                                                liftRow97Full(even1, half, temp_data[row++], levelWidth);
                                                liftRow97Full(odd1, half, temp_data[row++], levelWidth);
                                                liftRow97Full(even2, half, temp_data[row++], levelWidth);
                                                liftRow97Full(odd2, half, temp_data[row], levelWidth);
                                                if (lastEven != null) {
                                                    row++;
                                                    liftRow97Full(lastEven, half, temp_data[row], levelWidth);
                                                }
                                            } else {
                                                // levelHeight 5: top step over the whole column,
                                                // then odd1's predict with its far-lower tap
                                                // reflected.
                                                liftOctet(null, even0, odd0, even1, odd1, even2, null, levelWidth);
                                                liftOctet(even0, even1, odd1, even2, null, null, null, levelWidth);
                                                liftRow97Full(even0, half, temp_data[0], levelWidth);
                                                liftRow97Full(odd0, half, temp_data[1], levelWidth);
                                                liftRow97Full(even1, half, temp_data[2], levelWidth);
                                                liftRow97Full(odd1, half, temp_data[3], levelWidth);
                                                liftRow97Full(even2, half, temp_data[4], levelWidth);
                                            }
                                        } else {
                                            // levelHeight 4: top step, then the last high row's
                                            // one-sided predict.
                                            liftOctet(null, even0, odd0, even1, odd1, null, null, levelWidth);
                                            liftOctet(even0, even1, odd1, null, null, null, null, levelWidth);
                                            liftRow97Full(even0, half, temp_data[0], levelWidth);
                                            liftRow97Full(odd0, half, temp_data[1], levelWidth);
                                            liftRow97Full(even1, half, temp_data[2], levelWidth);
                                            liftRow97Full(odd1, half, temp_data[3], levelWidth);
                                        }
                                    } else {
                                        // levelHeight 3: one call handles the whole column.
                                        liftOctet(null, even0, odd0, even1, null, null, null, levelWidth);
                                        liftRow97Full(even0, half, temp_data[0], levelWidth);
                                        liftRow97Full(odd0, half, temp_data[1], levelWidth);
                                        liftRow97Full(even1, half, temp_data[2], levelWidth);
                                    }
                                } else {
                                    liftOctet(null, even0, odd0, null, null, null, null, levelWidth);
                                    liftRow97Full(even0, half, temp_data[0], levelWidth);
                                    liftRow97Full(odd0, half, temp_data[1], levelWidth);
                                }
                            } else {
                                liftRow97Full(even0, half, temp_data[0], levelWidth);
                            }

                            // Copy the rebuilt level back for the next finer level.
                            for (int y = 0; y < levelHeight; ++y) {
                                System.arraycopy(temp_data[y], 0, coefficients[y], 0, levelWidth);
                            }
                        }
                    }

                    // Reconstruct the full-resolution level into the output bytes
                    if (width > 0 && height > 0) {
                        // Full-resolution pass with the same walk; liftRow97FullToBytes allocates
                        // its scratch row on every call.
                        int half = (width+1)>>1;
                        int evenIndex = 0;
                        int oddIndex = (height+1)>>1;
                        int row = 0;
                        short[] even0 = coefficients[0];
                        if (height > 1) {
                            short[] odd0 = coefficients[oddIndex];
                            if (height > 2) {
                                evenIndex++;
                                short[] even1 = coefficients[1];
                                if (height > 3) {
                                    short[] odd1 = coefficients[++oddIndex];
                                    if (height > 4) {
                                        evenIndex++;
                                        short[] even2 = coefficients[2];
                                        if (height > 5) {
                                            short[] odd2 = coefficients[++oddIndex];

                                            liftOctet(null, even0, odd0, even1, odd1, even2, odd2, width);

                                            int remaining;
                                            for (remaining = height-6; remaining > 1; remaining -= 2) {
                                                short[] prevEven = even0;
                                                short[] prevOdd = odd0;
                                                even0 = even1;
                                                odd0 = odd1;
                                                even1 = even2;
                                                odd1 = odd2;
                                                even2 = coefficients[++evenIndex];
                                                odd2 = coefficients[++oddIndex];

                                                liftOctetStep(prevEven, even0, odd0, even1, odd1, even2, odd2, width);

                                                liftRow97FullToBytes(prevEven, half, outputBytes[row++], width, offset);
                                                liftRow97FullToBytes(prevOdd, half, outputBytes[row++], width, offset);
                                            }

                                            short[] lastEven = remaining == 0 ? null : coefficients[++evenIndex];

                                            liftOctet(even0, even1, odd1, even2, odd2, lastEven, null, width);
                                            liftRow97FullToBytes(even0, half, outputBytes[row++], width, offset);
                                            liftRow97FullToBytes(odd0, half, outputBytes[row++], width, offset);
                                            liftOctet(even1, even2, odd2, lastEven, null, null, null, width);
                                            liftRow97FullToBytes(even1, half, outputBytes[row++], width, offset);
                                            liftRow97FullToBytes(odd1, half, outputBytes[row++], width, offset);
                                            liftRow97FullToBytes(even2, half, outputBytes[row++], width, offset);
                                            liftRow97FullToBytes(odd2, half, outputBytes[row], width, offset);

                                            if (lastEven != null) {
                                                liftRow97FullToBytes(lastEven, half, outputBytes[++row], width, offset);
                                            }
                                        } else {
                                            liftOctet(null, even0, odd0, even1, odd1, even2, null, width);
                                            liftOctet(even0, even1, odd1, even2, null, null, null, width);
                                            liftRow97FullToBytes(even0, half, outputBytes[0], width, offset);
                                            liftRow97FullToBytes(odd0, half, outputBytes[1], width, offset);
                                            liftRow97FullToBytes(even1, half, outputBytes[2], width, offset);
                                            liftRow97FullToBytes(odd1, half, outputBytes[3], width, offset);
                                            liftRow97FullToBytes(even2, half, outputBytes[4], width, offset);
                                        }
                                    } else {
                                        liftOctet(null, even0, odd0, even1, odd1, null, null, width);
                                        liftOctet(even0, even1, odd1, null, null, null, null, width);
                                        liftRow97FullToBytes(even0, half, outputBytes[0], width, offset);
                                        liftRow97FullToBytes(odd0, half, outputBytes[1], width, offset);
                                        liftRow97FullToBytes(even1, half, outputBytes[2], width, offset);
                                        liftRow97FullToBytes(odd1, half, outputBytes[3], width, offset);
                                    }
                                } else {
                                    liftOctet(null, even0, odd0, even1, null, null, null, width);
                                    liftRow97FullToBytes(even0, half, outputBytes[0], width, offset);
                                    liftRow97FullToBytes(odd0, half, outputBytes[1], width, offset);
                                    liftRow97FullToBytes(even1, half, outputBytes[2], width, offset);
                                }
                            } else {
                                liftOctet(null, even0, odd0, null, null, null, null, width);
                                liftRow97FullToBytes(even0, half, outputBytes[0], width, offset);
                                liftRow97FullToBytes(odd0, half, outputBytes[1], width, offset);
                            }
                        } else {
                            liftRow97FullToBytes(even0, half, outputBytes[0], width, offset);
                        }
                    }
                }
                return levels;
            case 4:
                if (width > 0 && height > 0 && levels > 0) {
                    // Reconstruct each coarser level in place
                    for (int level = levels-1; level > 0; level--) {
                        int levelWidth = SubbandLayout.ceilShift(width, level);
                        int levelHeight = SubbandLayout.ceilShift(height, level);
                        if (levelWidth > 0 && levelHeight > 0) {
                            short[][] temp_data = new short[levelHeight][levelWidth];
                            int half = (levelWidth+1)>>1;
                            int evenIndex = 0;
                            int oddIndex = (levelHeight+1)>>1;
                            // Rows interleaved even/odd from index 2, with null padding around them
                            short[][] rows = new short[levelHeight+10][];
                            // hpLimit walks the rows array two at a time from index 2. hLimit is
                            // levelHeight rounded down to even, the number of rows that belong to
                            // complete even and high pairs.
                            int hpLimit = 2;
                            int hLimit = levelHeight & ~1;
                            // ycp is the next output row to write.
                            int ycp = 0;

                            rows[2] = coefficients[0];
                            if (levelHeight > 1) {
                                rows[3] = coefficients[oddIndex];
                                // Fill rows[2+2k] with even k and rows[3+2k] with high k, pair 0
                                // having been set already. Example: levelHeight 5 gives hLimit 4,
                                // fills rows 2 to 5, and the odd-height test then puts even row 2
                                // at rows[6].
                                while ((hpLimit += 2) <= hLimit) {
                                    rows[hpLimit] = coefficients[++evenIndex];
                                    rows[hpLimit+1] = coefficients[++oddIndex];
                                }

                                if ((levelHeight & 1) != 0) {
                                    rows[hpLimit] = coefficients[++evenIndex];
                                }

                                // Back to the first pair. rows[0] is null, so the first liftColumn
                                // call takes its top-of-column form.
                                hpLimit = 2;
                                liftColumn(rows, 2, levelWidth);

                                // Each pass runs liftColumn one pair further down, finishing the
                                // high row at hpLimit+3 and updating the even row at hpLimit+6,
                                // then emits the pair at hpLimit, which earlier calls already
                                // finished.
                                for (; hpLimit < hLimit; hpLimit += 2) {
                                    liftColumn(rows, hpLimit+2, levelWidth);
                                    liftRow97Long(rows[hpLimit], half, temp_data[ycp++], levelWidth);
                                    liftRow97Long(rows[hpLimit+1], half, temp_data[ycp++], levelWidth);
                                }

                                // The last pair was completed by the final liftColumn call in the
                                // loop. For height 1 this block is skipped and rows[2] is emitted
                                // below.
                                liftRow97Long(rows[hpLimit], half, temp_data[ycp++], levelWidth);
                                liftRow97Long(rows[hpLimit+1], half, temp_data[ycp++], levelWidth);
                                hpLimit += 2;
                            }

                            // An odd height leaves the even row at rows[hpLimit] without a
                            // partner. When the column has more than one row, an earlier
                            // liftColumn call has already updated it.
                            if ((levelHeight & 1) != 0) {
                                liftRow97Long(rows[hpLimit], half, temp_data[ycp], levelWidth);
                            }

                            for (int y = 0; y < levelHeight; ++y) {
                                System.arraycopy(temp_data[y], 0, coefficients[y], 0, levelWidth);
                            }
                        }
                    }

                    // Reconstruct the full-resolution level into the output bytes
                    if (width > 0 && height > 0) {
                        int half = (width+1)>>1;
                        int evenIndex = 0;
                        int oddIndex = (height+1)>>1;
                        // Full-resolution pass with the same row array and walk, written to
                        // outputBytes with offset added.
                        short[][] rows = new short[height+10][];
                        int hpLimit = 2;
                        int hLimit = height & ~1;
                        int ycp = 0;
                        rows[2] = coefficients[0];
                        if (height > 1) {
                            rows[3] = coefficients[oddIndex];
                            while ((hpLimit += 2) <= hLimit) {
                                rows[hpLimit] = coefficients[++evenIndex];
                                rows[hpLimit+1] = coefficients[++oddIndex];
                            }

                            if ((height & 1) != 0) {
                                rows[hpLimit] = coefficients[++evenIndex];
                            }

                            hpLimit = 2;
                            liftColumn(rows, 2, width);

                            for (; hpLimit < hLimit; hpLimit += 2) {
                                liftColumn(rows, hpLimit+2, width);

                                liftRow97LongToBytes(rows[hpLimit], half, outputBytes[ycp++], width, offset);
                                liftRow97LongToBytes(rows[hpLimit+1], half, outputBytes[ycp++], width, offset);
                            }

                            liftRow97LongToBytes(rows[hpLimit], half, outputBytes[ycp++], width, offset);
                            liftRow97LongToBytes(rows[hpLimit+1], half, outputBytes[ycp++], width, offset);
                            hpLimit += 2;
                        }

                        if ((height & 1) != 0) {
                            liftRow97LongToBytes(rows[hpLimit], half, outputBytes[ycp], width, offset);
                        }
                    }
                }

                return levels;
            default:
                // Unknown filter type - do nothing
                return -1;
        }
    }

    /**
     * Allocates zero-filled coefficient and output arrays of height rows by width columns.
     * coefficients must be filled before transform is called, because transform only reads and
     * rewrites them. Negative sizes make the array creation throw NegativeArraySizeException, and
     * mean becomes offset, the value added to every output sample.
     */
    Wavelet2D(int width, int height, int levels, int mean, int topBitPlane)
    {
        coefficients = new short[height][width];
        this.width = width;
        this.height = height;
        this.levels = levels;
        offset = mean;
        this.topBitPlane = topBitPlane;
        outputBytes = new byte[height][width];
    }
}
