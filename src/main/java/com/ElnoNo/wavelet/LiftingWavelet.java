/*
 * Rebuilds an image from an integer wavelet decomposition held in coefficients, undoing lifting
 * steps first down the columns and then along each row, with one of five filters chosen by
 * transform's mode. Passes run from level levels-1 down to 1 into a scratch plane, which is copied
 * back over the top-left corner of coefficients for the next, finer pass to read. The last pass
 * writes the full-size image into pixels with shift added and each value clamped. Column helpers
 * and row helpers are pipelined: as soon as a column step leaves a row final, that row goes
 * through the row helper for the same filter. Null row arguments stand for rows beyond the plane's
 * top or bottom, where missing neighbours are replaced by mirrored ones, and rows of coefficients
 * are lifted in place, not on copies.
 */
package com.ElnoNo.wavelet;

/**
 * Integer lifting-scheme wavelet reconstruction with a selectable filter.
 * Coarser levels are rebuilt in place; the full-size level is written to clamped bytes.
 */
final class LiftingWavelet {

    /**
     * Each row keeps its low-pass half in [0, (w+1)>>1) and its high-pass half after it; within a
     * level the low rows come first and the high rows start at row (h+1)>>1, the layout every pass
     * of transform indexes by.
     */
    short[][] coefficients; // working coefficient plane, modified in place
    /**
     * Only the full-size pass of transform writes here; each byte is the cast of a clamped value,
     * one per sample of width by height.
     */
    byte[][] pixels;        // reconstructed bytes of the full-size level
    /**
     * Full-size width; the coarser passes derive their sizes from it and the level number through
     * WaveletLevel.levelSize.
     */
    int width;
    int height;
    /**
     * Number of passes transform makes: levels-1 coarser ones, then the full-size one; with levels
     * 0 transform writes nothing.
     */
    int levels;
    int bitDepth;
    /**
     * Used only in the full-size pass; the coarser passes keep unbiased 16-bit values.
     */
    private int shift;      // offset added to every sample before clamping

    /** Division by ten, rounding towards negative infinity. */
    private static int divideByTen(int a) {
        // Subtracting 9 from a negative dividend before Java's truncating division turns it into a
        // floor: -1 gives (-10)/10 = -1 and -51 gives (-60)/10 = -6, while 61 gives 6 as usual;
        // the mask a >> 31 is 0 for non-negative a and all ones otherwise.
        return (a - (a >> 31 & 9)) / 10;
    }

    // =====================================================================
    // Row synthesis (low half at refPos, high half at curPos)
    // =====================================================================

    /** Inverse S-transform of one row into clamped bytes. */
    private static void predictToBytes(short[] ref, int refPos, int curPos, byte[] out, int len, int bias) {
        // ref holds the low half from refPos and the high half from curPos; each pair rebuilds two
        // samples as s = low - floor(high/2) and s + high, so low 10 and high 4 give 8 and 12,
        // whose floored mean is 10 and difference 4. The bound len - 1 leaves the last sample of
        // an odd-length row to the step below.
        int n = len - 1;
        for (int i = 0; i < n; i += 2) {
            int s = ref[refPos] - (ref[curPos] >> 1);
            out[i] = (byte) WaveletLevel.clampByte(s + bias);
            out[i + 1] = (byte) WaveletLevel.clampByte(ref[curPos] + s + bias);
            refPos++;
            curPos++;
        }
        // An odd-length row has one more low value than high values; that last low value is copied
        // with no partner, so for len 5 out[4] is the low value at refPos after two advances.
        if ((len & 1) != 0) {
            out[n] = (byte) WaveletLevel.clampByte(ref[refPos] + bias);
        }
    }

    /** Inverse S-transform of one row into 16-bit output. */
    private static void predictToShorts(short[] ref, int refPos, int curPos, short[] out, int len) {
        int n = len - 1;
        for (int i = 0; i < n; i += 2) {
            out[i] = (short) (ref[refPos] - (ref[curPos] >> 1));
            // Reads back out[i], the sample just stored, so the short cast of the first sample
            // carries into the second.
            out[i + 1] = (short) (ref[curPos] + out[i]);
            refPos++;
            curPos++;
        }
        if ((len & 1) != 0) {
            // Lone last low value of an odd-length row, copied unchanged.
            out[n] = ref[refPos];
        }
    }

    /** 5/3 row synthesis into clamped bytes. */
    private static void edgePredictToBytes(short[] ref, int refPos, int curPos, byte[] out, int len, int bias) {
        // 5/3 lifting per row: each even sample is its low value minus floor((left high + right
        // high + 2) / 4), and each odd sample is its high value plus the floored mean of the two
        // even samples beside it. Lengths 0 and 1 take the branch at the bottom.
        if (len > 1) {
            // The loop rebuilds one even and one odd sample per step; n = len - 4 stops it so the
            // tail below always writes the last one or two samples. For len 5 it runs once (i = 0)
            // and the tail writes out[3] and out[4].
            int n = len - 4;
            // First even sample: with no high value to its left the right one stands in for it, so
            // (H0 + H0 + 2) >> 2 reduces to (H0 + 1) >> 1. It reads ref[0] directly, which matches
            // refPos because every caller passes refPos 0.
            int s = ref[0] - (ref[curPos] + 1 >> 1);
            out[0] = (byte) WaveletLevel.clampByte(s + bias);
            int i = 0;
            while (i <= n) {
                // Next even sample d is computed before the odd sample between s and d, which
                // needs it; s carries the previous even sample so each low value is lifted once.
                int d = ref[refPos + 1] - (ref[curPos] + ref[curPos + 1] + 2 >> 2);
                out[i + 2] = (byte) WaveletLevel.clampByte(d + bias);
                // Odd sample between s and d: its high value plus floor((s + d) / 2).
                out[i + 1] = (byte) WaveletLevel.clampByte(ref[curPos] + (s + d >> 1) + bias);
                s = d;
                i += 2;
                curPos++;
                refPos++;
            }
            // Odd length ends on an even sample whose right high neighbour is missing, so the left
            // one is used twice, as at the start of the row.
            if ((len & 1) != 0) {
                int d = ref[refPos + 1] - (ref[curPos] + 1 >> 1);
                out[i + 2] = (byte) WaveletLevel.clampByte(d + bias);
                out[i + 1] = (byte) WaveletLevel.clampByte(ref[curPos] + (s + d >> 1) + bias);
            } else {
                // Even length ends on an odd sample with no even sample to its right; mirroring
                // gives floor((s + s) / 2), which is s itself.
                out[i + 1] = (byte) WaveletLevel.clampByte(ref[curPos] + s + bias);
            }
        } else if (len > 0) {
            // A one-sample row is just its single low value.
            out[0] = (byte) WaveletLevel.clampByte(ref[0] + bias);
        }
    }

    /** 5/3 row synthesis into 16-bit output. */
    private static void edgePredictToShorts(short[] ref, int refPos, int curPos, short[] out, int len) {
        if (len > 1) {
            int n = len - 4;
            // Same steps as edgePredictToBytes, but the running even sample is read back from
            // out[i] instead of a local, so each value is already cast to short when the next odd
            // sample uses it.
            out[0] = (short) (ref[0] - (ref[curPos] + 1 >> 1));
            int i = 0;
            while (i <= n) {
                out[i + 2] = (short) (ref[refPos + 1] - (ref[curPos] + ref[curPos + 1] + 2 >> 2));
                out[i + 1] = (short) (ref[curPos] + (out[i] + out[i + 2] >> 1));
                i += 2;
                curPos++;
                refPos++;
            }
            if ((len & 1) != 0) {
                out[i + 2] = (short) (ref[refPos + 1] - (ref[curPos] + 1 >> 1));
                out[i + 1] = (short) (ref[curPos] + (out[i] + out[i + 2] >> 1));
            } else {
                out[i + 1] = (short) (ref[curPos] + out[i]);
            }
        } else if (len > 0) {
            out[0] = ref[0];
        }
    }

    /** Row synthesis with a 4-tap predictor, into clamped bytes. */
    private static void boundaryToBytes4(short[] ref, int refPos, byte[] out, int len, int bias) {
        // Even samples use the same 5/3 step as edgePredictToBytes; odd samples add a 4-tap
        // prediction (9 * (two nearest evens) - (two far evens) + 8) >> 4. Here refPos marks where
        // the high half starts and the low half is read from index 0; lengths up to 4 take the
        // explicit branches further down.
        if (len > 4) {
            // k is the output index of the next even sample and m = len - 5; since k stays even, k
            // reaches m exactly when len is odd, which picks the five-sample tail, otherwise the
            // loop stops at len - 4 and the four-sample tail runs.
            int k = 0, m = len - 5;
            int lowPos = 0;
            // a0 and a1 are the first two even samples; a0 mirrors its missing left high neighbour
            // as in the 5/3 case.
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int a1 = ref[1] - (ref[refPos] + ref[refPos + 1] + 2 >> 2);
            // s1 starts as a1 because the even sample two places left of out[0] mirrors onto
            // out[2].
            int s0 = a0;
            int s1 = a1;
            // Window: s1, s0, a1 and x2 are the even samples at k-2, k, k+2 and k+4, the four taps
            // of the odd sample at k+1; each step computes x2, writes out[k] and out[k+1], and
            // slides the window by two.
            while (k < m) {
                int x2 = ref[lowPos + 2] - (ref[refPos + 1] + ref[refPos + 2] + 2 >> 2);
                // For evens 2, 4, 6 and 8 around one odd sample the added term is (9 * (4 + 6) -
                // (2 + 8) + 8) >> 4 = 88 >> 4 = 5.
                int o0 = ref[refPos] + (9 * (s0 + a1) - (s1 + x2) + 8 >> 4);
                out[k] = (byte) WaveletLevel.clampByte(s0 + bias);
                out[k + 1] = (byte) WaveletLevel.clampByte(o0 + bias);
                s1 = s0;
                s0 = a1;
                a1 = x2;
                k += 2;
                lowPos++;
                refPos++;
            }
            // Odd length: the last sample is even, with its missing right high mirrored, and the
            // odd sample before it mirrors the even past the end onto a1, so its far taps are s0
            // and a1.
            if (k == m) {
                int x2 = ref[lowPos + 2] - (ref[refPos + 1] + 1 >> 1);
                int o0 = ref[refPos] + (9 * (s0 + a1) - (s1 + x2) + 8 >> 4);
                int o1 = ref[refPos + 1] + (9 * (a1 + x2) - (s0 + a1) + 8 >> 4);
                out[k] = (byte) WaveletLevel.clampByte(s0 + bias);
                out[k + 1] = (byte) WaveletLevel.clampByte(o0 + bias);
                out[k + 2] = (byte) WaveletLevel.clampByte(a1 + bias);
                out[k + 3] = (byte) WaveletLevel.clampByte(o1 + bias);
                out[k + 4] = (byte) WaveletLevel.clampByte(x2 + bias);
            } else {
                // Even length: the last odd sample has only a1 on its right, so both right-hand
                // taps mirror and 9 * (2 * a1) - 2 * s0 with + 8 >> 4 reduces to (9 * a1 - s0 + 4)
                // >> 3; the odd sample at k+1 uses a1 again as its far-right tap.
                int o0 = ref[refPos] + (9 * (s0 + a1) - (s1 + a1) + 8 >> 4);
                int o1 = ref[refPos + 1] + (9 * a1 - s0 + 4 >> 3);
                out[k] = (byte) WaveletLevel.clampByte(s0 + bias);
                out[k + 1] = (byte) WaveletLevel.clampByte(o0 + bias);
                out[k + 2] = (byte) WaveletLevel.clampByte(a1 + bias);
                out[k + 3] = (byte) WaveletLevel.clampByte(o1 + bias);
            }
        } else if (len > 3) {
            // Four samples: two even, two odd, with every tap past an edge mirrored back inside,
            // so the first odd sample's far taps are both a1.
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int a1 = ref[1] - (ref[refPos] + ref[refPos + 1] + 2 >> 2);
            int o0 = ref[refPos] + (9 * (a0 + a1) - 2 * a1 + 8 >> 4);
            int o1 = ref[refPos + 1] + (9 * a1 - a0 + 4 >> 3);
            out[0] = (byte) WaveletLevel.clampByte(a0 + bias);
            out[1] = (byte) WaveletLevel.clampByte(o0 + bias);
            out[2] = (byte) WaveletLevel.clampByte(a1 + bias);
            out[3] = (byte) WaveletLevel.clampByte(o1 + bias);
        } else if (len > 2) {
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int a1 = ref[1] - (ref[refPos] + 1 >> 1);
            // Three samples: mirroring makes the 4-tap sum 8 * (a0 + a1), so the prediction
            // reduces to their rounded mean.
            int o0 = ref[refPos] + (a0 + a1 + 1 >> 1);
            out[0] = (byte) WaveletLevel.clampByte(a0 + bias);
            out[1] = (byte) WaveletLevel.clampByte(o0 + bias);
            out[2] = (byte) WaveletLevel.clampByte(a1 + bias);
        } else if (len > 1) {
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            // Two samples: every tap mirrors onto a0, giving (16 * a0 + 8) >> 4 = a0.
            int o0 = ref[refPos] + a0;
            out[0] = (byte) WaveletLevel.clampByte(a0 + bias);
            out[1] = (byte) WaveletLevel.clampByte(o0 + bias);
        } else if (len > 0) {
            out[0] = (byte) WaveletLevel.clampByte(ref[0] + bias);
        }
    }

    /** Row synthesis with a 4-tap predictor, into 16-bit output. */
    private static void boundaryToShorts4(short[] ref, int refPos, short[] out, int len) {
        // Same arithmetic as boundaryToBytes4, each value cast to short with no bias or clamping.
        if (len > 4) {
            int k = 0, m = len - 5;
            int lowPos = 0;
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int a1 = ref[1] - (ref[refPos] + ref[refPos + 1] + 2 >> 2);
            int s0 = a0;
            int s1 = a1;
            while (k < m) {
                int x2 = ref[lowPos + 2] - (ref[refPos + 1] + ref[refPos + 2] + 2 >> 2);
                int o0 = ref[refPos] + (9 * (s0 + a1) - (s1 + x2) + 8 >> 4);
                out[k] = (short) s0;
                out[k + 1] = (short) o0;
                s1 = s0;
                s0 = a1;
                a1 = x2;
                k += 2;
                lowPos++;
                refPos++;
            }
            if (k == m) {
                int x2 = ref[lowPos + 2] - (ref[refPos + 1] + 1 >> 1);
                int o0 = ref[refPos] + (9 * (s0 + a1) - (s1 + x2) + 8 >> 4);
                int o1 = ref[refPos + 1] + (9 * (a1 + x2) - (s0 + a1) + 8 >> 4);
                out[k] = (short) s0;
                out[k + 1] = (short) o0;
                out[k + 2] = (short) a1;
                out[k + 3] = (short) o1;
                out[k + 4] = (short) x2;
            } else {
                int o0 = ref[refPos] + (9 * (s0 + a1) - (s1 + a1) + 8 >> 4);
                int o1 = ref[refPos + 1] + (9 * a1 - s0 + 4 >> 3);
                out[k] = (short) s0;
                out[k + 1] = (short) o0;
                out[k + 2] = (short) a1;
                out[k + 3] = (short) o1;
            }
        } else if (len > 3) {
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int a1 = ref[1] - (ref[refPos] + ref[refPos + 1] + 2 >> 2);
            int o0 = ref[refPos] + (9 * (a0 + a1) - 2 * a1 + 8 >> 4);
            int o1 = ref[refPos + 1] + (9 * a1 - a0 + 4 >> 3);
            out[0] = (short) a0;
            out[1] = (short) o0;
            out[2] = (short) a1;
            out[3] = (short) o1;
        } else if (len > 2) {
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int a1 = ref[1] - (ref[refPos] + 1 >> 1);
            int o0 = ref[refPos] + (a0 + a1 + 1 >> 1);
            out[0] = (short) a0;
            out[1] = (short) o0;
            out[2] = (short) a1;
        } else if (len > 1) {
            int a0 = ref[0] - (ref[refPos] + 1 >> 1);
            int o0 = ref[refPos] + a0;
            out[0] = (short) a0;
            out[1] = (short) o0;
        } else if (len > 0) {
            out[0] = ref[0];
        }
    }

    /** Row synthesis with 4-tap update and predict steps, into clamped bytes. */
    private static void boundaryToBytes8(short[] ref, int refPos, byte[] out, int len, int bias) {
        // Builds the whole row in 16 bits first, then biases and clamps, so values pass through
        // short before the bias is added, unlike boundaryToBytes4 which clamps the int values; a
        // new array is allocated on each call, once per output row.
        short[] tmp = new short[len];
        boundaryToShorts8(ref, refPos, tmp, len);
        for (int i = 0; i < len; i++) {
            out[i] = (byte) WaveletLevel.clampByte(tmp[i] + bias);
        }
    }

    /** Row synthesis with 4-tap update and predict steps, into 16-bit output. */
    private static void boundaryToShorts8(short[] ref, int refPos, short[] out, int len) {
        // Two lifting steps per row: each even sample is its low value minus (9 * (two nearest
        // highs) - (two far highs) + 16) >> 5, then each odd sample is its high value plus (9 *
        // (two nearest evens) - (two far evens) + 8) >> 4. Rows of 8 or more use the streaming
        // code; lengths 7 down to 1 are written out with every out-of-range tap mirrored back
        // inside.
        if (len > 7) {
            // First even sample: both left-hand highs mirror, so 9 * (2 * H0) - 2 * H1 with + 16
            // >> 5 becomes (9 * H0 - H1 + 8) >> 4.
            out[0] = (short) (ref[0] - (9 * ref[refPos] - ref[refPos + 1] + 8 >> 4));
            // out[2] mirrors its far-left high onto H0, the value at refPos.
            out[2] = (short) (ref[1] - (9 * (ref[refPos] + ref[refPos + 1]) - (ref[refPos] + ref[refPos + 2]) + 16 >> 5));
            out[4] = (short) (ref[2]
                    - (9 * (ref[refPos + 1] + ref[refPos + 2]) - (ref[refPos] + ref[refPos + 3]) + 16 >> 5));
            // The first odd sample needs evens 0, 2 and 4 plus a mirrored one at -2 that equals
            // out[2], which is why the three even samples above come first.
            out[1] = (short) (ref[refPos] + (9 * (out[0] + out[2]) - (out[2] + out[4]) + 8 >> 4));
            // high indexes the high value of the odd sample at k+1, and low + 2 the low value of
            // the even sample at k+4.
            int k = 2;
            int high = refPos + 1;
            int low = 1;
            int m = len - 7;
            // Each step first finishes the even sample at k+4, because the odd sample at k+1 needs
            // evens k-2 through k+4; m = len - 7 stops it so the tails below handle the bottom
            // edge.
            for (; k < m; k += 2) {
                out[k + 4] = (short) (ref[low + 2]
                        - (9 * (ref[high + 1] + ref[high + 2]) - (ref[high] + ref[high + 3]) + 16 >> 5));
                out[k + 1] = (short) (ref[high] + (9 * (out[k] + out[k + 2]) - (out[k - 2] + out[k + 4]) + 8 >> 4));
                low++;
                high++;
            }
            // k equals m only for odd len: the even samples at k+4 and k+6 mirror their missing
            // right-hand highs, and the odd sample at k+5 mirrors the even past the end onto k+4.
            if (k == m) {
                out[k + 4] = (short) (ref[low + 2]
                        - (9 * (ref[high + 1] + ref[high + 2]) - (ref[high] + ref[high + 2]) + 16 >> 5));
                out[k + 6] = (short) (ref[low + 3] - (9 * ref[high + 2] - ref[high + 1] + 8 >> 4));
                out[k + 1] = (short) (ref[high] + (9 * (out[k] + out[k + 2]) - (out[k - 2] + out[k + 4]) + 8 >> 4));
                out[k + 3] = (short) (ref[high + 1]
                        + (9 * (out[k + 2] + out[k + 4]) - (out[k] + out[k + 6]) + 8 >> 4));
                out[k + 5] = (short) (ref[high + 2]
                        + (9 * (out[k + 4] + out[k + 6]) - (out[k + 2] + out[k + 4]) + 8 >> 4));
                return;
            }
            // Even len ends on the odd sample at k+5: the even at k+4 mirrors its far-right high
            // onto high + 1, the odd at k+3 mirrors its far-right even onto k+4, and the last odd
            // doubles both sides, reducing to (9 * out[k+4] - out[k+2] + 4) >> 3.
            out[k + 4] = (short) (ref[low + 2]
                    - (9 * (ref[high + 1] + ref[high + 2]) - (ref[high] + ref[high + 1]) + 16 >> 5));
            out[k + 1] = (short) (ref[high] + (9 * (out[k] + out[k + 2]) - (out[k - 2] + out[k + 4]) + 8 >> 4));
            out[k + 3] = (short) (ref[high + 1] + (9 * (out[k + 2] + out[k + 4]) - (out[k] + out[k + 4]) + 8 >> 4));
            out[k + 5] = (short) (ref[high + 2] + (9 * out[k + 4] - out[k + 2] + 4 >> 3));
            return;
        }
        // Seven samples: the odd-length tail with fixed indices, four even and three odd.
        if (len > 6) {
            out[0] = (short) (ref[0] - (9 * ref[refPos] - ref[refPos + 1] + 8 >> 4));
            out[2] = (short) (ref[1] - (9 * (ref[refPos] + ref[refPos + 1]) - (ref[refPos] + ref[refPos + 2]) + 16 >> 5));
            out[4] = (short) (ref[2]
                    - (9 * (ref[refPos + 1] + ref[refPos + 2]) - (ref[refPos] + ref[refPos + 2]) + 16 >> 5));
            out[6] = (short) (ref[3] - (9 * ref[refPos + 2] - ref[refPos + 1] + 8 >> 4));
            out[1] = (short) (ref[refPos] + (9 * (out[0] + out[2]) - (out[2] + out[4]) + 8 >> 4));
            out[3] = (short) (ref[refPos + 1] + (9 * (out[2] + out[4]) - (out[0] + out[6]) + 8 >> 4));
            out[5] = (short) (ref[refPos + 2] + (9 * (out[4] + out[6]) - (out[2] + out[4]) + 8 >> 4));
            return;
        }
        // Six samples: the even-length tail with fixed indices.
        if (len > 5) {
            out[0] = (short) (ref[0] - (9 * ref[refPos] - ref[refPos + 1] + 8 >> 4));
            out[2] = (short) (ref[1] - (9 * (ref[refPos] + ref[refPos + 1]) - (ref[refPos] + ref[refPos + 2]) + 16 >> 5));
            out[4] = (short) (ref[2]
                    - (9 * (ref[refPos + 1] + ref[refPos + 2]) - (ref[refPos] + ref[refPos + 1]) + 16 >> 5));
            out[1] = (short) (ref[refPos] + (9 * (out[0] + out[2]) - (out[2] + out[4]) + 8 >> 4));
            out[3] = (short) (ref[refPos + 1] + (9 * (out[2] + out[4]) - (out[0] + out[4]) + 8 >> 4));
            out[5] = (short) (ref[refPos + 2] + (9 * out[4] - out[2] + 4 >> 3));
            return;
        }
        // Five samples: the middle even sample has both far highs mirrored onto H0 and H1, which
        // reduces its update to the 5/3 form (H0 + H1 + 2) >> 2.
        if (len > 4) {
            out[0] = (short) (ref[0] - (9 * ref[refPos] - ref[refPos + 1] + 8 >> 4));
            out[2] = (short) (ref[1] - (ref[refPos] + ref[refPos + 1] + 2 >> 2));
            out[4] = (short) (ref[2] - (9 * ref[refPos + 1] - ref[refPos] + 8 >> 4));
            out[1] = (short) (ref[refPos] + (9 * (out[0] + out[2]) - (out[2] + out[4]) + 8 >> 4));
            out[3] = (short) (ref[refPos + 1] + (9 * (out[2] + out[4]) - (out[0] + out[2]) + 8 >> 4));
            return;
        }
        if (len > 3) {
            out[0] = (short) (ref[0] - (9 * ref[refPos] - ref[refPos + 1] + 8 >> 4));
            out[2] = (short) (ref[1] - (9 * (ref[refPos] + ref[refPos + 1]) - 2 * ref[refPos] + 16 >> 5));
            out[1] = (short) (ref[refPos] + (9 * (out[0] + out[2]) - 2 * out[2] + 8 >> 4));
            out[3] = (short) (ref[refPos + 1] + (9 * out[2] - out[0] + 4 >> 3));
            return;
        }
        // Three samples or fewer: every tap mirrors, so both steps collapse to the same two-tap
        // forms as in boundaryToShorts4.
        if (len > 2) {
            out[0] = (short) (ref[0] - (ref[refPos] + 1 >> 1));
            out[2] = (short) (ref[1] - (ref[refPos] + 1 >> 1));
            out[1] = (short) (ref[refPos] + (out[0] + out[2] + 1 >> 1));
            return;
        }
        if (len > 1) {
            out[0] = (short) (ref[0] - (ref[refPos] + 1 >> 1));
            out[1] = (short) (ref[refPos] + out[0]);
            return;
        }
        if (len > 0) {
            out[0] = ref[0];
        }
    }

    /** First lifting stage of the divide-by-ten filter, applied to a row in place. */
    private static void scaleRowInPlace(short[] row, int lowPos, int highPos, int len) {
        // First of two lifting stages along a row: each even value drops by (15 * (left high +
        // right high) + 16) >> 5, then each high value drops by the floored tenth of 8 * (left
        // even + right even) + 5. lowPos and highPos walk the two halves together; len 0 or 1
        // leaves the row as it is.
        if (len > 1) {
            // Leftmost even value mirrors its missing left high, so 15 * (2 * H0) + 16 >> 5
            // becomes (15 * H0 + 8) >> 4.
            row[0] -= 15 * row[highPos] + 8 >> 4;
            // n counts samples still to place; each step lowers the next even value and then the
            // high value between it and the previous even, so both evens are done before the high
            // step reads them.
            for (int n = len - 1; n > 2; n -= 2) {
                row[lowPos + 1] -= 15 * (row[highPos] + row[highPos + 1]) + 16 >> 5;
                // For evens 3 and 4 this subtracts divideByTen(8 * 7 + 5) = divideByTen(61) = 6;
                // for -3 and -4 it subtracts divideByTen(-51) = -6, flooring rather than
                // truncating.
                row[highPos] -= divideByTen(8 * (row[lowPos] + row[lowPos + 1]) + 5);
                lowPos++;
                highPos++;
            }
            // Odd length ends on an even value with no right high, mirrored as at the left edge;
            // the high before it then takes the two-sided step.
            if ((len & 1) != 0) {
                row[lowPos + 1] -= 15 * row[highPos] + 8 >> 4;
                row[highPos] -= divideByTen(8 * (row[lowPos] + row[lowPos + 1]) + 5);
                return;
            }
            // Even length ends on a high value with a single even neighbour, counted twice as 16 *
            // L + 5.
            row[highPos] -= divideByTen(16 * row[lowPos] + 5);
        }
    }

    /** Row synthesis of the divide-by-ten filter into clamped bytes; modifies src. */
    private static void scaleRowToBytes(short[] src, int highPos, byte[] out, int len, int bias) {
        if (len > 1) {
            // Runs the first stage into src itself, so the caller's row is changed; the second
            // stage then adds (left high + right high + 8) >> 4 to each even value and floor(3 *
            // (left even + right even) / 2) to each high value, writing samples to out instead of
            // back into src.
            scaleRowInPlace(src, 0, highPos, len);
            int lowPos = 0;
            int k = 0;
            // First even sample mirrors its left high: (2 * H0 + 8) >> 4 is (H0 + 4) >> 3.
            int even = src[0] + (src[highPos] + 4 >> 3);
            out[0] = (byte) WaveletLevel.clampByte(even + bias);
            int m = len - 4;
            // m = len - 4 leaves one or two samples for the tail; even carries the last finished
            // even sample so the odd sample between it and next can be written.
            for (; k <= m; k += 2) {
                int next = src[lowPos + 1] + (src[highPos] + src[highPos + 1] + 8 >> 4);
                out[k + 2] = (byte) WaveletLevel.clampByte(next + bias);
                // For even samples 2 and 4 and a high value of 1 this writes 1 + (18 >> 1) = 10
                // before the bias.
                out[k + 1] = (byte) WaveletLevel.clampByte(src[highPos] + (3 * (even + next) >> 1) + bias);
                even = next;
                highPos++;
                lowPos++;
            }
            if ((len & 1) != 0) {
                int next = src[lowPos + 1] + (src[highPos] + 4 >> 3);
                out[k + 2] = (byte) WaveletLevel.clampByte(next + bias);
                out[k + 1] = (byte) WaveletLevel.clampByte(src[highPos] + (3 * (even + next) >> 1) + bias);
                return;
            }
            // Even length: the last odd sample mirrors its right even, and 3 * (2 * even) >> 1 is
            // 3 * even.
            out[k + 1] = (byte) WaveletLevel.clampByte(src[highPos] + 3 * even + bias);
            return;
        }
        // A one-sample row skips both stages and is its low value.
        if (len > 0) {
            out[0] = (byte) WaveletLevel.clampByte(src[0] + bias);
        }
    }

    /** Row synthesis of the divide-by-ten filter into 16-bit output; modifies src. */
    private static void scaleRowToShorts(short[] src, int highPos, short[] out, int len) {
        if (len > 1) {
            // Same as scaleRowToBytes, with the running even sample read back from out[k] after
            // its cast to short.
            scaleRowInPlace(src, 0, highPos, len);
            int lowPos = 0;
            int k = 0;
            out[0] = (short) (src[0] + (src[highPos] + 4 >> 3));
            int m = len - 4;
            for (; k <= m; k += 2) {
                out[k + 2] = (short) (src[lowPos + 1] + (src[highPos] + src[highPos + 1] + 8 >> 4));
                out[k + 1] = (short) (src[highPos] + (3 * (out[k] + out[k + 2]) >> 1));
                highPos++;
                lowPos++;
            }
            if ((len & 1) != 0) {
                out[k + 2] = (short) (src[lowPos + 1] + (src[highPos] + 4 >> 3));
                out[k + 1] = (short) (src[highPos] + (3 * (out[k] + out[k + 2]) >> 1));
                return;
            }
            out[k + 1] = (short) (src[highPos] + 3 * out[k]);
            return;
        }
        if (len > 0) {
            out[0] = src[0];
        }
    }

    // =====================================================================
    // Column lifting steps (rows alternate low, high, low, high ...)
    // =====================================================================

    /** 5/3 column step; null rows mark the plane's edges. */
    private static void updateOdd(
            short[] rowA, short[] rowB, short[] rowC, short[] rowD, int len) {
        // Rows run low A, high B, low C, high D down a column: low row C drops by (B + D + 2) >>
        // 2, then high row B gains the floored mean of A and the updated C, so C must move first.
        // With both A and D null nothing happens, as for a one-row plane.
        if (rowD != null) {
            if (rowA != null) {
                for (int i = 0; i < len; i++) {
                    rowC[i] -= rowB[i] + rowD[i] + 2 >> 2;
                    rowB[i] += rowA[i] + rowC[i] >> 1;
                }
            } else {
                // Top edge: A and B are null, C is the first low row and D mirrors onto the
                // missing high above it.
                for (int i = 0; i < len; i++) {
                    rowC[i] -= rowD[i] + 1 >> 1;
                }
            }
        } else if (rowA != null) {
            if (rowC != null) {
                // Bottom edge on a low row C: the missing high below it mirrors onto B.
                for (int i = 0; i < len; i++) {
                    rowC[i] -= rowB[i] + 1 >> 1;
                    rowB[i] += rowA[i] + rowC[i] >> 1;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Bottom edge on a high row B with no low row below it: the mirror gives (A +
                    // A) >> 1 = A.
                    rowB[i] += rowA[i];
                }
            }
        }
    }

    /** 5/3 column step for interior rows. */
    private static void updateOddPlain(
            short[] rowA, short[] rowB, short[] rowC, short[] rowD, int len) {
        // updateOdd's two-sided case without null checks, for rows with neighbours on both sides.
        for (int i = 0; i < len; i++) {
            rowC[i] -= rowB[i] + rowD[i] + 2 >> 2;
            rowB[i] += rowA[i] + rowC[i] >> 1;
        }
    }

    /** Inverse S-transform of a low/high row pair. */
    private static void updateOddPair(short[] rowA, short[] rowB, int len) {
        // Column form of the S-transform inverse: A becomes A - floor(B / 2), then B becomes B +
        // A; a null B, as for a one-row plane, leaves A unchanged.
        if (rowB != null) {
            for (int i = 0; i < len; i++) {
                rowA[i] -= rowB[i] >> 1;
                rowB[i] += rowA[i];
            }
        }
    }

    /** First column stage of the divide-by-ten filter; null rows mark the edges. */
    private static void scaleOdd(
            short[] rowA, short[] rowB, short[] rowC, short[] rowD, int len) {
        // Column form of scaleRowInPlace: low row C, between highs B and D, drops by (15 * (B + D)
        // + 16) >> 5, then high row B drops by divideByTen(8 * (A + C) + 5) using the lowered C;
        // at the edges a mirrored neighbour doubles the single one.
        if (rowD != null) {
            if (rowA != null) {
                for (int i = 0; i < len; i++) {
                    rowC[i] -= 15 * (rowB[i] + rowD[i]) + 16 >> 5;
                    rowB[i] -= divideByTen(8 * (rowA[i] + rowC[i]) + 5);
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Top edge: only the first low row C moves, with D mirrored onto the missing
                    // high above it.
                    rowC[i] -= 15 * rowD[i] + 8 >> 4;
                }
            }
        } else if (rowA != null) {
            if (rowC != null) {
                for (int i = 0; i < len; i++) {
                    // Bottom edge with C as the last low row: the high below it mirrors onto B.
                    rowC[i] -= 15 * rowB[i] + 8 >> 4;
                    rowB[i] -= divideByTen(8 * (rowA[i] + rowC[i]) + 5);
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // The last row is high: its single low neighbour A counts twice.
                    rowB[i] -= divideByTen(16 * rowA[i] + 5);
                }
            }
        }
    }

    /**
     * scaleOdd's two-sided case without null checks.
     */
    private static void scaleOddPlain(short[] ra, short[] rb, short[] rc, short[] rd, int len) {
        for (int i = 0; i < len; i++) {
            rc[i] -= 15 * (rb[i] + rd[i]) + 16 >> 5;
            rb[i] -= divideByTen(8 * (ra[i] + rc[i]) + 5);
        }
    }

    /** Second column stage of the divide-by-ten filter; null rows mark the edges. */
    private static void addOdd(short[] rowA, short[] rowB, short[] rowC, short[] rowD, int len) {
        // Second column stage, run once scaleOdd has lowered the highs beside each low: C gains (B
        // + D + 8) >> 4, then B gains floor(3 * (A + C) / 2). A high row's step reads lows that
        // have had both stages, which is why transform runs this stage one row pair behind
        // scaleOdd.
        if (rowD != null) {
            if (rowA != null) {
                for (int i = 0; i < len; i++) {
                    rowC[i] += rowB[i] + rowD[i] + 8 >> 4;
                    rowB[i] += 3 * (rowA[i] + rowC[i]) >> 1;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Top edge: (D + D + 8) >> 4 reduces to (D + 4) >> 3.
                    rowC[i] += rowD[i] + 4 >> 3;
                }
            }
        } else if (rowA != null) {
            if (rowC != null) {
                for (int i = 0; i < len; i++) {
                    rowC[i] += rowB[i] + 4 >> 3;
                    rowB[i] += 3 * (rowA[i] + rowC[i]) >> 1;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Single low neighbour doubled: 3 * (2 * A) >> 1 is 3 * A.
                    rowB[i] += 3 * rowA[i];
                }
            }
        }
    }

    /**
     * addOdd's two-sided case without null checks.
     */
    private static void addOddPlain(short[] ra, short[] rb, short[] rc, short[] rd, int len) {
        for (int i = 0; i < len; i++) {
            rc[i] += rb[i] + rd[i] + 8 >> 4;
            rb[i] += 3 * (ra[i] + rc[i]) >> 1;
        }
    }

    /** Column step with a 4-tap predictor; null rows mark the plane's edges. */
    private static void updateEven8(
            short[] rowA, short[] rowB, short[] rowC, short[] rowD,
            short[] rowE, short[] rowF, short[] rowG, int n) {
        // Column step for mode 3. B, D and F are low rows with highs C, E and G after them, and A
        // is the low row above B; F is lifted by the 5/3 step from E and G, then high row C gains
        // (9 * (B + D) - (A + F) + 8) >> 4, so F must be lifted first because C's prediction reads
        // it.
        if (rowG != null) {
            if (rowA != null) {
                for (int i = 0; i < n; i++) {
                    rowF[i] -= rowE[i] + rowG[i] + 2 >> 2;
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowA[i] + rowF[i]) + 8 >> 4;
                }
            } else {
                // Top edge (A null): the first two low rows are lifted as well, B mirroring its
                // missing upper high onto C, and D stands in for the missing low above B.
                for (int i = 0; i < n; i++) {
                    rowB[i] -= rowC[i] + 1 >> 1;
                    rowD[i] -= rowC[i] + rowE[i] + 2 >> 2;
                    rowF[i] -= rowE[i] + rowG[i] + 2 >> 2;
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowD[i] + rowF[i]) + 8 >> 4;
                }
            }
        } else if (rowF != null) {
            if (rowA != null) {
                for (int i = 0; i < n; i++) {
                    // G missing: F is the last low row and its lower high mirrors onto E.
                    rowF[i] -= rowE[i] + 1 >> 1;
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowA[i] + rowF[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < n; i++) {
                    rowB[i] -= rowC[i] + 1 >> 1;
                    rowD[i] -= rowC[i] + rowE[i] + 2 >> 2;
                    rowF[i] -= rowE[i] + 1 >> 1;
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowD[i] + rowF[i]) + 8 >> 4;
                }
            }
        } else if (rowE != null) {
            if (rowA != null) {
                for (int i = 0; i < n; i++) {
                    // F missing, so E is the last row: C's far-lower tap mirrors onto D.
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowA[i] + rowD[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < n; i++) {
                    rowB[i] -= rowC[i] + 1 >> 1;
                    rowD[i] -= rowC[i] + rowE[i] + 2 >> 2;
                    // Both far taps of C mirror onto D, giving 2 * D.
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - 2 * rowD[i] + 8 >> 4;
                }
            }
        } else if (rowD != null) {
            if (rowA != null) {
                for (int i = 0; i < n; i++) {
                    // D is the last row: C's far-lower tap mirrors onto B.
                    rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowA[i] + rowB[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < n; i++) {
                    rowB[i] -= rowC[i] + 1 >> 1;
                    rowD[i] -= rowC[i] + 1 >> 1;
                    // Three rows: the 4-tap sum mirrors to 8 * (B + D), which reduces to their
                    // rounded mean.
                    rowC[i] += rowB[i] + rowD[i] + 1 >> 1;
                }
            }
        } else if (rowC != null) {
            if (rowA != null) {
                for (int i = 0; i < n; i++) {
                    // C is the last row: both lower taps mirror back, giving (9 * B - A + 4) >> 3.
                    rowC[i] += 9 * rowB[i] - rowA[i] + 4 >> 3;
                }
            } else {
                for (int i = 0; i < n; i++) {
                    // Two rows: the prediction reduces to C + B.
                    rowB[i] -= rowC[i] + 1 >> 1;
                    rowC[i] += rowB[i];
                }
            }
        }
    }

    /**
     * updateEven8's two-sided case without null checks, for interior row groups.
     */
    private static void updateEven8Plain(
            short[] rowA, short[] rowB, short[] rowC, short[] rowD,
            short[] rowE, short[] rowF, short[] rowG, int n) {
        for (int i = 0; i < n; i++) {
            rowF[i] -= rowE[i] + rowG[i] + 2 >> 2;
            rowC[i] += 9 * (rowB[i] + rowD[i]) - (rowA[i] + rowF[i]) + 8 >> 4;
        }
    }

    /**
     * Column step with 4-tap update and predict on the rows from grid[start - 2] to
     * grid[start + 7]; null slots mark the plane's edges.
     */
    private static void liftColumnGroup(short[][] grid, int start, int len) {
        // Mode 4 column step on interleaved slots: even offsets from start hold low rows, odd ones
        // high rows, and prev is the low row two slots above r0. Each call lifts low row r4 by (9
        // * (r3 + r5) - (r1 + r7) + 16) >> 5, then predicts high row r1 by (9 * (r0 + r2) - (prev
        // + r4) + 8) >> 4; called at start = 2, 4, and so on, each low row is lifted before any
        // high row reads it, and reads up to start + 7 stay inside the h + 10 slots of grid.
        short[] prev = grid[start - 2];
        short[] r0 = grid[start];
        short[] r1 = grid[start + 1];
        short[] r2 = grid[start + 2];
        short[] r3 = grid[start + 3];
        short[] r4 = grid[start + 4];
        short[] r5 = grid[start + 5];
        short[] r6 = grid[start + 6];
        short[] r7 = grid[start + 7];

        // The first non-null slot among r7 down to r1 shows where the plane ends; taps beyond that
        // row are mirrored back.
        if (r7 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // The update of r4 must come before the prediction of r1, which reads r4 as a
                    // far tap.
                    r4[i] -= 9 * (r3[i] + r5[i]) - (r1[i] + r7[i]) + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - (prev[i] + r4[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Top group (prev null): r0 and r2 are lifted too, mirroring highs above the
                    // top onto r1, and r2 stands in for the missing low above r0.
                    r0[i] -= 9 * r1[i] - r3[i] + 8 >> 4;
                    r2[i] -= 9 * (r1[i] + r3[i]) - (r1[i] + r5[i]) + 16 >> 5;
                    r4[i] -= 9 * (r3[i] + r5[i]) - (r1[i] + r7[i]) + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - (r2[i] + r4[i]) + 8 >> 4;
                }
            }
        } else if (r6 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // r6 is the last row: r4's far-lower high mirrors onto r5.
                    r4[i] -= 9 * (r3[i] + r5[i]) - (r1[i] + r5[i]) + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - (prev[i] + r4[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    r0[i] -= 9 * r1[i] - r3[i] + 8 >> 4;
                    r2[i] -= 9 * (r1[i] + r3[i]) - (r1[i] + r5[i]) + 16 >> 5;
                    r4[i] -= 9 * (r3[i] + r5[i]) - (r1[i] + r5[i]) + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - (r2[i] + r4[i]) + 8 >> 4;
                }
            }
        } else if (r5 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // r5 is the last row: r4's far-lower high mirrors onto r3.
                    r4[i] -= 9 * (r3[i] + r5[i]) - (r1[i] + r3[i]) + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - (prev[i] + r4[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    r0[i] -= 9 * r1[i] - r3[i] + 8 >> 4;
                    r2[i] -= 9 * (r1[i] + r3[i]) - (r1[i] + r5[i]) + 16 >> 5;
                    r4[i] -= 9 * (r3[i] + r5[i]) - (r1[i] + r3[i]) + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - (r2[i] + r4[i]) + 8 >> 4;
                }
            }
        } else if (r4 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // r4 is the last row: both its lower highs mirror back, giving (9 * r3 - r1 +
                    // 8) >> 4.
                    r4[i] -= 9 * r3[i] - r1[i] + 8 >> 4;
                    r1[i] += 9 * (r0[i] + r2[i]) - (prev[i] + r4[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    r0[i] -= 9 * r1[i] - r3[i] + 8 >> 4;
                    r2[i] -= r1[i] + r3[i] + 2 >> 2;
                    r4[i] -= 9 * r3[i] - r1[i] + 8 >> 4;
                    r1[i] += 9 * (r0[i] + r2[i]) - (r2[i] + r4[i]) + 8 >> 4;
                }
            }
        } else if (r3 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // r3 is the last row: the missing r4 mirrors onto r2 in r1's prediction.
                    r1[i] += 9 * (r0[i] + r2[i]) - (prev[i] + r2[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    r0[i] -= 9 * r1[i] - r3[i] + 8 >> 4;
                    r2[i] -= 9 * (r1[i] + r3[i]) - 2 * r1[i] + 16 >> 5;
                    r1[i] += 9 * (r0[i] + r2[i]) - 2 * r2[i] + 8 >> 4;
                }
            }
        } else if (r2 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // r2 is the last row: r1's far-lower tap mirrors onto r0.
                    r1[i] += 9 * (r0[i] + r2[i]) - (prev[i] + r0[i]) + 8 >> 4;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    r0[i] -= r1[i] + 1 >> 1;
                    r2[i] -= r1[i] + 1 >> 1;
                    r1[i] += r0[i] + r2[i] + 1 >> 1;
                }
            }
        } else if (r1 != null) {
            if (prev != null) {
                for (int i = 0; i < len; i++) {
                    // r1 is the last row: the lower evens mirror onto r0 and prev, giving (9 * r0
                    // - prev + 4) >> 3.
                    r1[i] += 9 * r0[i] - prev[i] + 4 >> 3;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    // Two-row plane: the prediction reduces to r1 + r0.
                    r0[i] -= r1[i] + 1 >> 1;
                    r1[i] += r0[i];
                }
            }
        }
    }

    // =====================================================================
    // Full-plane drivers: coarser levels are rebuilt in place, the last one into pixels
    // =====================================================================

    /** Rebuilds the image with the given filter; returns the level count, or -1 for an unknown filter. */
    final int transform(int mode) {
        // mode picks the filter: 0 is 5/3, 1 the two-stage filter built on divideByTen, 2 the
        // S-transform, 3 a 5/3 update with 4-tap prediction, and 4 a 4-tap update with 4-tap
        // prediction. Every case has the same shape: coarser passes into scratch, each copied
        // back, then one full-size pass into pixels.
        int sibling;
        switch (mode) {
            case 0: {
                if (width > 0 && height > 0 && levels > 0) {
                    // Level levels-1 is the coarsest; each pass leaves its rebuilt plane in the
                    // top-left of coefficients, where the next pass reads its input.
                    for (int lvl = levels - 1; lvl > 0; lvl--) {
                        int w = WaveletLevel.levelSize(width, lvl);
                        int h = WaveletLevel.levelSize(height, lvl);
                        if (w > 0 && h > 0) {
                            // Output row 1 comes from high row upper while coefficients[1] is a
                            // low row still to be read, so writing outputs straight back would
                            // overwrite pending input; scratch holds the level until it is done.
                            short[][] scratch = new short[h][w];
                            // Column where each row's high half starts: 3 for w = 5, three lows
                            // then two highs.
                            int base = w + 1 >> 1;
                            int row = 0;
                            // First high row: 3 for h = 5, so rows 0 to 2 are low and 3 to 4 high.
                            int upper = h + 1 >> 1;
                            short[] curA = coefficients[0];
                            short[] curB = h > 1 ? coefficients[upper] : null;
                            // The top low row is finished alone first; it is then final and goes
                            // straight to row synthesis.
                            updateOdd(null, null, curA, curB, w);
                            int i = 0;
                            edgePredictToShorts(curA, 0, base, scratch[0], w);
                            int remaining;
                            // remaining counts output rows after row 0; each step completes the
                            // high row above and the low row below, two rows, and the loop stops
                            // at 1 or 2 so the tail can handle the bottom edge.
                            for (remaining = h - 1; remaining > 2; remaining -= 2) {
                                short[] prevA = curA;
                                curA = coefficients[++row];
                                short[] prevB = curB;
                                curB = coefficients[++upper];
                                // Lifts curA from prevB and curB, then predicts prevB from prevA
                                // and the new curA; prevB and curA are then final.
                                updateOddPlain(prevA, prevB, curA, curB, w);
                                edgePredictToShorts(prevB, 0, base, scratch[++i], w);
                                edgePredictToShorts(curA, 0, base, scratch[++i], w);
                            }
                            // The post-decrement tests the old value: 1 means even h, ending on
                            // the high row curB; 2 means odd h, with a last low row after it; 0
                            // means h is 1. For h = 5 the loop emits rows 1 and 2 and this tail
                            // emits rows 3 and 4.
                            if (remaining-- != 0) {
                                // With last null updateOdd gives curB += curA; otherwise it lifts
                                // last from curB, then predicts curB from curA and last.
                                short[] last = remaining != 0 ? coefficients[++row] : null;
                                updateOdd(curA, curB, last, null, w);
                                edgePredictToShorts(curB, 0, base, scratch[++i], w);
                                if (remaining != 0) {
                                    edgePredictToShorts(last, 0, base, scratch[++i], w);
                                }
                            }
                            // Copy the rebuilt h by w plane over the top-left of coefficients,
                            // replacing this level's input.
                            for (i = 0; i < h; i++) {
                                System.arraycopy(scratch[i], 0, coefficients[i], 0, w);
                            }
                        }
                    }
                    // Full-size pass: the same sequence on width and height, with rows written to
                    // pixels through edgePredictToBytes so shift is added and values clamped; no
                    // scratch is needed since pixels is a separate array.
                    if (width > 0 && height > 0) {
                        int base = width + 1 >> 1;
                        int row = 0;
                        int upper = height + 1 >> 1;
                        short[] curA = coefficients[0];
                        short[] curB = height > 1 ? coefficients[upper] : null;
                        updateOdd(null, null, curA, curB, width);
                        int i = 0;
                        edgePredictToBytes(curA, 0, base, pixels[0], width, shift);
                        int remaining;
                        for (remaining = height - 1; remaining > 2; remaining -= 2) {
                            short[] prevA = curA;
                            curA = coefficients[++row];
                            short[] prevB = curB;
                            curB = coefficients[++upper];
                            updateOddPlain(prevA, prevB, curA, curB, width);
                            edgePredictToBytes(prevB, 0, base, pixels[++i], width, shift);
                            edgePredictToBytes(curA, 0, base, pixels[++i], width, shift);
                        }
                        if (remaining-- != 0) {
                            short[] last = remaining != 0 ? coefficients[++row] : null;
                            updateOdd(curA, curB, last, null, width);
                            edgePredictToBytes(curB, 0, base, pixels[++i], width, shift);
                            if (remaining != 0) {
                                edgePredictToBytes(last, 0, base, pixels[++i], width, shift);
                            }
                        }
                    }
                }
                // Each known mode returns levels, whether or not any pass ran.
                sibling = levels;
                break;
            }

            // Two column stages run one row pair apart: scaleOdd lowers an incoming low row and
            // the high above it, and addOdd then finishes the pair above that, whose neighbours
            // have had their first stage by then. Rows leave the column pipeline two at a time and
            // scaleRowToShorts runs both row stages on them.
            case 1: {
                if (width > 0 && height > 0 && levels > 0) {
                    for (int lvl = levels - 1; lvl > 0; lvl--) {
                        int w = WaveletLevel.levelSize(width, lvl);
                        int h = WaveletLevel.levelSize(height, lvl);
                        if (w > 0 && h > 0) {
                            short[][] scratch = new short[h][w];
                            int base = w + 1 >> 1;
                            int row = 0;
                            int upper = h + 1 >> 1;
                            int i = 0;
                            short[] curA = coefficients[row++];
                            if (h > 1) {
                                short[] curB = coefficients[upper++];
                                // Top of the column: the first low row takes its first stage
                                // alone, mirroring the high below it.
                                scaleOdd(null, null, curA, curB, w);
                                if (h > 2) {
                                    short[] curC = coefficients[row++];
                                    if (h > 3) {
                                        short[] curD = coefficients[upper++];
                                        // First stage on low row L1 and high row H0; addOdd then
                                        // finishes L0, which needs only H0.
                                        scaleOddPlain(curA, curB, curC, curD, w);
                                        addOdd(null, null, curA, curB, w);
                                        if (h > 4) {
                                            int limit;
                                            // limit counts rows beyond the four in the window;
                                            // each step brings in one low and one high row and
                                            // emits the pair two above, ending at 0, or at 1 when
                                            // one low row is left. For h = 6 it runs once; for h =
                                            // 5 not at all.
                                            for (limit = h - 4; limit > 1; limit -= 2) {
                                                short[] tmpA = curA;
                                                short[] tmpB = curB;
                                                curA = curC;
                                                curB = curD;
                                                curC = coefficients[row++];
                                                curD = coefficients[upper++];
                                                // First stage on the incoming pair: new low curC and
                                                // high curB.
                                                scaleOddPlain(curA, curB, curC, curD, w);
                                                // Second stage on low curA and high tmpB, which
                                                // reads tmpA and curA after their second stage; tmpA
                                                // and tmpB are then final.
                                                addOddPlain(tmpA, tmpB, curA, curB, w);
                                                // scaleRowToShorts also changes tmpA and tmpB, which
                                                // no later column step reads.
                                                scaleRowToShorts(tmpA, base, scratch[i++], w);
                                                scaleRowToShorts(tmpB, base, scratch[i++], w);
                                            }
                                            // row already points past the last low row taken, so
                                            // coefficients[row] is the next low row; it exists
                                            // only when limit is 1.
                                            short[] last = limit != 0 ? coefficients[row] : null;
                                            // Bottom edge: first stage on curD and on last if
                                            // present, then second stage on curC and curB, then on
                                            // last and curD; this order keeps each row's first
                                            // stage ahead of any second stage that reads it.
                                            scaleOdd(curC, curD, last, null, w);
                                            addOddPlain(curA, curB, curC, curD, w);
                                            addOdd(curC, curD, last, null, w);
                                            scaleRowToShorts(curA, base, scratch[i++], w);
                                            scaleRowToShorts(curB, base, scratch[i++], w);
                                            scaleRowToShorts(curC, base, scratch[i++], w);
                                            scaleRowToShorts(curD, base, scratch[i++], w);
                                            if (last != null) {
                                                scaleRowToShorts(last, base, scratch[i], w);
                                            }
                                        } else {
                                            // Four rows: the same bottom-edge sequence with no
                                            // fifth row.
                                            scaleOdd(curC, curD, null, null, w);
                                            addOddPlain(curA, curB, curC, curD, w);
                                            addOdd(curC, curD, null, null, w);
                                            scaleRowToShorts(curA, base, scratch[0], w);
                                            scaleRowToShorts(curB, base, scratch[1], w);
                                            scaleRowToShorts(curC, base, scratch[2], w);
                                            scaleRowToShorts(curD, base, scratch[3], w);
                                        }
                                    } else {
                                        // Three rows: one scaleOdd covers L1 and H0, then addOdd
                                        // finishes L0, then L1 and H0.
                                        scaleOdd(curA, curB, curC, null, w);
                                        addOdd(null, null, curA, curB, w);
                                        addOdd(curA, curB, curC, null, w);
                                        scaleRowToShorts(curA, base, scratch[0], w);
                                        scaleRowToShorts(curB, base, scratch[1], w);
                                        scaleRowToShorts(curC, base, scratch[2], w);
                                    }
                                } else {
                                    // Two rows: H0 has only L0 above it, counted twice in both
                                    // stages.
                                    scaleOdd(curA, curB, null, null, w);
                                    addOdd(null, null, curA, curB, w);
                                    addOdd(curA, curB, null, null, w);
                                    scaleRowToShorts(curA, base, scratch[0], w);
                                    scaleRowToShorts(curB, base, scratch[1], w);
                                }
                            } else {
                                // One row: no column step is needed.
                                scaleRowToShorts(curA, base, scratch[0], w);
                            }
                            for (i = 0; i < h; i++) {
                                System.arraycopy(scratch[i], 0, coefficients[i], 0, w);
                            }
                        }
                    }
                    // Full-size pass: the same column pipeline, with rows going through
                    // scaleRowToBytes into pixels with shift added.
                    if (width > 0 && height > 0) {
                        int base = width + 1 >> 1;
                        int row = 0;
                        int upper = height + 1 >> 1;
                        int i = 0;
                        short[] curA = coefficients[row++];
                        if (height > 1) {
                            short[] curB = coefficients[upper++];
                            scaleOdd(null, null, curA, curB, width);
                            if (height > 2) {
                                short[] curC = coefficients[row++];
                                if (height > 3) {
                                    short[] curD = coefficients[upper++];
                                    scaleOddPlain(curA, curB, curC, curD, width);
                                    addOdd(null, null, curA, curB, width);
                                    if (height > 4) {
                                        int limit;
                                        for (limit = height - 4; limit > 1; limit -= 2) {
                                            short[] tmpA = curA;
                                            short[] tmpB = curB;
                                            curA = curC;
                                            curB = curD;
                                            curC = coefficients[row++];
                                            curD = coefficients[upper++];
                                            scaleOddPlain(curA, curB, curC, curD, width);
                                            addOddPlain(tmpA, tmpB, curA, curB, width);
                                            scaleRowToBytes(tmpA, base, pixels[i++], width, shift);
                                            scaleRowToBytes(tmpB, base, pixels[i++], width, shift);
                                        }
                                        short[] last = limit != 0 ? coefficients[row] : null;
                                        scaleOdd(curC, curD, last, null, width);
                                        addOddPlain(curA, curB, curC, curD, width);
                                        addOdd(curC, curD, last, null, width);
                                        scaleRowToBytes(curA, base, pixels[i++], width, shift);
                                        scaleRowToBytes(curB, base, pixels[i++], width, shift);
                                        scaleRowToBytes(curC, base, pixels[i++], width, shift);
                                        scaleRowToBytes(curD, base, pixels[i++], width, shift);
                                        if (last != null) {
                                            scaleRowToBytes(last, base, pixels[i], width, shift);
                                        }
                                    } else {
                                        scaleOdd(curC, curD, null, null, width);
                                        addOddPlain(curA, curB, curC, curD, width);
                                        addOdd(curC, curD, null, null, width);
                                        scaleRowToBytes(curA, base, pixels[0], width, shift);
                                        scaleRowToBytes(curB, base, pixels[1], width, shift);
                                        scaleRowToBytes(curC, base, pixels[2], width, shift);
                                        scaleRowToBytes(curD, base, pixels[3], width, shift);
                                    }
                                } else {
                                    scaleOdd(curA, curB, curC, null, width);
                                    addOdd(null, null, curA, curB, width);
                                    addOdd(curA, curB, curC, null, width);
                                    scaleRowToBytes(curA, base, pixels[0], width, shift);
                                    scaleRowToBytes(curB, base, pixels[1], width, shift);
                                    scaleRowToBytes(curC, base, pixels[2], width, shift);
                                }
                            } else {
                                scaleOdd(curA, curB, null, null, width);
                                addOdd(null, null, curA, curB, width);
                                addOdd(curA, curB, null, null, width);
                                scaleRowToBytes(curA, base, pixels[0], width, shift);
                                scaleRowToBytes(curB, base, pixels[1], width, shift);
                            }
                        } else {
                            scaleRowToBytes(curA, base, pixels[0], width, shift);
                        }
                    }
                }
                sibling = levels;
                break;
            }

            // S-transform: each low row pairs only with the high row of the same index, so rows
            // finish two at a time with no neighbours and no edge cases beyond a lone last low
            // row.
            case 2: {
                if (width > 0 && height > 0 && levels > 0) {
                    for (int lvl = levels - 1; lvl > 0; lvl--) {
                        int w = WaveletLevel.levelSize(width, lvl);
                        int h = WaveletLevel.levelSize(height, lvl);
                        if (w > 0 && h > 0) {
                            short[][] scratch = new short[h][w];
                            int base = w + 1 >> 1;
                            int row = 0;
                            short[] curA = coefficients[0];
                            int i = 0;
                            if (h > 1) {
                                int upper = h + 1 >> 1;
                                short[] curB = coefficients[upper];
                                updateOddPair(curA, curB, w);
                                // limit counts rows after the current pair; the loop emits a pair
                                // and loads the next while at least two rows remain, ending at 0
                                // for even h or 1 when a low row is left.
                                int limit = h - 2;
                                while (limit > 1) {
                                    predictToShorts(curA, 0, base, scratch[i++], w);
                                    predictToShorts(curB, 0, base, scratch[i++], w);
                                    curA = coefficients[++row];
                                    curB = coefficients[++upper];
                                    limit -= 2;
                                    updateOddPair(curA, curB, w);
                                }
                                predictToShorts(curA, 0, base, scratch[i++], w);
                                predictToShorts(curB, 0, base, scratch[i], w);
                                // The last low row of an odd h has no high partner and goes to row
                                // synthesis unchanged.
                                if (limit != 0) {
                                    short[] last = coefficients[++row];
                                    predictToShorts(last, 0, base, scratch[++i], w);
                                }
                            } else {
                                predictToShorts(curA, 0, base, scratch[0], w);
                            }
                            for (i = 0; i < h; i++) {
                                System.arraycopy(scratch[i], 0, coefficients[i], 0, w);
                            }
                        }
                    }
                    // Full-size pass: the same pairing, with rows written to pixels through
                    // predictToBytes.
                    if (width > 0 && height > 0) {
                        int base = width + 1 >> 1;
                        int row = 0;
                        short[] curA = coefficients[0];
                        int i = 0;
                        if (height > 1) {
                            int upper = height + 1 >> 1;
                            short[] curB = coefficients[upper];
                            updateOddPair(curA, curB, width);
                            int limit = height - 2;
                            while (limit > 1) {
                                predictToBytes(curA, 0, base, pixels[i++], width, shift);
                                predictToBytes(curB, 0, base, pixels[i++], width, shift);
                                curA = coefficients[++row];
                                curB = coefficients[++upper];
                                limit -= 2;
                                updateOddPair(curA, curB, width);
                            }
                            predictToBytes(curA, 0, base, pixels[i++], width, shift);
                            predictToBytes(curB, 0, base, pixels[i], width, shift);
                            if (limit != 0) {
                                predictToBytes(coefficients[++row], 0, base, pixels[++i], width, shift);
                            }
                        } else {
                            predictToBytes(curA, 0, base, pixels[0], width, shift);
                        }
                    }
                }
                sibling = levels;
                break;
            }

            // r0 to r5 form a sliding window of low, high, low, high, low, high rows; each
            // updateEven8 call lifts the lowest low row in view and predicts the high row below
            // the top one, so the top pair is final and is emitted as the window moves down by a
            // pair.
            case 3: {
                if (width > 0 && height > 0 && levels > 0) {
                    for (int lvl = levels - 1; lvl > 0; lvl--) {
                        int w = WaveletLevel.levelSize(width, lvl);
                        int h = WaveletLevel.levelSize(height, lvl);
                        if (w > 0 && h > 0) {
                            short[][] scratch = new short[h][w];
                            int base = w + 1 >> 1;
                            int row = 0;
                            int upper = h + 1 >> 1;
                            int i = 0;
                            short[] r0 = coefficients[0];
                            if (h > 1) {
                                short[] r1 = coefficients[upper];
                                if (h > 2) {
                                    // row tracks the last low row index taken, so later low rows
                                    // are read with ++row.
                                    row++;
                                    short[] r2 = coefficients[1];
                                    if (h > 3) {
                                        short[] r3 = coefficients[++upper];
                                        if (h > 4) {
                                            row++;
                                            short[] r4 = coefficients[2];
                                            if (h > 5) {
                                                short[] r5 = coefficients[++upper];
                                                // Top of the column: lift L0, L1 and L2 and predict
                                                // H0.
                                                updateEven8(null, r0, r1, r2, r3, r4, r5, w);
                                                int limit;
                                                // limit counts rows below the window; it ends at 0
                                                // for even h or 1 when one low row is left.
                                                for (limit = h - 6; limit > 1; limit -= 2) {
                                                    short[] oldLow = r0;
                                                    short[] oldHigh = r1;
                                                    r0 = r2;
                                                    r1 = r3;
                                                    r2 = r4;
                                                    r3 = r5;
                                                    r4 = coefficients[++row];
                                                    r5 = coefficients[++upper];
                                                    // Lift the new low r4 and predict r1, which reads
                                                    // oldLow as its far-upper tap before oldLow is
                                                    // emitted; oldLow and oldHigh are final and go out
                                                    // next.
                                                    updateEven8Plain(oldLow, r0, r1, r2, r3, r4, r5, w);
                                                    boundaryToShorts4(oldLow, base, scratch[i++], w);
                                                    boundaryToShorts4(oldHigh, base, scratch[i++], w);
                                                }
                                                // Bottom edge: last, when present, is the final low
                                                // row.
                                                short[] last = limit == 0 ? null : coefficients[++row];
                                                // Predict r3, lifting last first if present, with
                                                // lower taps mirrored past the end; r0 and r1 are
                                                // then final.
                                                updateEven8(r0, r2, r3, r4, r5, last, null, w);
                                                boundaryToShorts4(r0, base, scratch[i++], w);
                                                boundaryToShorts4(r1, base, scratch[i++], w);
                                                // Predict r5, the last high row, from r2, r4 and
                                                // last, with taps past the end mirrored.
                                                updateEven8(r2, r4, r5, last, null, null, null, w);
                                                boundaryToShorts4(r2, base, scratch[i++], w);
                                                boundaryToShorts4(r3, base, scratch[i++], w);
                                                boundaryToShorts4(r4, base, scratch[i++], w);
                                                boundaryToShorts4(r5, base, scratch[i], w);
                                                if (last != null) {
                                                    boundaryToShorts4(last, base, scratch[++i], w);
                                                }
                                            } else {
                                                // Five rows: the first call lifts L0 to L2 and
                                                // predicts H0, the second predicts H1 with its lower
                                                // taps mirrored.
                                                updateEven8(null, r0, r1, r2, r3, r4, null, w);
                                                updateEven8(r0, r2, r3, r4, null, null, null, w);
                                                boundaryToShorts4(r0, base, scratch[0], w);
                                                boundaryToShorts4(r1, base, scratch[1], w);
                                                boundaryToShorts4(r2, base, scratch[2], w);
                                                boundaryToShorts4(r3, base, scratch[3], w);
                                                boundaryToShorts4(r4, base, scratch[4], w);
                                            }
                                        } else {
                                            // Four rows: lift L0 and L1 and predict H0, then
                                            // predict H1, the last row.
                                            updateEven8(null, r0, r1, r2, r3, null, null, w);
                                            updateEven8(r0, r2, r3, null, null, null, null, w);
                                            boundaryToShorts4(r0, base, scratch[0], w);
                                            boundaryToShorts4(r1, base, scratch[1], w);
                                            boundaryToShorts4(r2, base, scratch[2], w);
                                            boundaryToShorts4(r3, base, scratch[3], w);
                                        }
                                    } else {
                                        // Three rows: one call with every tap below mirrored.
                                        updateEven8(null, r0, r1, r2, null, null, null, w);
                                        boundaryToShorts4(r0, base, scratch[0], w);
                                        boundaryToShorts4(r1, base, scratch[1], w);
                                        boundaryToShorts4(r2, base, scratch[2], w);
                                    }
                                } else {
                                    // Two rows: one call, giving L0 lifted and H0 + L0.
                                    updateEven8(null, r0, r1, null, null, null, null, w);
                                    boundaryToShorts4(r0, base, scratch[0], w);
                                    boundaryToShorts4(r1, base, scratch[1], w);
                                }
                            } else {
                                boundaryToShorts4(r0, base, scratch[0], w);
                            }
                            for (i = 0; i < h; i++) {
                                System.arraycopy(scratch[i], 0, coefficients[i], 0, w);
                            }
                        }
                    }
                    // Full-size pass: the same window, with rows written to pixels through
                    // boundaryToBytes4.
                    if (width > 0 && height > 0) {
                        int base = width + 1 >> 1;
                        int row = 0;
                        int upper = height + 1 >> 1;
                        int i = 0;
                        short[] r0 = coefficients[0];
                        if (height > 1) {
                            short[] r1 = coefficients[upper];
                            if (height > 2) {
                                row++;
                                short[] r2 = coefficients[1];
                                if (height > 3) {
                                    short[] r3 = coefficients[++upper];
                                    if (height > 4) {
                                        row++;
                                        short[] r4 = coefficients[2];
                                        if (height > 5) {
                                            short[] r5 = coefficients[++upper];
                                            updateEven8(null, r0, r1, r2, r3, r4, r5, width);
                                            int limit;
                                            for (limit = height - 6; limit > 1; limit -= 2) {
                                                short[] oldLow = r0;
                                                short[] oldHigh = r1;
                                                r0 = r2;
                                                r1 = r3;
                                                r2 = r4;
                                                r3 = r5;
                                                r4 = coefficients[++row];
                                                r5 = coefficients[++upper];
                                                updateEven8Plain(oldLow, r0, r1, r2, r3, r4, r5, width);
                                                boundaryToBytes4(oldLow, base, pixels[i++], width, shift);
                                                boundaryToBytes4(oldHigh, base, pixels[i++], width, shift);
                                            }
                                            short[] last = limit == 0 ? null : coefficients[++row];
                                            updateEven8(r0, r2, r3, r4, r5, last, null, width);
                                            boundaryToBytes4(r0, base, pixels[i++], width, shift);
                                            boundaryToBytes4(r1, base, pixels[i++], width, shift);
                                            updateEven8(r2, r4, r5, last, null, null, null, width);
                                            boundaryToBytes4(r2, base, pixels[i++], width, shift);
                                            boundaryToBytes4(r3, base, pixels[i++], width, shift);
                                            boundaryToBytes4(r4, base, pixels[i++], width, shift);
                                            boundaryToBytes4(r5, base, pixels[i], width, shift);
                                            if (last != null) {
                                                boundaryToBytes4(last, base, pixels[++i], width, shift);
                                            }
                                        } else {
                                            updateEven8(null, r0, r1, r2, r3, r4, null, width);
                                            updateEven8(r0, r2, r3, r4, null, null, null, width);
                                            boundaryToBytes4(r0, base, pixels[0], width, shift);
                                            boundaryToBytes4(r1, base, pixels[1], width, shift);
                                            boundaryToBytes4(r2, base, pixels[2], width, shift);
                                            boundaryToBytes4(r3, base, pixels[3], width, shift);
                                            boundaryToBytes4(r4, base, pixels[4], width, shift);
                                        }
                                    } else {
                                        updateEven8(null, r0, r1, r2, r3, null, null, width);
                                        updateEven8(r0, r2, r3, null, null, null, null, width);
                                        boundaryToBytes4(r0, base, pixels[0], width, shift);
                                        boundaryToBytes4(r1, base, pixels[1], width, shift);
                                        boundaryToBytes4(r2, base, pixels[2], width, shift);
                                        boundaryToBytes4(r3, base, pixels[3], width, shift);
                                    }
                                } else {
                                    updateEven8(null, r0, r1, r2, null, null, null, width);
                                    boundaryToBytes4(r0, base, pixels[0], width, shift);
                                    boundaryToBytes4(r1, base, pixels[1], width, shift);
                                    boundaryToBytes4(r2, base, pixels[2], width, shift);
                                }
                            } else {
                                updateEven8(null, r0, r1, null, null, null, null, width);
                                boundaryToBytes4(r0, base, pixels[0], width, shift);
                                boundaryToBytes4(r1, base, pixels[1], width, shift);
                            }
                        } else {
                            boundaryToBytes4(r0, base, pixels[0], width, shift);
                        }
                    }
                }
                sibling = levels;
                break;
            }

            // Row references are placed in grid in output order with null slots around them, so
            // liftColumnGroup can look seven slots ahead and two behind and find the edges by
            // null; each call at slot pos + 2 leaves slots pos and pos + 1 final.
            case 4: {
                if (width > 0 && height > 0 && levels > 0) {
                    for (int lvl = levels - 1; lvl > 0; lvl--) {
                        int w = WaveletLevel.levelSize(width, lvl);
                        int h = WaveletLevel.levelSize(height, lvl);
                        if (w > 0 && h > 0) {
                            short[][] scratch = new short[h][w];
                            int base = w + 1 >> 1;
                            int row = 0;
                            int upper = h + 1 >> 1;
                            // rows interleaved from slot 2, with null margins for the edges
                            short[][] grid = new short[h + 10][];
                            // Slots 0 and 1 stay null as the rows above the top, and the extra
                            // slots past h + 1 stay null for reads up to start + 7.
                            int pos = 2;
                            // end is h rounded down to even, and the last pair fills slots end and
                            // end + 1; for h = 5 pairs fill slots 2 to 5 and the odd low row goes
                            // in slot 6.
                            int end = h & ~1;
                            int i = 0;
                            grid[2] = coefficients[0];
                            if (h > 1) {
                                grid[3] = coefficients[upper];
                                // Fill slots 4, 6 and on, up to end, with the next low row and the
                                // high row after it.
                                while (true) {
                                    pos += 2;
                                    if (pos > end) {
                                        break;
                                    }
                                    grid[pos] = coefficients[++row];
                                    grid[pos + 1] = coefficients[++upper];
                                }
                                // Odd h: pos is end + 2 here, the slot after the last pair, for
                                // the last low row.
                                if ((h & 1) != 0) {
                                    grid[pos] = coefficients[++row];
                                }
                                pos = 2;
                                // The top group lifts low slots 2, 4 and 6 and predicts high slot
                                // 3.
                                liftColumnGroup(grid, 2, w);
                                // Lift the group at pos + 2, which finishes low slot pos + 6 and
                                // high slot pos + 3, before emitting slots pos and pos + 1; that
                                // group reads slot pos only as its prev.
                                for (; pos < end; pos += 2) {
                                    liftColumnGroup(grid, pos + 2, w);
                                    boundaryToShorts8(grid[pos], base, scratch[i++], w);
                                    boundaryToShorts8(grid[pos + 1], base, scratch[i++], w);
                                }
                                // pos equals end here; the last pair became final in the group at
                                // start end.
                                boundaryToShorts8(grid[pos], base, scratch[i++], w);
                                boundaryToShorts8(grid[pos + 1], base, scratch[i++], w);
                                pos += 2;
                            }
                            // Odd h, including h = 1 which skips the column steps, leaves one low
                            // row at slot pos.
                            if ((h & 1) != 0) {
                                boundaryToShorts8(grid[pos], base, scratch[i], w);
                            }
                            for (i = 0; i < h; i++) {
                                System.arraycopy(scratch[i], 0, coefficients[i], 0, w);
                            }
                        }
                    }
                    // Full-size pass: the same grid, with rows written to pixels through
                    // boundaryToBytes8.
                    if (width > 0 && height > 0) {
                        int base = width + 1 >> 1;
                        int row = 0;
                        int upper = height + 1 >> 1;
                        short[][] grid = new short[height + 10][];
                        int pos = 2;
                        int end = height & ~1;
                        int i = 0;
                        grid[2] = coefficients[0];
                        if (height > 1) {
                            grid[3] = coefficients[upper];
                            while (true) {
                                pos += 2;
                                if (pos > end) {
                                    break;
                                }
                                grid[pos] = coefficients[++row];
                                grid[pos + 1] = coefficients[++upper];
                            }
                            if ((height & 1) != 0) {
                                grid[pos] = coefficients[++row];
                            }
                            pos = 2;
                            liftColumnGroup(grid, 2, width);
                            for (; pos < end; pos += 2) {
                                liftColumnGroup(grid, pos + 2, width);
                                boundaryToBytes8(grid[pos], base, pixels[i++], width, shift);
                                boundaryToBytes8(grid[pos + 1], base, pixels[i++], width, shift);
                            }
                            boundaryToBytes8(grid[pos], base, pixels[i++], width, shift);
                            boundaryToBytes8(grid[pos + 1], base, pixels[i++], width, shift);
                            pos += 2;
                        }
                        if ((height & 1) != 0) {
                            boundaryToBytes8(grid[pos], base, pixels[i], width, shift);
                        }
                    }
                }
                sibling = levels;
                break;
            }

            default:
                // Unknown mode: nothing is touched and -1 is returned.
                sibling = -1;
        }
        return sibling;
    }

    /**
     * Allocates coefficients as height rows of width shorts and pixels to match, and keeps bias as
     * shift; the coefficient values start at zero, as Java arrays do, and transform reads whatever
     * has been stored in them by the time it runs.
     */
    LiftingWavelet(int width, int height, int levels, int bias, int bitDepth) {
        this.coefficients = new short[height][width];
        this.width = width;
        this.height = height;
        this.levels = levels;
        this.shift = bias;
        this.bitDepth = bitDepth;
        this.pixels = new byte[height][width];
    }
}
