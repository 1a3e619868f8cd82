package com.ElnoNo.NetCAM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Http headers container.
 */
public final class HttpHeaders
{
	protected int flags = 0;

	private Hashtable headers = new Hashtable();
	private Hashtable trailers = new Hashtable();

	private int statusCode = -1;
	private int versionMajor = -1;
	private int versionMinor = -1;

	/** Number of lines added to the list. */
	protected int lineCount = 0;

	/** Lines as read. */
	protected Vector lines = new Vector(16, 16);

	/** Used for header continuation lines. */
	private String lastHeaderName = null;

	/**
	 * Date/time string formats.
	 */
	private static final String DATE_FORMATS[] =
		{
			"EEE MMM d HH:mm:ss yyyy",		// asctime()
			"EEEE, dd-MMM-yy HH:mm:ss zzz",	// rfc 850
			"EEE, dd MMM yyyy HH:mm:ss zzz"	// rfc 822
		};

	// ******************** HttpHeaders ********************

	public final void reset()
	{
		headers.clear();
		trailers.clear();
		statusCode = -1;
		versionMajor = -1;
		versionMinor = -1;
		lineCount = 0;
		lines.removeAllElements();
		lastHeaderName = null;
	}

	// ******************** Value Access ********************

	public final int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Returns the value of a header.
	 * @param header Name of header whose value will be returned. Can be a
	 * mixture of upper and lower case. For example, "date" and "Date" will
	 * reference the same header in a Hashtable.
	 */
	public final String getHeader(String header)
	{
		if (header == null)
			return null;
		String value = null, key = header.toLowerCase();
		// Trailers override headers of the same name. Names are stored in lower case, so lookup
		// does not depend on case.
		if ((value = (String)trailers.get(key)) != null)
			return value;
		return (String)headers.get(key);
	}

	/**
	 * Converts date/time string to Date object.
	 * @param str String to convert.
	 * @return Date or null if string cannot be parsed.
	 */
	private static Date parseDate(String str)
	{
		if (str == null)
			return null;
		String formats[] = DATE_FORMATS;

		// A value in single quotes has its quotes removed before parsing.
		if (str.length() > 1 && str.startsWith("'") && str.endsWith("'"))
			str = str.substring(1, str.length() - 1);
		// HTTP dates use English day and month names, whatever the default locale.
		SimpleDateFormat sd = new SimpleDateFormat("", Locale.US);
		// Each pattern is tried in turn, and the first one that parses wins; null means none
		// matched.
		for (int i = 0; i < formats.length; i++)
		{
			sd.applyPattern(formats[i]);
			try
			{
				return sd.parse(str);
			}
			catch (ParseException pex)
			{
			}
		}
		return null;
	}

	/**
	 * Returns the Date header as a time stamp.
	 * @return Date file was generated, in micros since 1970, or 0 if no Date
	 * header is found or the header cannot be parsed.
	 */
	public final long getDateMicros()
	{
		Date d = parseDate(getHeader("date"));
		// Date gives milliseconds, and times 1000 gives microseconds.
		return d == null ? 0 : d.getTime() * 1000;
	}

	/**
	 * Returns the type of the returned file. Parameters of the header are
	 * stored as "content-type:name" entries in the table the value came from.
	 * @return File type, or "" if the Content-type header is not found.
	 */
	public final String getContentType()
	{
		String value, header = "content-type";
		Hashtable table;
		// table records which map holds the value, so the parameters go back into that same map.
		if ((value = (String)(table = trailers).get(header)) == null)
			value = (String)(table = headers).get(header);
		if (value != null)
		{
			int pos = value.indexOf(';');
			if (pos >= 0)
			{
				String stuff = value.substring(pos + 1).trim();
				value = value.substring(0, pos).trim();
				while (stuff.length() > 0)
				{
					pos = stuff.indexOf(';');
					if (pos < 0)
						pos = stuff.length();
					String item = stuff.substring(0, pos);
					String val = "";
					int pos2 = item.indexOf('=');
					if (pos2 >= 0)
					{
						val = item.substring(pos2 + 1).trim();
						item = item.substring(0, pos2).trim();
					}
					// For example "text/html; charset=x" stores "content-type:charset" as "x" and
					// returns "text/html". A parameter without '=' is stored with "".
					table.put(header + ":" + item.toLowerCase(), val);
					stuff = pos < stuff.length() ?
						stuff.substring(pos + 1).trim() : "";
				}
			}
		}
		return value != null ?
			value : "";
	}
	
	// ******************** Parsing ********************

	/**
	 * Checks whether given position in array is a line end.
	 */
	public static boolean isLineEnd(int pos, byte buffer[])
	{
		// Reads pos+1 after a bare CR, so the buffer must hold at least one byte after it.
		return
			buffer[pos] == '\n' ||
				buffer[pos] == '\r' && buffer[pos + 1] == '\n';
	}

	/**
	 * Adds a header line to the list.
	 * @param buffer Buffer where line as read is stored.
	 * @param lineStart Start index of line to add.
	 * @param lineEnd Index of first char after end of line.
	 */
	private void addLine(byte buffer[], int lineStart, int lineEnd)
	{
		// Strips LF or CRLF; assumes lineEnd is greater than lineStart.
		if (buffer[lineEnd - 1] == '\n')
		{
			if (buffer[--lineEnd - 1] == '\r')
				--lineEnd;
		}
		String text;
		int len = lineEnd - lineStart;
		text = len <= 0 ? "" : new String(buffer, lineStart, len);
		lines.addElement(text);
		lineCount++;
	}

	/**
	 * Tries to parse a status line.
	 * @param buffer Buffer containing data read, as an array of single byte
	 * chars.
	 * @param startPos Index of start of line in buffer.
	 * @param endPos Index of char after end of line in buffer.
	 * @return true if buffer starts with a valid status line ("HTTP/x.y nnn
	 * text"). The member variables and the lines are cleared first.
	 */
	public final boolean parseStatusLine(byte buffer[], int startPos,
		int endPos)
	{
		reset();
		if (isLineEnd(startPos, buffer))
		return false;
		// Status line is like HTTP/x.y nnn text...
		// Check format fast, but assuming single bytes and no x's or y's < 0
		// as values:
		if (buffer[startPos] != 'H' || buffer[startPos + 1] != 'T' ||
			buffer[startPos + 2] != 'T' || buffer[startPos + 3] != 'P' ||
			buffer[startPos + 4] != '/')
		return false;
		// Only single-digit versions are accepted; decimalTable gives -1 for non-digits.
		if ((versionMajor = UiFactory.decimalTable[buffer[startPos + 5]]) == -1)
		return false;
		if (buffer[startPos + 6] != '.')
		return false;
		if ((versionMinor = UiFactory.decimalTable[buffer[startPos + 7]]) == -1)
		return false;
		int i = startPos + 8, num;
		// This compares with startPos, not i, so it never fails here; the digit check below
		// catches a missing number.
		if ((num = UiFactory.skipBlanks(buffer, i)) == startPos)
		return false;
		i = num;
		num = -1;
		if (!UiFactory.isDigit(buffer[i]))
		// Not a number.
		return false;
		num = UiFactory.decimalTable[buffer[i]];
		// The digits are read until the first non-digit, so the buffer must hold some byte after
		// the status number.
		while (UiFactory.isDigit(buffer[++i]))
		num = num * 10 + UiFactory.decimalTable[buffer[i]];
		if (num == -1)
		return false;
		statusCode = num;
		addLine(buffer, startPos, endPos);
		return true;
	}

	/**
	 * Returns index of start of header value.
	 */
	private static int skipHeaderName(int startPos, byte buffer[])
	{
		int pos = startPos;
		// A line starting with blank or tab is a fold, and returning startPos marks it so.
		if (buffer[pos] == ' ' || buffer[pos] == '\t')
		// Folded line.
		return pos;
		for (; buffer[pos] != ':' && buffer[pos] != '\n' &&
			(buffer[pos] != '\r' || buffer[pos + 1] != '\n'); pos++);	
		// The returned index is just past ':', so the name is nameEnd-startPos-1 bytes long.
		if (buffer[pos] == ':')
		pos++;
		return pos;
	}

	/**
	 * Returns index of first character after header value.
	 */
	private static int findValueEnd(int startPos, byte buffer[])
	{
		int pos = startPos;
		for (;
			buffer[pos] != '\n' &&
				(buffer[pos] != '\r' || buffer[pos + 1] != '\n'); pos++);
		// Remove trailing blanks, never past the value's start.
		for (; pos > startPos && (buffer[pos - 1] == ' ' || buffer[pos - 1] == '\t'); pos--);
		return pos;
	}

	/**
	 * Tries to parse a header line.
	 * @param buffer Buffer containing data read, as an array of single byte
	 * chars.
	 * @param startPos Index of start of line (header name) in buffer.
	 * @param endPos Index of char after end of line in buffer.
	 * @return false if an empty line (end of entire header) is found, in
	 * which case the lastHeaderName field is set to null; true otherwise.
	 * The header name is converted into lower case and the header line is
	 * added to the list of read lines. A continuation line with no previous
	 * header line is added to the list but not stored as a header.
	 */
	public final boolean parseHeaderLine(byte buffer[], int startPos,
		int endPos)
	{
		if (isLineEnd(startPos, buffer))
		{
			lastHeaderName = null;
			return false;
		}
		String name; // Name of header.
		boolean isContLine; // true if line is fold of last line.
		int nameEnd = skipHeaderName(startPos, buffer);
		if (nameEnd == startPos)
		{
			isContLine = true;
			name = lastHeaderName;
		}
		else
		{
			isContLine = false;
			name = new String(buffer, startPos, nameEnd - startPos - 1).
				toLowerCase();
		}
		// Now see if there is a value.
		String value;
		int valueStart = UiFactory.skipBlanks(buffer, nameEnd);
		int valueEnd = findValueEnd(valueStart, buffer);
		if (valueEnd == valueStart)
			value = "";
		else
			value = new String(buffer, valueStart, valueEnd - valueStart);
		if (isContLine)
		{
			if (name != null)
			{
				String oldValue;
				// Folded text is added directly with no space between; a fold with no earlier
				// header is skipped.
				if ((oldValue = (String)headers.get(name)) != null)
					value = oldValue + value;
				headers.put(name, value);
			}
		}
		else
			headers.put(name, value);
		lastHeaderName = name;
		addLine(buffer, startPos, endPos);
		return true;
	}

	/**
	 * Tries to parse a trailer line.
	 * @param buffer Buffer containing data read, as an array of single byte
	 * chars.
	 * @param startPos Index of start of line (header name) in buffer.
	 * @return false if an empty line (end of entire trailer section) is
	 * found, in which case the lastHeaderName field is set to null; true
	 * otherwise. The header name is converted into lower case. The trailer
	 * line is not added to the list of read lines. A continuation line with
	 * no previous trailer line is not stored.
	 */
	public final boolean parseTrailerLine(byte buffer[], int startPos)
	{
		if (isLineEnd(startPos, buffer))
		{
			lastHeaderName = null;
			return false;
		}
		String name; // Name of header.
		boolean isContLine; // true if line is fold of last line.
		int nameEnd = skipHeaderName(startPos, buffer);
		if (nameEnd == startPos)
		{
			isContLine = true;
			name = lastHeaderName;
		}
		else
		{
			isContLine = false;
			name = new String(buffer, startPos, nameEnd - startPos - 1).
				toLowerCase();
		}
		// Now see if there is a value.
		String value;
		int valueStart = UiFactory.skipBlanks(buffer, nameEnd);
		int valueEnd   = findValueEnd(valueStart, buffer);
		value = valueEnd == valueStart ?
			"" : new String(buffer, valueStart,
			valueEnd - valueStart);
		if (isContLine)
		{
			if (name != null)
			{
				String oldValue;
				if ((oldValue = (String)trailers.get(name)) != null)
					value = oldValue + value;
				trailers.put(name, value);
			}
		}
		else
			trailers.put(name, value);
		lastHeaderName = name;
		return true;
	}

	/**
	 * Clears the hashtable of trailers.
	 */
	public final void clearTrailers()
	{
		trailers.clear();
		lastHeaderName = null;
	}

	/**
	 * Returns time according to server, in micros since 1970, from Time and
	 * Usec http fields.
	 * @return Server time, or 0 if this header is not recognized.
	 */
	public final long getServerTimeMicros()
	{
		long micros = 0;
		String tmStr, msStr;
		tmStr = getHeader("time");
		if ((msStr = getHeader("usec")) != null && tmStr != null)
		{
			// Pads usec to six digits before joining, for example time "12" and usec "5" give
			// 12000005.
			while (msStr.length() < 6)
			msStr = "0" + msStr;
			try
			{
				micros = Long.parseLong(tmStr + msStr);
			}
			catch (NumberFormatException pex)
			{
			}
		}
		return micros;
	}

	/**
	 * Returns time stamp from an ISO Date header.
	 * @return Micros since 1970, or 0 if no Date header is found or the header
	 * cannot be parsed.
	 */
	public final long getIsoDateMicros()
	{
		Date d = UiFactory.parseDate(getHeader("date"),
			"yyyy-MM-dd HH:mm:ss");
		return d == null ?
			0 : d.getTime() * 1000;
	}
}
