/*
 * Builds one displayable camera frame from a byte range of a received buffer. The constructor
 * copies the range, detects its format from the leading signature, and reads per-frame metadata
 * (key, grid offsets, timestamp, frame index, mode) from one of two places: a fixed 32-byte binary
 * header, or a JPEG comment segment with HTTP header times as the fallback. The mode then decides
 * the picture. Status modes swap in stock images and their bytes, modes 4 and 5 run the wavelet or
 * EZBT decoder, and JPEG data goes through the AWT toolkit. For parsed frames, width and height
 * are filled in only once the image has loaded.
 */
package com.ElnoNo.NetCAM;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;

public final class CameraFrame extends Component
{
   /**
    * Set from UiFactory.waitForImage; width and height of a parsed frame are read only when it is
    * true.
    */
   protected boolean loaded = false;
   protected Image image = null;
   protected int format = 0;
   /**
    * Private copy of the frame bytes; status modes replace it with the shared stock bytes of the
    * image shown.
    */
   protected byte[] data = null;
   protected int dataLength = 0;
   protected int gridX = 0;
   protected int gridY = 0;
   protected long frameIndex = 0;
   protected long timestamp = 0;
   /**
    * -1 until a header sets it and -2 for the disconnected frame; otherwise it holds the header's
    * mode byte or digit. JPEG frames default to 4.
    */
   protected int mode = -1;
   /**
    * Twenty characters: the binary header expands ten bytes to two hex characters each, and the
    * JPEG comment supplies them as is.
    */
   protected byte[] key = new byte[20];
   protected int width = 0;
   protected int height = 0;

   /**
    * Set only in modes 4 and 5, and only the decoder matching the format.
    */
   protected com.ElnoNo.wavelet.DecodedFrame ezkDecoder = null;
   protected com.ElnoNo.image.DecodedImage ezbtDecoder = null;

   private boolean
   parseHeader (byte[] buf, int begin, int end, HttpHeaders headers)
   {
      boolean result = false;

      // The range is copied first, so data exists even when the format is not recognised and false
      // is returned.
      dataLength = end - begin;
      if ( dataLength > 0 )
      {
         data = new byte[dataLength];
         System.arraycopy (buf, begin, data, 0, dataLength);
         /* Frame format from its signature:
          *   1 = "TEzK" wavelet frame, 3 = "TzBT" EZBT frame,
          *   2 = JPEG (starts with FF D8, ends with FF D9), 0 = unknown
          */
         format = 0;
         if ( (dataLength >= 4)
              && (buf[begin] == 'T') && (buf[begin+1] == 'E')
              && (buf[begin+2] == 'z') && (buf[begin+3] == 'K') )
            format = 1;
         else if ( (dataLength >= 4)
                   && (buf[begin] == 'T') && (buf[begin+1] == 'z')
                   && (buf[begin+2] == 'B') && (buf[begin+3] == 'T') )
            format = 3;
         else if ( (dataLength >= 4)
                   && (buf[begin] == (byte)0xff) && (buf[begin+1] == (byte)0xd8)
                   && (buf[end-2] == (byte)0xff) && (buf[end-1] == (byte)0xd9) )
            format = 2;
         result = true;
         switch (format)
         {
            case 1:
            case 3:
               getWaveletHeader (buf, begin, end);
               break;
            case 2:
               getJpegHeader (buf, begin, end, headers);
               break;
            default:
               // With an unknown signature, the constructor skips all image work and the frame
               // stays unloaded.
               result = false;
               break;
         }
      }

      return (result);
   }

   public final boolean
   isPlaceholder ()
   {
      // True both before any header sets a mode and for the disconnected frame built from a null
      // buffer.
      if ( (mode == -1) || (mode == -2) )
         return (true);
      else
         return (false);
   }

   public
   CameraFrame ()
   {
   }

   public
   CameraFrame (byte[] buf, int begin, int end, HttpHeaders headers)
   {
      // A null buffer marks a lost connection: the shared disconnected image is shown and mode -2
      // flags it as a placeholder.
      if ( buf == null )
      {
         image = UiFactory.imageSet.disconnectedImage;
         data = UiFactory.imageSet.disconnectedBytes;
         dataLength = (data != null) ? data.length : 0;
         mode = -2;
         width = image.getWidth (null);
         height = image.getHeight (null);
         loaded = UiFactory.waitForImage (image, this);
      }
      else if ( parseHeader (buf, begin, end, headers) )
      {
         // Header formats are decoded according to mode, while a JPEG goes straight to the
         // toolkit.
         if ( (format == 1)
              || (format == 3) )
         {
            switch (mode)
            {
               case 0x00:
                  image = UiFactory.imageSet.unknownStatusImage;
                  data = UiFactory.imageSet.unknownStatusBytes;
                  dataLength = (data != null) ? data.length : 0;
                  // format becomes 2 because data now holds stock JPEG bytes rather than the
                  // received frame.
                  format = 2;
                  break;
               case 0x01:
                  image = UiFactory.imageSet.noSignalImage;
                  data = UiFactory.imageSet.noSignalBytes;
                  dataLength = (data != null) ? data.length : 0;
                  format = 2;
                  break;
               case 0x02:
                  // Frame index 0 picks the plain begin image and any other index the save
                  // variant; mode 7 does the same for the end images.
                  image = (frameIndex == 0) ? UiFactory.imageSet.beginImage
                                         : UiFactory.imageSet.beginSaveImage;
                  data = (frameIndex == 0) ? UiFactory.imageSet.beginBytes
                                        : UiFactory.imageSet.beginSaveBytes;
                  dataLength = (data != null) ? data.length : 0;
                  format = 2;
                  break;
               case 0x03:
                  image = UiFactory.imageSet.disabledImage;
                  data = UiFactory.imageSet.disabledBytes;
                  dataLength = (data != null) ? data.length : 0;
                  format = 2;
                  break;
               case 0x04:
               case 0x05:
               {
                  if ( format == 1 )
                  {
                     // The length passed excludes the 32 header bytes that getWaveletHeader
                     // requires, leaving only the payload count.
                     ezkDecoder =
                        new com.ElnoNo.wavelet.DecodedFrame (data,
                                                                   dataLength-32);
                     image = ezkDecoder.getImage ();
                  }
                  else if ( format == 3 )
                  {
                     ezbtDecoder =
                        new com.ElnoNo.image.DecodedImage (data,
                                                                dataLength-32);
                     image = ezbtDecoder.getImage ();
                  }
                  break;
               }
               case 0x06:
                  image = UiFactory.imageSet.stoppedImage;
                  data = UiFactory.imageSet.stoppedBytes;
                  dataLength = (data != null) ? data.length : 0;
                  format = 2;
                  break;
               case 0x07:
                  image = (frameIndex == 0) ? UiFactory.imageSet.endImage
                                         : UiFactory.imageSet.endSaveImage;
                  data = (frameIndex == 0) ? UiFactory.imageSet.endBytes
                                        : UiFactory.imageSet.endSaveBytes;
                  dataLength = (data != null) ? data.length : 0;
                  format = 2;
                  break;
            }
         }
         else
         {
            image = Toolkit.getDefaultToolkit().createImage (data);
         }
         loaded = UiFactory.waitForImage (image, this);
         // Size is read only after loading, since an AWT image that has not loaded yet reports -1
         // for width and height.
         if ( loaded )
         {
            width = image.getWidth (null);
            height = image.getHeight (null);
         }
      }
   }

   /**
    * Fills key, grid offsets, timestamp, frame index and mode from the fixed header. Frames
    * shorter than 32 bytes keep mode -1, so isPlaceholder reports true.
    */
   private void
   getWaveletHeader (byte[] buf, int begin, int end)
   {
      /* Header layout:
       *   bytes  0- 3 -  format signature
       *   bytes  4-13 -  key (stored as 20 hex digits)
       *   byte  14     -  grid x offset
       *   byte  15     -  grid y offset
       *   bytes 16-22 -  timestamp (microseconds)
       *   bytes 23-27 -  frame index
       *   byte  28     -  mode
       */

      if ( (end - begin) < 32 )
         return;

      int h, i;

      int ptr = begin + 4;
      // Each key byte becomes two characters, high nibble first: byte 0xA7 looks up hexDigits[10],
      // then hexDigits[7].
      for (i=0; i < 10; i++, ptr++)
      {
         h = buf[ptr];
         key[i<<1] = (byte)UiFactory.hexDigits[(h>>4) & 15];
         key[(i<<1)+1] = (byte)UiFactory.hexDigits[h & 15];
      }

      // Grid offsets are signed bytes, so values from 0x80 up read as negative.
      gridX = buf[ptr++];
      gridY = buf[ptr++];

      timestamp = 0;
      // Big-endian, so bytes 00 00 00 00 00 01 02 give 258. The mask keeps each byte from
      // sign-extending into the high bits.
      for (i=0; i < 7; i++)
         timestamp = (timestamp << 8) | (buf[ptr++] & 0xff);

      frameIndex = 0;
      for (i=0; i < 5; i++)
         frameIndex = (frameIndex << 8) | (buf[ptr++] & 0xff);

      // Read signed, like the grid offsets.
      mode = buf[ptr];
   }

   /**
    * Reads frame metadata from a JPEG comment segment that starts with a fixed ten-character
    * signature; without one, the timestamp comes from the HTTP headers. Mode is preset to 4 so a
    * JPEG without the signature counts as a live image.
    */
   private void
   getJpegHeader (byte[] buf, int begin, int end, HttpHeaders headers)
   {
      if ( end <= begin )
         return;
      this.mode = 4;
      // Look for a JPEG comment segment (marker 0xFE) carrying the signature below
      int index = UiFactory.findMarker (buf, begin, end, -2);
      boolean foundSignature = false;
      // The four bytes checked cover the marker pair and the two-byte segment length that follows
      // it.
      if ( (index >= 0) && ((index + 4) <= end) )
      {
         index += 2;
         // The segment length is big-endian and counts its own two bytes, hence the -2.
         int segmentLength = ((buf[index] & 255) << 8)
                             + (buf[index+1] & 255) - 2;
         index += 2;
         // Eighty bytes past the length field hold every field read below, and the last key byte
         // ends exactly at offset 80.
         if ( (segmentLength >= 14)
              && ((index + 80) <= end)
              && (buf[index+0] == 'T')
              && (buf[index+1] == 'o')
              && (buf[index+2] == 'p')
              && (buf[index+3] == 'o')
              && (buf[index+4] == 'L')
              && (buf[index+5] == 'o')
              && (buf[index+6] == 'g')
              && (buf[index+7] == 'i')
              && (buf[index+8] == 'c')
              && (buf[index+9] == 'a') )
         {
            index += 10;

            index += 2;
            index += 3;
            // Payload offsets: gridX at 15, gridY at 19, frame index at 23, timestamp at 35 and
            // 46, mode at 57, key at 60.
            this.gridX =
            (UiFactory.hexTable[buf[index+0] & 255] << 8)
            + UiFactory.hexTable[buf[index+1] & 255];

            index += 4;

            this.gridY =
               (UiFactory.hexTable[buf[index+0] & 255] << 8)
               + UiFactory.hexTable[buf[index+1] & 255];

            index += 4;

            this.frameIndex = 0;
            // Ten hex digits of four bits each give a frame index of up to 40 bits.
            for (int i=0; i < 10; i++)
               this.frameIndex =
               (this.frameIndex << 4) | UiFactory.hexTable[buf[index++] & 255];

            index += 2;

            this.timestamp = 0;
            // Ten digits, then six more after one skipped byte, form one 16-digit decimal number:
            // 1234567890 and 123456 give 1234567890123456.
            for (int i=0; i < 10; i++)
               this.timestamp =
               (this.timestamp * 10) + UiFactory.decimalTable[buf[index++] & 255];

            index += 1;

            for (int i=0; i < 6; i++)
               this.timestamp =
               (this.timestamp * 10) + UiFactory.decimalTable[buf[index++] & 255];

            index += 2;
            index += 3;

            this.mode = UiFactory.decimalTable[buf[index] & 255];

            index += 3;

            // Key bytes are copied raw, without the hex expansion the binary header uses.
            for (int i=0; i < 20; i++)
               this.key[i] = buf[index++];

            foundSignature = true;
         }
      }
      // Without a signature, the date header supplies the timestamp unless flags 1 or 2 select
      // server time or the ISO date instead.
      if ( !foundSignature && (headers != null) )
      {
         this.timestamp = headers.getDateMicros();
         switch (headers.flags)
         {
            case 1:
               this.timestamp = headers.getServerTimeMicros ();
               break;

            case 2:
               this.timestamp = headers.getIsoDateMicros ();
               break;

            default:
               break;
         }
      }
   }
}
