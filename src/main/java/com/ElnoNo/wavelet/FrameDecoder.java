/*
 * Decodes a wavelet-coded frame held in a DecodedFrame into a BufferedImage. The constructor
 * parses the header into the frame's fields and keeps a reader taken just after it. decodeFrame
 * builds one WaveletDecoder per channel and seeds the list structures with the coarsest
 * coefficients and the detail bands. It then runs rounds of refinePass, refineLevels and
 * refineCoefficients, which move packed coordinate descriptors between sigLists, refineLists and
 * magLists while they write coefficient values. After the inverse transforms it builds an image
 * from one or three channels and drops the intermediate state.
 */
package com.ElnoNo.wavelet;

import java.awt.image.BufferedImage;

final class FrameDecoder
{
    static
    {
	int [] first_four_masks = new int [] { 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000 };
    }

    private DecodedFrame frame;

    /**
     * Set only by a complete readHeader; decodeFrame returns false while it is false.
     */
    private boolean headerRead;
    /**
     * finished becomes true once the transforms have run; both flags are cleared again after an
     * image is handed over.
     */
    private boolean finished;
    private boolean imageReady;

    /**
     * Created from the frame stream right after a successful header read; it stays null otherwise.
     */
    private BitReader bitReader;

    private WaveletDecoder [] components;

    private CoefficientTable tables;

    /**
     * Descriptors are indexed by level and bit plane, and counts[level] holds one more than the
     * plane that the next pass will handle.
     */
    private SymbolGrid sigLists;
    private SymbolCube refineLists;
    private SymbolGrid magLists;


    /**
     * Reads a fixed 160-bit header: 32 bits of magic word, eight 4-bit fields, 16-bit width and
     * height, 12 flag and pass bits, 4 more flag bits, four 4-bit exponents and four 8-bit depths
     * (32+32+32+12+4+16+32 = 160). It returns false when fewer bits remain, the magic word
     * differs, a dimension lies outside 1..16384, or a read throws IndexOutOfBoundsException.
     */
    private boolean readHeader()
    {
	headerRead = false;

	try {
	    BitReader stream = frame.stream;
	    if (8*(stream.limit - stream.position) + stream.bitsLeft < 160)
		return false;

	    if (frame.stream.readBits(32) != 0xCAF4D648)
		return false;

	    frame.progressionOrder = frame.stream.readBits( 4);
	    frame.levels           = frame.stream.readBits( 4);
	    frame.resolutionOffset = frame.stream.readBits( 4);
	    frame.passThreshold    = frame.stream.readBits( 4);
	    frame.blockLimit       = frame.stream.readBits( 4);
	    frame.bandLimit        = frame.stream.readBits( 4);
	    frame.colorMode        = frame.stream.readBits( 4);
	    frame.shiftBits        = frame.stream.readBits( 4);
	    frame.width            = frame.stream.readBits(16);
	    frame.height           = frame.stream.readBits(16);

	    // coordinates must fit the 14-bit x and y fields of a descriptor
	    if ((frame.width <= 0) || (frame.width > 0x4000) || (frame.height <= 0) || (frame.height > 0x4000))
		return false;

	    frame.bypassed      = (frame.stream.readBit() != 0);
	    frame.stream.readBit();      // ignored
	    frame.stream.readBits(2);    // ignored
	    frame.skipPasses    = frame.stream.readBits(4);
	    frame.extraPasses   = frame.stream.readBits(4);

	    frame.resetContexts = (frame.stream.readBit() != 0);
	    frame.forwardScan   = (frame.stream.readBit() != 0);
	    frame.stream.readBits(2);    // ignored

	    // Stored exponents are offset by one, so a stored 0 yields -1.
	    frame.exponents[0] = frame.stream.readBits(4) - 1;
	    frame.exponents[1] = frame.stream.readBits(4) - 1;
	    frame.exponents[2] = frame.stream.readBits(4) - 1;
	    frame.exponents[3] = frame.stream.readBits(4) - 1;

	    frame.bitDepths[0] = frame.stream.readBits(8);
	    frame.bitDepths[1] = frame.stream.readBits(8);
	    frame.bitDepths[2] = frame.stream.readBits(8);
	    frame.bitDepths[3] = frame.stream.readBits(8);

	    // maxLevel takes the largest of all four exponents in either colour mode; decodeFrame
	    // sizes the bit-plane dimension of every list as maxLevel + 1.
	    frame.maxLevel = frame.exponents[0];
	    if (frame.exponents[1] > frame.maxLevel)  frame.maxLevel = frame.exponents[1];
	    if (frame.exponents[2] > frame.maxLevel)  frame.maxLevel = frame.exponents[2];
	    if (frame.exponents[3] > frame.maxLevel)  frame.maxLevel = frame.exponents[3];
	}
	catch (IndexOutOfBoundsException e) {
	    return false;
	}

	headerRead = true;

	return true;
    }


    /**
     * Pushes a descriptor for every coefficient of component c's coarsest band into sigLists, at
     * the top level and the component's bit depth; a negative depth adds nothing. Example: c = 2,
     * y = 5, x = 7 packs to 0x20014007.
     */
    private void enqueueTopLevel(int c)
    {
	int bits = components[c].tileCoder.bitDepth;
	if (bits < 0)
	    return;

	int levels = components[c].tileCoder.levels;
	int tw = WaveletLevel.ceilDivPow2(components[c].tileCoder.width, levels);
	int th = WaveletLevel.ceilDivPow2(components[c].tileCoder.height, levels);

	Region r = new Region(0, 0, tw-1, th-1);
	IntStack dst_stack = sigLists.cells[levels][bits];

	// descriptor layout: component << 28 | y << 14 | x
	int mask = (c << 28);
	for (int y = r.y0; y <= r.y1; y++)
	{
	    int mask_cards = mask | (y << 14);
	    for (int x = r.x0; x <= r.x1; x++)
		dst_stack.push(mask_cards | x);
	}
    }


    /**
     * Adds the three detail bands, children 1 to 3 of the pyramid level top_scale +
     * resolutionOffset, to refineLists as whole regions. resolutionOffset is passed as the
     * remaining depth and the component's bit depth as the plane.
     */
    private void enqueueHighBands(int c)
    {
	int bits = components[c].tileCoder.bitDepth;
	if (bits < 0)
	    return;

	int top_scale = components[c].tileCoder.levels - 1;
	int offset = frame.resolutionOffset;
	int base_scale = top_scale + offset;
	TileInfo [] bands = components[c].pyramid.levels[base_scale].children;
	Region r;

	// start at 1, so the DC band is handled by enqueueTopLevel
	r = new Region(bands[1].x0, bands[1].y0, bands[1].x1, bands[1].y1);
	refineLists.addRegion(r, c, base_scale, 1, offset, bits);

	r = new Region(bands[2].x0, bands[2].y0, bands[2].x1, bands[2].y1);
	refineLists.addRegion(r, c, base_scale, 2, offset, bits);

	r = new Region(bands[3].x0, bands[3].y0, bands[3].x1, bands[3].y1);
	refineLists.addRegion(r, c, base_scale, 3, offset, bits);
    }


    /**
     * For each level from start_level down to end_level, reads one significance bit per pending
     * sigLists entry at the level's current plane l. A 1 bit reads a sign, stores ±v with v = 2^l
     * + table[l][l] (plane 3 gives 8 + table[3][3]), and moves the descriptor into magLists.
     * Returns the number of entries tested, or -1 if an IndexOutOfBoundsException escapes.
     */
    private int refinePass(int start_level, int end_level)
    {
	int n = 0;

	try {
	    for (int level = start_level; level >= end_level; level--)
	    {
		// l is -1 once every plane of this level has been handled, and then the level is skipped.
		int l = sigLists.counts[level] - 1;
		if (l >= 0)
		{
		    int v = (1<<l) + tables.table[l][l];

		    int col = sigLists.columns - 1;
		    IntStack dst_stack = magLists.cells[level][l];
		    for (; col >= l; col--)
		    {
			IntStack src_stack = sigLists.cells[level][col];
			if (src_stack.size > 0)
			{
			    n += src_stack.size;
			    int keep_count = 0;
			    // Entries that stay insignificant are compacted to the front of the same stack, in
			    // their old order.
			    for (int e = 0; e < src_stack.size; e++)
			    {
				int descriptor = src_stack.entries[e];
				if (frame.stream.readBit() != 0)
				{
				    components[(descriptor >> 28) & 3].tileCoder.coefficients[(descriptor >> 14) & 0x3FFF][descriptor & 0x3FFF] = (short) ((frame.stream.readBit() != 0) ? -v : v);
				    dst_stack.push(descriptor);
				}
				else
				    src_stack.entries[keep_count++] = descriptor;
			    }
			    src_stack.size = keep_count;
			}
		    }
		    // Lowering the count makes the next call on this level work on the next lower plane.
		    sigLists.counts[level] = l;
		}
	    }
	}
	catch (IndexOutOfBoundsException e) {
	    return -1;
	}

	return n;
    }


    /**
     * Maps a cell at (col, row) down arity scales to the block of finer cells below it. Each step
     * doubles both corners, subtracts the band's flag, and extends the far corner by one. On the
     * band's last row or column it extends by rows or cols instead. Example: col = 2 with flagX 0
     * and x1 not reached gives x from 4 to 5.
     */
    private Region computeRegion (int c, int col, int row, int arity, int scale, int band)
    {
	int bx = col;
	int tx = col;

	int by = row;
	int ty = row;

	while (arity > 0)
	{
	    TileInfo t = (components[c].pyramid.levels[scale].children)[band];

	    bx <<= 1;
	    bx -= t.flagX;

	    by <<= 1;
	    by -= t.flagY;

	    tx = (tx << 1) - t.flagX + ((tx == t.x1) ? t.cols : 1);
	    ty = (ty << 1) - t.flagY + ((ty == t.y1) ? t.rows : 1);

	    arity--;
	    scale--;
	}

	return new Region(bx, by, tx, ty);
    }


    /**
     * Expands a cell over gx_levels_in scales. When scanning forward it reads one bit per cell in
     * row order: a 1 decodes that cell as a block with gx_rest levels left, and a 0 defers it to
     * the next lower plane. Otherwise the whole region is deferred to refineLists at the current
     * plane without reading any bits.
     */
    private void decodeRegion(int c, int col, int row, int gx_levels_in, int gx_rest, int base_scale, int band, int bit_level, boolean forward_klh)
    {
	Region gx_r = computeRegion(c, col, row, gx_levels_in, base_scale, band);

	// delta is the scale reached after descending gx_levels_in levels, and it becomes the base
	// scale of each cell.
	int delta = base_scale - gx_levels_in;

	if (forward_klh)
	{
	    int x;
	    for (int y = gx_r.y0; y <= gx_r.y1; y++)
		for (x = gx_r.x0; x <= gx_r.x1; x++)
		    if (frame.stream.readBit() != 0)
			decodeBlock(c, x, y, gx_rest, delta, band, bit_level);
		    else
		    {
			// only push into the refine lists while a lower bit level remains
			if (bit_level > 0)
			{
			    refineLists.add(x, y, c, delta, band, gx_rest, bit_level - 1);
			}
		    }
	}
	else
	    refineLists.addRegion(gx_r, c, delta, band, gx_rest, bit_level);

    }


    /**
     * Decodes one significant block. It either splits the block further through decodeRegion, when
     * the klh flag is set, or reads its coefficients at bit_level directly and files each one into
     * sigLists or magLists.
     */
    private void decodeBlock(int c, int col, int row, int gx_in, int base_scale, int band, int bit_level)
    {
	int klh = 0;

	// klh is forced to 1 once gx_in reaches passThreshold, read from the stream when gx_in exceeds
	// bandLimit, and otherwise left at 0; a zero blockLimit or gx_in disables it.
	if ((gx_in > 0) && (frame.blockLimit > 0))
	{
	    if (gx_in >= frame.passThreshold)
		klh = 1;
	    else if (gx_in > frame.bandLimit)
		klh = (frame.stream.readBit() != 0) ? 1 : 0;
	}

	if (klh != 0)
	{
	    // The split depth is min(blockLimit, gx_in), unless bypassed mode reads it as a unary
	    // code.
	    int gx_levels = frame.blockLimit;
	    if (gx_levels > gx_in)
		gx_levels = gx_in;

	    if (frame.bypassed && (gx_levels > frame.bandLimit))
		gx_levels = frame.stream.readUnary();

	    decodeRegion(c, col, row, gx_levels, gx_in - gx_levels, base_scale, band, bit_level, frame.forwardScan);
	}
	else  // not KLH, decode the coefficients directly
	{
	    int tx = 0;
	    int ty = 0;
	    int v = (1 << bit_level) + tables.table[bit_level][bit_level];

	    // The coefficients read here belong to the scale gx_in levels below base_scale.
	    int logical_scale = base_scale - gx_in;
	    IntStack dst_sig = sigLists.cells[logical_scale][bit_level];
	    IntStack dst_mag = magLists.cells[logical_scale][bit_level];

	    // code the blocks in scan order
	    if (gx_in > 0)
	    {
		Region gx_r = computeRegion(c, col, row, gx_in, base_scale, band);
		for (ty = gx_r.y0; ty <= gx_r.y1; ty++)
		    for (tx = gx_r.x0; tx <= gx_r.x1; tx++)
			if (frame.stream.readBit() != 0)
			{
			    components[c].tileCoder.coefficients[ty][tx] = (short) ((frame.stream.readBit() != 0) ? -v : v);
			    dst_mag.pushCoded(tx, ty, c);
			}
			else
			    dst_sig.pushCoded(tx, ty, c);
	    }
	    else if (base_scale == 0)
	    {
		components[c].tileCoder.coefficients[row][col] = (short) ((frame.stream.readBit() != 0) ? -v : v);
		dst_mag.pushCoded(col, row, c);
	    }
	    else if (frame.stream.readBit() != 0)
	    {
		components[c].tileCoder.coefficients[row][col] = (short) ((frame.stream.readBit() != 0) ? -v : v);
		dst_mag.pushCoded(col, row, c);
	    }
	    else
		dst_sig.pushCoded(col, row, c);

	    // finer scales remain below this block
	    if (base_scale > gx_in)
	    {
		if (gx_in < frame.passThreshold)
		    refineLists.add(col, row, c, base_scale, band, gx_in + 1, bit_level);
		else
		    decodeRegion(c, col, row, 1, gx_in, base_scale, band, bit_level, false);
	    }
	}
    }


    /**
     * For each level, takes refineLists' current plane l and reads one bit per queued block in
     * every column, in forward or reverse column order. A 1 bit calls decodeBlock with the column
     * as the depth gx_in, level + column as the base scale, and the band from descriptor bits
     * 30–31. Returns the number of entries tested, or -1 on IndexOutOfBoundsException.
     */
    private int refineLevels(int start_level, int end_level)
    {
	int n = 0;

	try {
	    for (int level = start_level; level >= end_level; level--)  // traverse down levels
	    {
		int l = refineLists.counts[level] - 1;
		// Above plane 0, blocks that read 0 move to the same column one plane lower for the next
		// call.
		if (l > 0)
		{
		    if (frame.forwardScan)  // process columns from first to last
			for (int column = 0; column < refineLists.columns; column++)
			{
			    IntStack src_stack = refineLists.cells[level][l][column];
			    IntStack dst_stack = refineLists.cells[level][l-1][column];
			    if (src_stack.size > 0)
			    {
				int gx = level + column;
				n += src_stack.size;

				for (int e = 0; e < src_stack.size; e++)
				{
				    int descriptor = src_stack.entries[e];
				    int coder = (descriptor >> 28) & 3;

				    if (frame.stream.readBit() != 0)
					decodeBlock(coder, descriptor & 0x3FFF, (descriptor >> 14) & 0x3FFF, column, gx, (descriptor >> 30) & 3, l);
				    else
					dst_stack.push(descriptor);
				}
				// Every processed entry has been either decoded or moved, so the stack is emptied.
				src_stack.size = 0;  // discard the processed entries
			    }
			}
		    else  // process columns from last to first
			for (int column = refineLists.columns - 1; column >= 0; column--)
			{
			    IntStack src_stack = refineLists.cells[level][l][column];
			    IntStack dst_stack = refineLists.cells[level][l-1][column];
			    if (src_stack.size > 0)
			    {
				int gx = level + column;
				n += src_stack.size;

				for (int e = 0; e < src_stack.size; e++)
				{
				    int descriptor = src_stack.entries[e];
				    int coder = (descriptor >> 28) & 3;

				    if (frame.stream.readBit() != 0)
					decodeBlock(coder, descriptor & 0x3FFF, (descriptor >> 14) & 0x3FFF, column, gx, (descriptor >> 30) & 3, l);
				    else
					dst_stack.push(descriptor);
				}
				src_stack.size = 0;  // discard the processed entries
			    }
			}

		    refineLists.counts[level] = l;
		}
		else if (l == 0)  // last level: entries that stay insignificant are dropped
		{
		    if (frame.forwardScan)  // process columns from first to last
			for (int column = 0; column < refineLists.columns; column++)
			{
			    IntStack src_stack = refineLists.cells[level][l][column];
			    if (src_stack.size > 0)
			    {
				int gx = level + column;
				n += src_stack.size;

				for (int e = 0; e < src_stack.size; e++)
				{
				    int descriptor = src_stack.entries[e];
				    int coder = (descriptor >> 28) & 3;

				    if (frame.stream.readBit() != 0)
					decodeBlock(coder, descriptor & 0x3FFF, (descriptor >> 14) & 0x3FFF, column, gx, (descriptor >> 30) & 3, l);
				}
				src_stack.size = 0;
			    }
			}
		    else  // process columns from last to first
			for (int column = refineLists.columns - 1; column >= 0; column--)
			{
			    IntStack src_stack = refineLists.cells[level][l][column];
			    if (src_stack.size > 0)
			    {
				int gx = level + column;
				n += src_stack.size;

				for (int e = 0; e < src_stack.size; e++)
				{
				    int descriptor = src_stack.entries[e];
				    int coder = (descriptor >> 28) & 3;

				    if (frame.stream.readBit() != 0)
					decodeBlock(coder, descriptor & 0x3FFF, (descriptor >> 14) & 0x3FFF, column, gx, (descriptor >> 30) & 3, l);
				}
				src_stack.size = 0;
			    }
			}

		    refineLists.counts[level] = l;
		}
	    }
	}
	catch (IndexOutOfBoundsException e) {
	    return -1;
	}

	return n;
    }


    /**
     * Adds one refinement bit to each coefficient already in magLists for the level's current
     * plane l, covering stacks in columns above l. Returns the number of coefficients updated, or
     * -1 on IndexOutOfBoundsException.
     */
    private int refineCoefficients (int start_level, int end_level)
    {
	int count = 0;

	try {
	    for (int level = start_level; level >= end_level; level--)
	    {
		int l = magLists.counts[level] - 1;
		if (l >= 0)
		{
		    int r = 1<<l;
		    int col = magLists.columns - 1;
		    for (; col > l; col--)
		    {
			IntStack src_stack = magLists.cells[level][col];

			if (src_stack.size > 0)
			{
			    count += src_stack.size;
			    // The step is the difference of two table entries, with 2^l added when the bit is
			    // 1; for l = 2 the delta is abc or abc + 4.
			    int abc = tables.table[col][l] - tables.table[col][l+1];
			    int abd = r + abc;  // absolute delta if bit is 1

			    for (int i = 0; i < src_stack.size; i++)
			    {
				int descriptor = src_stack.entries[i];
				int c = (descriptor >> 28) & 3;
				int row = (descriptor >> 14) & 0x3FFF;
				int col2 = descriptor & 0x3FFF;
				int delta = (frame.stream.readBit() != 0) ? abd : abc;

				// accumulate the magnitude away from zero
				if (components[c].tileCoder.coefficients[row][col2] < 0)
				    components[c].tileCoder.coefficients[row][col2] -= delta;
				else
				    components[c].tileCoder.coefficients[row][col2] += delta;
			    }
			}
		    }

		    magLists.counts[level] = l;
		}
	    }
	}
	catch (IndexOutOfBoundsException e) {
	    return -1;
	}

	return count;
    }


    /**
     * Runs the whole decode once, when it has not already finished, then converts the coefficients
     * to frame.image. Returns true only when an image was produced; it returns false when the
     * header was not read or the colour mode is not 8 or 11.
     */
    final boolean decodeFrame()
    {
	if (!headerRead)
	    return false;

	BitReader frameStream = frame.stream;
	int frame_length = frameStream.length;

	if (!headerRead)
	    return false;

	if (finished == false)
	{
	    // The stream is reset from the reader kept after the header. Its length is limited to
	    // frame_length only when that exceeds the 20-byte header and is shorter than the saved
	    // reader.
	    bitReader.copyTo(frameStream);
	    if ((frame_length > 20) && (frame_length < bitReader.length))
	    {
		frameStream.limit = frameStream.position + frame_length;
		frameStream.length = frame_length;
	    }

	    // This local shadows the field and is copied into it after decoding.
	    boolean finished = false;
	    if (headerRead)
	    {
		boolean okay = true;

		switch (frame.colorMode)
		{
		    case 11:
			// number of decoders matches number of channels
			components = new WaveletDecoder [1];
			components[0] = new WaveletDecoder(frame.width, frame.height, frame.levels, frame.bitDepths[0], frame.exponents[0]);
			break;

		    case  8:
			// Chroma planes are half size rounded up, so a width of 101 gives 51.
			int w = (frame.width + 1) >> 1;
			int h = (frame.height + 1) >> 1;
			components = new WaveletDecoder [3];  // 3 channels for YCbCr
			components[0] = new WaveletDecoder(frame.width, frame.height, frame.levels, frame.bitDepths[0], frame.exponents[0]);
			components[1] = new WaveletDecoder(w, h, frame.levels, frame.bitDepths[1], frame.exponents[1]);
			components[2] = new WaveletDecoder(w, h, frame.levels, frame.bitDepths[2], frame.exponents[2]);
			break;

		    default:
			okay = false;
			break;
		}

		if (okay)
		{
		    okay = true;

		    int allocLevels = frame.maxLevel + 1;
		    sigLists = new SymbolGrid(frame.levels, allocLevels);
		    refineLists = new SymbolCube(frame.levels, allocLevels, frame.passThreshold + 1);
		    magLists = new SymbolGrid(frame.levels, allocLevels);

		    switch (frame.colorMode)
		    {
			case 11:
			    // number of decoders matches number of channels
			    enqueueTopLevel(0);
			    enqueueHighBands(0);
			    break;

			case 8:
			    enqueueTopLevel(0);  // Y
			    enqueueHighBands(0);
			    enqueueTopLevel(1);  // Cb
			    enqueueHighBands(1);
			    enqueueTopLevel(2);  // Cr
			    enqueueHighBands(2);
			    break;

			default:
			    okay = false;
			    break;
		    }

		    if (okay)
		    {
			int level_max = frame.maxLevel + 1;  // number of significance levels
			tables = new CoefficientTable(level_max);

			// Any order other than 1 first gives each level its own number of passes and then
			// finishes the remaining passes while widening the level range.
			if (frame.progressionOrder != 1)
			{
			    // number of passes for each level
			    int [] passes = new int [frame.levels + 1];

			    // Example with levels = 3, level_max = 3 and extraPasses = 4: passes[3] = 3 and
			    // passes[2] = 3, then passes[1] = 2 and passes[0] = 1.
			    int extra = frame.extraPasses;
			    int level = frame.levels;

			    // the top levels get the full number of passes
			    while ((extra >= level_max) && (level >= 0))
			    {
				passes[level--] = level_max;
				extra--;
			    }

			    // then one pass fewer per level
			    while ((extra > 0) && (level >= 0))
				passes[level--] = extra--;

			    // init the rest of the array to zeros
			    for (; level >= 0; level--)
				passes[level] = 0;

			    // The initial passes run from the top level down and stop at the first level with
			    // none.
			    for (level = frame.levels; (level >= 0) && (passes[level] > 0); level--)
			    {
				int z = passes[level];
				for (; z > 0; z--)
				{
				    refinePass(level, level);
				    refineLevels(level, level);
				    refineCoefficients(level, level);
				}
			    }

			    // remaining passes for each level
			    for (level = frame.levels; level >= 0; level--)
				passes[level] = level_max - passes[level];

			    level = frame.levels;

			    int end_level = frame.levels - frame.skipPasses;
			    if (end_level < 0)
				end_level = 0;

			    while (true)
			    {
				// Finds the highest level that still has passes, and ends the loop when none is
				// left.
				for (; (level >= 0) && (passes[level] <= 0); level--);
				if (level < 0)
				    break;

				if (end_level > level)
				    end_level = level;

				// either decode the whole range of levels at once or one level after the other
				if (frame.resetContexts)
				{
				    refinePass(level, end_level);
				    refineLevels(level, end_level);
				    refineCoefficients(level, end_level);
				    for (int lvl = level; lvl >= end_level; lvl--)
					passes[lvl]--;

				}
				else
				{
				    for (int lvl = level; lvl >= end_level; lvl--)
				    {
					refinePass(lvl, lvl);
					refineLevels(lvl, lvl);
					refineCoefficients(lvl, lvl);
					passes[lvl]--;
				    }
				}

				// Each round extends the range one level lower.
				if (end_level > 0)
				    end_level--;
			    }
			}
			else
			{
			    int level = frame.levels;
			    if (frame.skipPasses > frame.levels)  // frame.skipPasses must be >= 0
				frame.skipPasses = frame.levels;
			    int end_level = frame.levels - frame.skipPasses;

			    // Each round runs the three steps over level..end_level and stops at the first -1.
			    // end_level widens to 0 first, and then i counts the remaining rounds; levels 3
			    // with skipPasses 1 and maxLevel 2 gives 2 + 3 = 5 rounds.
			    int i = frame.maxLevel;  // from highest significance level to zero
			    while (i >= 0)
			    {
				if (refinePass(level, end_level) < 0)
				    break;

				// Block expansion starts one level below the level that the other two steps use.
				if (refineLevels(level - 1, end_level) < 0)
				    break;

				if (refineCoefficients(level, end_level) < 0)
				    break;

				if (end_level > 0)
				    end_level -= 1;
				else
				    i--;
			    }
			}

			int tile_okay = 0;

			switch (frame.colorMode)
			{
			    case 11:
				tile_okay = 1;
				components[0].tileCoder.transform(frame.shiftBits);
				break;

			    case 8:
				tile_okay = 1;
				components[0].tileCoder.transform(frame.shiftBits);  // Y
				components[1].tileCoder.transform(frame.shiftBits);  // Cb
				components[2].tileCoder.transform(frame.shiftBits);  // Cr
				break;

			    default:
				tile_okay = 0;
				break;
			}

			finished = (tile_okay != 0);
		    }
		}
	    }

	    this.finished = finished;
	}


	if (finished)
	{
	    if (!imageReady)
	    {
		switch (frame.colorMode)
		{
		    case 11:
			frame.image = WaveletLevel.toImage(frame.width, frame.height, components[0].tileCoder.pixels);
			break;

		    case 8:
			int width = frame.width;
			int height = frame.height;

			byte [][] y_pixels = components[0].tileCoder.pixels;
			byte [][] u_pixels = components[1].tileCoder.pixels;
			byte [][] v_pixels = components[2].tileCoder.pixels;

			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			// Each 2x2 luma block shares one chroma sample. At an odd width, Math.min repeats the
			// last column.
			for (int row = 0; row < height; row += 2)
			{
			    int triplet_top_y = row;
			    // at an odd height the last row pair is one row: stay inside the image
			    int triplet_mid_y = Math.min(triplet_top_y + 1, height - 1);
			    int chroma_mid_y = row >> 1;
			    int chroma_top_y = chroma_mid_y;

			    for (int col = 0; col < width; col += 2)
			    {
				// each chroma sample covers a 2x2 block of luma samples
				int triplet_top_right = Math.min(col + 1, width - 1);
				int chroma_mid_x = col >> 1;
				int chroma_top_x = chroma_mid_x;

				int cb = (u_pixels[chroma_mid_y][chroma_mid_x] & 255) - 128;
				int cr = (v_pixels[chroma_top_y][chroma_top_x] & 255) - 128;
				// Colour terms are fixed-point with 20 fraction bits, matching the 0x100000 luma
				// scale and the final >> 20.
				int r_add =  1470104 * cr;
				int g_add = -748830 * cr + -360857 * cb;
				int b_add =  1858077 * cb;

				// Adding 0x080000 (half of 2^20) rounds the shift. With Y = 100 and zero chroma,
				// (100 * 2^20 + 2^19) >> 20 gives 100.
				int yc00 = 0x100000 * (y_pixels[triplet_top_y][col] & 255) + 0x080000;
				int yc01 = 0x100000 * (y_pixels[triplet_top_y][triplet_top_right] & 255) + 0x080000;
				int yc10 = 0x100000 * (y_pixels[triplet_mid_y][col] & 255) + 0x080000;
				int yc11 = 0x100000 * (y_pixels[triplet_mid_y][triplet_top_right] & 255) + 0x080000;

				int argb00 = 0xFF000000 |
					(WaveletLevel.clampByte((yc00 + r_add) >> 20) << 16) |
					(WaveletLevel.clampByte((yc00 + g_add) >> 20) << 8) |
					(WaveletLevel.clampByte((yc00 + b_add) >> 20));

				int argb01 = 0xFF000000 |
					(WaveletLevel.clampByte((yc01 + r_add) >> 20) << 16) |
					(WaveletLevel.clampByte((yc01 + g_add) >> 20) << 8) |
					(WaveletLevel.clampByte((yc01 + b_add) >> 20));

				int argb10 = 0xFF000000 |
					(WaveletLevel.clampByte((yc10 + r_add) >> 20) << 16) |
					(WaveletLevel.clampByte((yc10 + g_add) >> 20) << 8) |
					(WaveletLevel.clampByte((yc10 + b_add) >> 20));

				int argb11 = 0xFF000000 |
					(WaveletLevel.clampByte((yc11 + r_add) >> 20) << 16) |
					(WaveletLevel.clampByte((yc11 + g_add) >> 20) << 8) |
					(WaveletLevel.clampByte((yc11 + b_add) >> 20));

				img.setRGB(col, triplet_top_y, argb00);
				img.setRGB(triplet_top_right, triplet_top_y, argb01);
				img.setRGB(col, triplet_mid_y, argb10);
				img.setRGB(triplet_top_right, triplet_mid_y, argb11);
			    }
			}

			frame.image = img;
			break;

		    default:
			frame.image = null;
			break;
		}

		imageReady = (frame.image != null);
	    }

	    if (imageReady)
	    {
		// release the intermediate data of this frame

		sigLists = null;
		refineLists = null;
		magLists = null;
		components = null;

		this.finished = false;
		imageReady = false;

		return true;
	    }
	}

	return false;
    }


    /**
     * Reads the header immediately. bitReader is only created when the header is valid, so
     * decodeFrame fails early otherwise.
     */
    FrameDecoder(DecodedFrame f)
    {
	frame = f;

	headerRead = false;
	finished = false;
	imageReady = false;

	new BitReader(frame.stream);
	if (readHeader())
	    bitReader = new BitReader(frame.stream);
    }

}
