package com.ElnoNo.NetCAM;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class writes a MJPEG AVI. It is used to save the frames received from
 * the server in a file on disk.
 */
public final class AviWriter
{
	/**
	 * The file being used to save the MJPEG AVI file.
	 */
	private RandomAccessFile file; // handle to the file
	
	/**
	 * Size of the data in the file.
	 */
	private int dataSize; // size of our data
	
	/**
	 * Buffer size.
	 */
	private int bufferCapacity; // buffer size
	
	/**
	 * The buffer being used internally.
	 */
	private byte [] buffer; // buffer
	
	/**
	 * The length of the buffer in use by the instance.
	 */
	private int bufferLength; // length used in buffer
	
	/**
	 * The capacity of the index buffer.
	 */
	private int indexCapacity; // index size
	
	/**
	 * The buffer that keeps the index data.
	 */
	private byte [] indexBuffer; // buffer index
	
	/**
	 * The length of the index buffer in use.
	 */
	private int indexLength; // length used by the index
	
	/**
	 * The byte offset of where the LIST tag has been added to the AVI header.
	 * I.e. after the writeHeader () method runs, all bytes before this offset,
	 * but not including it, form the file header.
	 */
	private int moviOffset; // byte offset to paste the LIST MOVI chunk
	
	/**
	 * Byte offset to the end of the LIST MOVI chunk.
	 */
	private int moviEnd; // byte offset to the end of the LIST MOVI chunk
	
	/**
	 * Set to true iff the index information should be stored with the MJPEG
	 * AVI file.
	 */
	private boolean indexEnabled; // whether to use an idx1
	
	/**
	 * The width of the stream's images.
	 */
	private int width; // frame width
	
	/**
	 * The height of the stream's images.
	 */
	private int height; // frame height
	
	/**
	 * The rate at which the stream's frames are captured, in frames/sec.
	 */
	private double frameRate; // frame rate
	
	/**
	 * The number of frames added thus far.
	 */
	private int frameCount; // number of frames encoded
	
	/**
	 * The largest frame added so far.
	 */
	private int maxFrameBytes; // biggest encoded frame
	
	/**
	 * The estimated quality of the images served.
	 */
	private int quality; // quality
	
	/**
	 * The time scale to be used, in units/second.
	 */
	private int timeScale; // AVIH time scale
	
	/**
	 * Converts an integer to a byte array, with the integer encoded in
	 * little-endian byte order. The most significant byte of the result is
	 * in the last position of the array.
	 * @param n The number to convert.
	 * @return The converted integer as a byte array.
	 */
	private static byte [] toLittleEndian (int n)
	{
		// The shifts pick bytes out by value, so the result is the same whatever the host's byte
		// order.
		byte [] buf = new byte [4];
		
		// This works for little endian and also for big endian platforms!
		buf[0] = (byte)n;
		buf[1] = (byte)(n >> 8);
		buf[2] = (byte)(n >> 16);
		buf[3] = (byte)(n >> 24);
		
		return buf;
	}
	
	/**
	 * Ensures the internal data buffer has room to keep data of the specified
	 * size, growing it in steps of 4096 bytes.
	 * @param neededSize The number of bytes that must be immediately available
	 * in the internal buffer.
	 */
	private void ensureDataCapacity (int neededSize)
	{
		int newSize = this.bufferLength + neededSize;
		
		if (newSize > this.bufferCapacity)
		{
			// Rounds up to the next multiple of 4096, for example 5000 becomes 8192 and 4096 stays
			// 4096.
			this.bufferCapacity = (newSize + 4095) & ~4095;
			byte [] newBuffer = new byte [this.bufferCapacity];
			
			if (this.bufferLength > 0)
				System.arraycopy
					(this.buffer, 0, newBuffer, 0, this.bufferLength);
			
			this.buffer = newBuffer;
		}
	}
	
	/**
	 * Encodes a FOURCC string in FOURCC format (i.e. as a 4-byte word) into
	 * the internal data buffer. A zero-filled byte is not appended.
	 * @param fourcc The string to write. It should be exactly four bytes long.
	 */
	private void writeFourCC (String fourcc)
	{
		// Uses the platform charset; only the first four bytes are copied, so a shorter string
		// throws ArrayIndexOutOfBoundsException.
		byte [] buf = fourcc.getBytes ();
		
		this.ensureDataCapacity (4);
		System.arraycopy (buf, 0, this.buffer, this.bufferLength, 4);
		this.bufferLength += 4;
	}
	
	/**
	 * Writes an integer (as converted by calling the self-contained
	 * toLittleEndian method) to the internal buffer.
	 * @param n The integer to write onto the buffer.
	 */
	private void writeInt (int n)
	{
		this.ensureDataCapacity (4);
		System.arraycopy
			(toLittleEndian (n), 0, this.buffer, this.bufferLength, 4);
		
		this.bufferLength += 4;
	}
	
	/**
	 * Writes a short (i.e. a 16-bit integer) to the internal buffer.
	 * @param n The number to write onto the buffer. Only the lower 16-bits are
	 * used.
	 */
	private void writeShort (int n)
	{
		this.ensureDataCapacity (2);
		System.arraycopy
			(toLittleEndian (n), 0, this.buffer, this.bufferLength, 2);
		
		this.bufferLength += 2;
	}
	
	/**
	 * Ensures the internal index buffer is large enough for the specified
	 * additional data size, growing it in steps of 4096 bytes.
	 * @param neededSize The additional number of bytes that should be
	 * immediately available in the index buffer.
	 */
	private void ensureIndexCapacity (int neededSize)
	{
		int newSize = this.indexLength + neededSize;
		
		if (newSize > this.indexCapacity)
		{
			this.indexCapacity = (newSize + 4095) & ~4095;
			byte [] newBuffer = new byte [this.indexCapacity];
			
			if (this.indexLength > 0)
				System.arraycopy
					(this.indexBuffer, 0, newBuffer, 0, this.indexLength);
			
			this.indexBuffer = newBuffer;
		}
	}
	
	/**
	 * Writes a video frame of the AVI file.
	 * @param buffer The buffer holding the frame data.
	 * @param size The size of the data contained in the buffer.
	 * @return True iff the frame could be successfuly added to the file, false
	 * on IO error.
	 */
	private boolean writeFrameChunk (byte [] buffer, int size)
	{
		int padding = 0;
		
		try
		{
			// Chunk identifier - FOURCC
			this.file.write ("00dc".getBytes ());
			
			// Size of the frame data
			this.file.write (toLittleEndian (size));
			
			// Frame data
			this.file.write (buffer, 0, size);
			
			// Frame padding
			if ((size & 1) != 0)
			{
				this.file.write (0);
				padding = 1;
			}
		}
		catch (IOException ioex)
		{
			return false;
		}
		
		// Update size
		this.dataSize += size + padding + 8;
		
		return true;
	}
	
	/**
	 * Writes an AVI header to the internal buffer. It is written to the file
	 * later, from the buffer.
	 */
	private void writeHeader ()
	{
		// Make sure we won't use data on the buffer
		this.bufferLength = 0;
		
		// RIFF header
		this.writeFourCC ("RIFF");
		// On the first call dataSize is still 0, so this placeholder is -8 until finish() rewrites
		// it.
		this.writeInt (this.dataSize - 8); // - RIFF headers
		this.writeFourCC ("AVI ");
		
		// HDRL list header
		int hdrlPos = this.bufferLength;
		this.writeFourCC ("LIST");
		this.writeInt (0); // filled in later
		this.writeFourCC ("hdrl");
		
		// AVIH chunk
		this.writeFourCC ("avih");
		this.writeInt (56); // Chunk size
		this.writeInt ((int)(1000000.0 / this.frameRate)); // us per frame
		this.writeInt ((int)(this.maxFrameBytes * this.frameRate)); // est. bps
		this.writeInt (0); // padding granularity
		this.writeInt
			(this.indexEnabled ? 0x10 : 0); // flags (0x10 - use index)
		this.writeInt (this.frameCount); // total number of frames
		this.writeInt (0); // initial frames
		this.writeInt (1); // number of streams
		// Frame size plus the 8-byte chunk header, rounded up to even: 1001 gives 1010.
		this.writeInt ((this.maxFrameBytes + 9) & ~1); // suggested buffer size for reading the file
		this.writeInt (this.width); // width
		this.writeInt (this.height); // height
		this.writeInt (0); // reserved
		this.writeInt (0); // reserved
		this.writeInt (0); // reserved
		this.writeInt (0); // reserved
		
		// STRL list header
		int strlPos = this.bufferLength;
		this.writeFourCC ("LIST");
		this.writeInt (0); // filled in later
		this.writeFourCC ("strl");
		
		// STRH (main and only stream header)
		this.writeFourCC ("strh");
		this.writeInt (56); // chunk size
		this.writeFourCC ("vids"); // fourcc type
		this.writeFourCC ("MJPG"); // handler
		this.writeInt (0); // stream flags
		this.writeInt (0); // priority/language
		this.writeInt (0); // number of initial frames
		this.writeInt (this.timeScale); // time scale
		this.writeInt ((int)(this.timeScale * this.frameRate)); // rate
		this.writeInt (0); // start time
		this.writeInt (this.frameCount); // frame count
		this.writeInt ((this.maxFrameBytes + 9) & ~1);
		this.writeInt (-1); // quality (-1 default)
		this.writeInt (0); // sample size
		this.writeShort (0); // frame left
		this.writeShort (0); // frame top
		this.writeShort (this.width); // frame right
		this.writeShort (this.height); // frame bottom
		
		// STRF (stream format header)
		this.writeFourCC ("strf");
		this.writeInt (56); // chunk size
		this.writeInt (40); // BITMAPINFOHEADER size
		this.writeInt (this.width); // frame width
		this.writeInt (this.height); // frame height
		this.writeShort (0x1); // color planes
		this.writeShort (0x18); // color bit count
		this.writeFourCC ("MJPG"); // compression
		this.writeInt (this.width * this.height * 3); // size of image
		this.writeInt (this.quality); // X pixels per meter (quality)
		this.writeInt (this.quality); // Y pixels per meter (quality)
		this.writeInt (0); // color entries
		this.writeInt (0); // important colors
		this.writeInt (0); // padding
		this.writeInt (0); // padding
		this.writeInt (0); // padding
		this.writeInt (0); // padding
		
		// Update sizes
		System.arraycopy
			(toLittleEndian (this.bufferLength - strlPos - 8),
			 0, this.buffer, strlPos + 4, 4);
		
		System.arraycopy
			(toLittleEndian (this.bufferLength - hdrlPos - 8),
			 0, this.buffer, hdrlPos + 4, 4);
		
		// Save position to write LIST MOVI chunk
		this.moviOffset = this.bufferLength;
		
		// Write LIST MOVI chunk
		this.writeFourCC ("LIST");
		// In the constructor moviEnd is 0 and this is negative; it only becomes valid when
		// finish() sets moviEnd.
		this.writeInt (this.moviEnd - this.moviOffset - 8);
		this.writeFourCC ("movi");
	}
	
	/**
	 * Adds a frame (as a byte array containing the JPEG data of the image) to
	 * the AVI file.
	 * @param buff The buffer from which the JPEG data is taken from.
	 * @param size The size of the JPEG data contained in the buffer.
	 * @return True on success, false on IO error.
	 */
	public final boolean addFrame (byte [] buff, int size)
	{
		if (this.file == null)
			return false;
		
		if (size > 0)
		{
			// Chunk size with its 8-byte header, data padded to even length
			int alignedSize = (size + 9) & ~1;
		
			// Check size
			long totalSize = (long) this.dataSize + alignedSize;
			
			if (this.indexEnabled)
				totalSize += (long) (this.indexLength + 16);
			
			if (totalSize > Integer.MAX_VALUE)
				return false;
			
			// Remember where this chunk is
			int frameOffset = this.dataSize;
			
			// Write frame chunk
			if (!this.writeFrameChunk (buff, size))
				return false;
			
			if (this.indexEnabled)
			{
				// Add index entry
				this.ensureIndexCapacity (16);

				System.arraycopy
					("00dc".getBytes (), 0, this.indexBuffer,
					 this.indexLength, 4);

				this.indexLength += 4;
				
				System.arraycopy
					(toLittleEndian (0x10), 0, this.indexBuffer,
					 this.indexLength, 4);

				this.indexLength += 4;
				
				System.arraycopy
					(toLittleEndian (frameOffset), 0, this.indexBuffer,
					 this.indexLength, 4);

				this.indexLength += 4;
				
				System.arraycopy
					(toLittleEndian (size), 0, this.indexBuffer,
					 this.indexLength, 4);

				this.indexLength += 4;
			}
			
			// Update stats
			this.frameCount++;
			
			if (size > this.maxFrameBytes)
				this.maxFrameBytes = size;
		}
		
		return true;
	}
	
	/**
	 * Closes the file.
	 * @return True on success, false on IO error.
	 */
	private boolean closeFile ()
	{
		try
		{
			this.file.close ();
		}
		catch (IOException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Seeks the file to the specified offset.
	 * @param offset The offset to seek to.
	 * @return True on success, false on IO error.
	 * @see java.io.RandomAccessFile#seek ()
	 */
	private boolean seekTo (int offset)
	{
		try
		{
			this.file.seek (offset);
		}
		catch (IOException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes data from a byte buffer to the file.
	 * @param data The buffer with the data that should be written onto the file.
	 * @param size The number of bytes to be written. Should not be larger than
	 * data.length.
	 * @return True on success, false on IO error.
	 */
	private boolean writeBytes (byte [] data, int size)
	{
		try
		{
			this.file.write (data, 0, size);
		}
		catch (IOException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets the internal media header and writes it onto the file.
	 * @return True on success, false on IO error. Returns the same
	 * value as writeBytes (this.buffer, this.bufferLength);
	 * @see #writeBytes ()
	 */
	private boolean flushAll ()
	{
		// Write header
		this.writeHeader ();
		
		// Write the header
		return this.writeBytes (this.buffer, this.bufferLength);
	}
	
	/**
	 * Closes the file and releases all acquired resources.
	 * @return True on success, false on IO error.
	 */
	public final boolean finish ()
	{
		boolean success = false;
		
		if (this.file != null)
		{
			// Remember where the movi data ends
			this.moviEnd = this.dataSize;
			
			if (this.indexEnabled)
			{
				// Fill in the idx1 chunk size
				System.arraycopy
					(toLittleEndian (this.indexLength - 8), 0,
					 this.indexBuffer, 4, 4);
				
				// Write index
				if (this.writeBytes (this.indexBuffer, this.indexLength))
					this.dataSize += this.indexLength;
				else
					// Just forget about the index
					this.indexEnabled = false;
			}
			
			// Write the header
			success =
				this.seekTo (0) && 
				this.flushAll () &&
				this.seekTo (this.dataSize);
			
			// Close the file
			this.closeFile ();
			
			this.file = null;
		}
		
		return success;
	}
	
	/**
	 * Tells wether the object is in open state or not.
	 * @return True iff the object is in open state.
	 */
	public final boolean isOpen ()
	{
		return this.file != null;
	}
	
	/**
	 * Opens a file. If no errors occur, returns a RandomAccessFile instance
	 * for the specified pathname and filename.
	 * @param pathname The pathname to where the file will be saved.
	 * @param filename The name of the file.
	 * @return The file, opened as RandomAccessFile, or null on error or if the
	 * SecurityManager refused to delete and/or create the file.
	 */
	private static RandomAccessFile openFile
	(String pathname, String filename)
	{
		RandomAccessFile ret = null;
		
		try
		{
			// Open the file but make sure it doesn't exist
			File f = new File (pathname, filename);
			// Removes any old file so that leftover bytes past the new end cannot remain.
			f.delete ();
			
			ret = new RandomAccessFile (f, "rw");
		}
		catch (SecurityException secex)
		{
			// The security manager refused access to the file
		}
		catch (IOException ioex)
		{
			// Couldn't open the file
		}
		
		return ret;
	}
	
	/**
	 * Creates an AVI writer for the specified filename and frame rate.
	 * @see #openFile ()
	 * @param pathname The pathname to where the file will be saved.
	 * @param filename The name of the file.
	 * @param width The width of each frame.
	 * @param height The height of each frame.
	 * @param frameRate The frame rate in which they were received from the
	 * server over the network.
	 */
	public AviWriter (String pathname,	String filename, int width,
					 	 int height, double frameRate)
	{
		// Set video dimension
		this.width = width;
		this.height = height;
		
		// Set frame parameters
		this.frameRate = frameRate;
		
		// Internal size
		this.bufferCapacity = 0;
		this.buffer = null;
		this.bufferLength = 0;
		
		// Index
		this.indexCapacity = 0;
		this.indexBuffer = null;
		this.indexLength = 0;
		
		// Initialize internal data
		this.dataSize = 0;
		this.moviOffset = 0;
		this.moviEnd = 0;
		
		// Using the index (when on)
		this.indexEnabled = true;
		
		// Frame stats
		this.frameCount = 0;
		this.maxFrameBytes = 0;
		
		// Others
		this.quality = 80;
		this.timeScale = 1000000;
		
		if ((this.file = openFile (pathname, filename)) != null)
		{
			// Write file header
			this.writeHeader ();
			
			// Remember the size of the buffer
			this.dataSize = this.bufferLength;
			
			// Flush initial header...
			if (!this.flushAll ())
			{
				this.closeFile ();
				this.file = null;
			}
			
			// Runs even if the header flush failed; the file is null then, so the index is never
			// used.
			if (this.indexEnabled)
			{
				// Initialize index data
				this.indexLength = 0;
				this.ensureIndexCapacity (8);
				
				System.arraycopy
					("idx1".getBytes (), 0, this.indexBuffer,
					 this.indexLength, 4);
				
				this.indexLength += 4;
				
				System.arraycopy
					(toLittleEndian (0), 0, this.indexBuffer,
					 this.indexLength, 4);
				
				this.indexLength += 4;
			}
		}
	}
	
	/**
	 * Shows a save dialog for the specified controller.
	 * @param owner The controller requesting the file to be saved.
	 */
	public static void showSaveDialog (CameraController owner)
	{
		FileDialog fd = new FileDialog (UiFactory.frameOf (owner), "Salvar AVI", FileDialog.SAVE);
		
		if (owner.outputDirectory != null)
			fd.setDirectory (owner.outputDirectory);
		
		fd.setFile ("*.avi");
		fd.show ();
		
		if (fd.getFile () != null)
		{
			owner.outputDirectory = fd.getDirectory ();
			owner.outputName = fd.getFile ();
			// 13 is the command this controller handles to start recording to
			// outputDirectory/outputName.
			owner.postCommand (13);
		}
	}
}
