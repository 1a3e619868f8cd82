/*
 * Loads the player and device images from classpath resources under images/ when constructed, and
 * keeps them in fields for other classes to read. Most images are requested by URL through
 * Toolkit.getImage. The nine status images are first read whole into byte arrays, which are kept
 * as well, and each Image is decoded from those bytes, with the URL route used only when reading
 * gave no data. Button rows share one filename pattern: a base name followed by u, d, ou or od,
 * stored in columns 0 to 3 in that order.
 */
package com.ElnoNo.NetCAM;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;

public final class ImageSet
{
	protected Image skipTimeBackwardUp;
	protected Image skipTimeBackwardDown;
	protected Image skipTimeBackwardHoverUp;
	protected Image skipTimeBackwardHoverDown;
	protected Image skipFrameBackwardUp;
	protected Image skipFrameBackwardDown;
	protected Image skipFrameBackwardHoverUp;
	protected Image skipFrameBackwardHoverDown;
	protected Image playBackwardUp;
	protected Image playBackwardDown;
	protected Image playBackwardHoverUp;
	protected Image playBackwardHoverDown;
	protected Image stopButtonUp;
	protected Image stopButtonDown;
	protected Image stopButtonHoverUp;
	protected Image stopButtonHoverDown;
	protected Image playForwardUp;
	protected Image playForwardDown;
	protected Image playForwardHoverUp;
	protected Image playForwardHoverDown;
	protected Image skipFrameForwardUp;
	protected Image skipFrameForwardDown;
	protected Image skipFrameForwardHoverUp;
	protected Image skipFrameForwardHoverDown;
	protected Image skipTimeForwardUp;
	protected Image skipTimeForwardDown;
	protected Image skipTimeForwardHoverUp;
	protected Image skipTimeForwardHoverDown;
	protected Image realtimeUp;
	protected Image realtimeDown;
	protected Image realtimeHoverUp;
	protected Image realtimeHoverDown;
	protected Image offButton;
	/**
	 * 32 rows, one per entry 1 to 32 of UiFactory.buttonNames, each with four images in the u, d,
	 * ou, od column order.
	 */
	protected Image [][] camButtons;
	/**
	 * Five rows indexed by device type; row 0 is never filled, so types 1 to 4 index it directly.
	 */
	protected Image [][] deviceButtons;
	protected Image unknownImage;
	protected Image unknownStatusImage;
	protected Image beginImage;
	protected Image endImage;
	protected Image noSignalImage;
	protected Image beginSaveImage;
	protected Image endSaveImage;
	protected Image disabledImage;
	protected Image stoppedImage;
	protected Image disconnectedImage;
	/**
	 * Raw bytes of the status images, null when the resource is missing, empty or failed to read.
	 */
	protected byte [] unknownStatusBytes;
	protected byte [] beginBytes;
	protected byte [] endBytes;
	protected byte [] noSignalBytes;
	protected byte [] beginSaveBytes;
	protected byte [] endSaveBytes;
	protected byte [] disabledBytes;
	protected byte [] stoppedBytes;
	protected byte [] disconnectedBytes;
	
	/**
	 * A missing resource or any exception from the toolkit yields null rather than an error; the
	 * caller gets no other sign of the failure.
	 */
	private Image loadImage (String filename)
	{
		Toolkit kit = Toolkit.getDefaultToolkit ();
		Image img = null;
		
		try
		{
			img = kit.getImage (getClass ().getResource (filename));
		}
		catch (Exception e)
		{
		}
		
		return img;
	}
	
	/**
	 * Copies the resource one byte at a time into a buffer that starts at 16384 bytes and doubles
	 * when full, then trims it to the exact length. Example: a 20000-byte file grows the buffer to
	 * 32768 at byte 16385 and returns a 20000-byte array.
	 */
	private byte [] loadBytes (String filename)
	{
		// This is null when the resource is missing, which counts as no data.
		InputStream is = getClass ().getResourceAsStream (filename);
		byte [] aux = new byte[16384];
		int cont = 0;
		int c;
		
		if (is == null)
			return null;
		
		// The stream is closed once read, or when a read fails.
		try (is)
		{
			while ((c = is.read ()) != -1)
			{
				// Checked before each store, so the buffer grows only when the next byte would not
				// fit.
				if (cont >= aux.length)
				{
					byte [] tmp_aux = new byte[2 * aux.length];
					
					System.arraycopy (aux, 0, tmp_aux, 0, cont);
					aux = tmp_aux;
				}
				
				aux[cont++] = (byte)c;
			}
		}
		catch (IOException e)
		{
			// A failed read discards what was read so far, so partial data is never returned.
			cont = 0;
		}
		
		byte [] buf = null;
		
		// Empty or failed reads give null, which loadImageOrBytes treats as no data.
		if (cont > 0)
		{
			buf = new byte[cont];
			System.arraycopy (aux, 0, buf, 0, cont);
		}
		
		return buf;
	}
	
	private static Image createImage (byte [] data)
	{
		Toolkit kit = Toolkit.getDefaultToolkit ();
		Image img = null;
		
		try
		{
			// Decodes the encoded image bytes held in memory; any exception gives null.
			img = kit.createImage (data);
		}
		catch (Exception e)
		{
		}
		
		return img;
	}
	
	private Image loadImageOrBytes (String filename, byte [] data)
	{
		// Bytes win when present; the URL fallback covers resources whose bytes came back null.
		return data != null ? createImage (data) : loadImage (filename);
	}
	
	private void loadCameraButtons (String prefix)
	{
		this.camButtons = new Image [32][4];
		
		for (int i = 0; i < 32; i++)
		{
			// Index i + 1 skips entry 0 of buttonNames; concatenating with a string turns the
			// entry into text whatever its type.
			String s = "" + UiFactory.buttonNames[i + 1];
			
			this.camButtons[i][0] = this.loadImage (prefix + s + "u.jpg");
			this.camButtons[i][1] = this.loadImage (prefix + s + "d.jpg");
			this.camButtons[i][2] = this.loadImage (prefix + s + "ou.jpg");
			this.camButtons[i][3] = this.loadImage (prefix + s + "od.jpg");
		}
	}
	
	/**
	 * Loads the control images first, then the camera and device rows, then the status images;
	 * each load is independent, so a failure affects only its own field.
	 */
	public ImageSet ()
	{
		String prefix = "images/";
		
		this.skipTimeBackwardUp = this.loadImage (prefix + "tbu.jpg");
		this.skipTimeBackwardDown = this.loadImage (prefix + "tbd.jpg");
		this.skipTimeBackwardHoverUp = this.loadImage (prefix + "tbou.jpg");
		this.skipTimeBackwardHoverDown = this.loadImage (prefix + "tbod.jpg");
		this.skipFrameBackwardUp = this.loadImage (prefix + "fbu.jpg");
		this.skipFrameBackwardDown = this.loadImage (prefix + "fbd.jpg");
		this.skipFrameBackwardHoverUp = this.loadImage (prefix + "fbou.jpg");
		this.skipFrameBackwardHoverDown = this.loadImage (prefix + "fbod.jpg");
		this.playBackwardUp = this.loadImage (prefix + "pbu.jpg");
		this.playBackwardDown = this.loadImage (prefix + "pbd.jpg");
		this.playBackwardHoverUp = this.loadImage (prefix + "pbou.jpg");
		this.playBackwardHoverDown = this.loadImage (prefix + "pbod.jpg");
		this.stopButtonUp = this.loadImage (prefix + "su.jpg");
		this.stopButtonDown = this.loadImage (prefix + "sd.jpg");
		this.stopButtonHoverUp = this.loadImage (prefix + "sou.jpg");
		this.stopButtonHoverDown = this.loadImage (prefix + "sod.jpg");
		this.playForwardUp = this.loadImage (prefix + "pfu.jpg");
		this.playForwardDown = this.loadImage (prefix + "pfd.jpg");
		this.playForwardHoverUp = this.loadImage (prefix + "pfou.jpg");
		this.playForwardHoverDown = this.loadImage (prefix + "pfod.jpg");
		this.skipFrameForwardUp = this.loadImage (prefix + "ffu.jpg");
		this.skipFrameForwardDown = this.loadImage (prefix + "ffd.jpg");
		this.skipFrameForwardHoverUp = this.loadImage (prefix + "ffou.jpg");
		this.skipFrameForwardHoverDown = this.loadImage (prefix + "ffod.jpg");
		this.skipTimeForwardUp = this.loadImage (prefix + "tfu.jpg");
		this.skipTimeForwardDown = this.loadImage (prefix + "tfd.jpg");
		this.skipTimeForwardHoverUp = this.loadImage (prefix + "tfou.jpg");
		this.skipTimeForwardHoverDown = this.loadImage (prefix + "tfod.jpg");
		this.realtimeUp = this.loadImage (prefix + "ru.jpg");
		this.realtimeDown = this.loadImage (prefix + "rd.jpg");
		this.realtimeHoverUp = this.loadImage (prefix + "rou.jpg");
		this.realtimeHoverDown = this.loadImage (prefix + "rod.jpg");
		this.offButton = this.loadImage (prefix + "off.jpg");
		this.loadCameraButtons (prefix);
		
		// Rows 1 to 4 follow the device type codes that DeviceControlPanel uses to index this
		// array: light, smoke, door, sound.
		this.deviceButtons = new Image [5][4];
		this.deviceButtons[1][0] = this.loadImage (prefix + "liteu.jpg");
		this.deviceButtons[1][1] = this.loadImage (prefix + "lited.jpg");
		this.deviceButtons[1][2] = this.loadImage (prefix + "liteou.jpg");
		this.deviceButtons[1][3] = this.loadImage (prefix + "liteod.jpg");
		this.deviceButtons[2][0] = this.loadImage (prefix + "smku.jpg");
		this.deviceButtons[2][1] = this.loadImage (prefix + "smkd.jpg");
		this.deviceButtons[2][2] = this.loadImage (prefix + "smkou.jpg");
		this.deviceButtons[2][3] = this.loadImage (prefix + "smkod.jpg");
		this.deviceButtons[3][0] = this.loadImage (prefix + "dooru.jpg");
		this.deviceButtons[3][1] = this.loadImage (prefix + "doord.jpg");
		this.deviceButtons[3][2] = this.loadImage (prefix + "doorou.jpg");
		this.deviceButtons[3][3] = this.loadImage (prefix + "doorod.jpg");
		this.deviceButtons[4][0] = this.loadImage (prefix + "sndu.jpg");
		this.deviceButtons[4][1] = this.loadImage (prefix + "sndd.jpg");
		this.deviceButtons[4][2] = this.loadImage (prefix + "sndou.jpg");
		this.deviceButtons[4][3] = this.loadImage (prefix + "sndod.jpg");
		this.unknownImage = this.loadImage (prefix + "unknown.jpg");
		
		// The assignment inside the argument stores the bytes in their field and passes the same
		// array on, so the field and the Image come from one read; the same name is given for the
		// URL fallback.
		this.unknownStatusImage = this.loadImageOrBytes (
			prefix + "unk.jpg", this.unknownStatusBytes = this.loadBytes (prefix + "unk.jpg"));
		
		this.beginImage = this.loadImageOrBytes
			(prefix + "beg.jpg", this.beginBytes = this.loadBytes (prefix + "beg.jpg"));
		
		this.endImage = this.loadImageOrBytes
			(prefix + "end.jpg", this.endBytes = this.loadBytes (prefix + "end.jpg"));
		
		this.noSignalImage = this.loadImageOrBytes
			(prefix + "nos.jpg", this.noSignalBytes = this.loadBytes (prefix + "nos.jpg"));
		
		this.beginSaveImage = this.loadImageOrBytes
			(prefix + "bsa.jpg", this.beginSaveBytes = this.loadBytes (prefix + "bsa.jpg"));
		
		this.endSaveImage = this.loadImageOrBytes
			(prefix + "esa.jpg", this.endSaveBytes = this.loadBytes (prefix + "esa.jpg"));
		
		this.disabledImage = this.loadImageOrBytes
			(prefix + "disabled.jpg", this.disabledBytes = this.loadBytes (prefix + "disabled.jpg"));
		
		this.stoppedImage = this.loadImageOrBytes
			(prefix + "stopped.jpg", this.stoppedBytes = this.loadBytes (prefix + "stopped.jpg"));
		
		this.disconnectedImage = this.loadImageOrBytes
			(prefix + "disconnected.jpg", this.disconnectedBytes = this.loadBytes (prefix + "disconnected.jpg"));
	}
}
