/*
 * A growable stack of packed descriptors, which FrameDecoder reads and compacts in place through
 * size.
 */
package com.ElnoNo.wavelet;

final class IntStack
{
    int [] entries;
    int size;

    final void push(int value)
    {
	// A full array is doubled, for example from 1024 to 2048.
	if (size >= entries.length)
	{
	    int [] new_entries = new int [size << 1];
	    System.arraycopy(entries, 0, new_entries, 0, entries.length);
	    entries = new_entries;
	}
	entries[size++] = value;
    }

    final void pushCoded(int x, int y, int i)
    {
	push((i << 28) | (y << 14) | x);
    }

    private IntStack()
    {
	entries = new int [1024];  // grows as necessary
	size = 0;
    }

    IntStack(byte unused)
    {
	this();
    }
}
