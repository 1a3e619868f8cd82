/*
 * Implements a client for a camera server reached over one TCP socket, speaking either a
 * line-based direct protocol or HTTP, and pulling JPEG frames and settings from it. Requests leave
 * through connectAndSend and sendLine. Replies land in a growable byte buffer through fillBuffer
 * and readLine, where start marks the first unconsumed byte, lineStart and cursor bound the
 * current line or frame, and filled marks the end of received data. readReply turns a reply into
 * the shared status, contentLength and numbers fields, and parseReply turns a "name = value" line
 * into token. handshake reconnects, greets, validates the server line, logs in and opens the flow;
 * sendRequest and requestCommand go through it once more when a reply reads as status 4.
 */
package com.ElnoNo.NetCAM;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

public final class NetCamClient {

    /**
     * Repainted by logMessage and reset while the current frame is a placeholder; the first
     * constructor also uses it as owner.
     */
    protected CameraController   canvas       = null;
    /**
     * Cast to Component in promptLogin to find the parent frame of the login dialog.
     */
    private Object owner         = null;


    private Socket      socket = null;
    private InputStream input  = null;
    private OutputStream output = null;

    /**
     * Receive buffer, 4096 bytes at first; fillBuffer replaces it with a larger one in 4096-byte
     * steps when the unconsumed data plus the requested room does not fit.
     */
    private byte[] buffer     = null;
    /**
     * start is the first unconsumed byte, lineStart the start of the current line or frame, cursor
     * the next byte to examine, filled the end of received data; fillBuffer shifts all of them
     * together when it moves data.
     */
    private int    start      = 0;
    private int    lineStart  = 0;
    private int    cursor     = 0;
    private int    filled     = 0;
    /**
     * Bit flags: sendLine writes only when no bit of 0xe6 is set, fillBuffer reads only when no
     * bit of 0xe2 is set, so status 4 blocks writes but still lets reads go on.
     */
    private int    status     = 0;

    CameraConfig   config     = null;

    /**
     * Reused for every reply and reset on each new connection, so headers never carry over between
     * sockets.
     */
    private HttpHeaders response    = new HttpHeaders();
    /**
     * Non-null means a multipart stream is active; boundaryBytes holds the same text as bytes for
     * the byte-wise search in searchBoundary.
     */
    private String      boundary    = null;
    private byte[]      boundaryBytes = null;

    /**
     * Counts loaded frames since the last reset; non-direct frames whose own index is 0 take this
     * count as their index.
     */
    private int frameCount = 0;

    /**
     * Length of the next body as set by readReply: 0 when none, -1 when an HTTP reply has no
     * content-length, and for a parenthesized direct reply the smallest nonzero number in the
     * list.
     */
    private long           contentLength = 0L;

    /**
     * Nonzero values of a parenthesized direct reply, stored as Long; cleared at the start of each
     * readReply.
     */
    private Vector         numbers       = new Vector(8, 8);
    protected int             channel       = -1;

    private String         serverName      = null;
    protected String             protocolVersion = null;

    private String         sessionId       = null;

    /**
     * Default size, replaced in handshake only when the resolution query yields a list of exactly
     * two numbers.
     */
    protected Dimension    resolution      = new Dimension(320, 240);

    /**
     * Sink used whenever no other sink is set; resetFrameSink and reset point currentFrame back at
     * it.
     */
    private CameraFrame defaultFrame = new CameraFrame();

    private CameraFrame      currentFrame    = defaultFrame;
    LogView        logger          = new LogView((byte) 0);
    /**
     * When non-null, parseReply stores each parsed setting here and handshake flushes it instead
     * of querying the resolution and opening the flow.
     */
    protected CameraSettings       settings   = null;

    /**
     * Result of the last parseReply; null when that reply did not parse.
     */
    protected Setting          token            = null;
    private String         eventName        = null;

    /**
    *   Returns current connection status.
    */
    public final int getStatus() {
        return status;
    }

    /**
     * Clears status before writing, so an earlier reply code such as 1 or 8 never blocks the next
     * send; a null line writes nothing and succeeds, which lets fetchFrame read the next multipart
     * part without sending anything. Example: after a failed read left status 4, 4 & 0xe6 is
     * nonzero, so the write is skipped and false makes connectAndSend reconnect.
     */
    private boolean sendLine(String line, boolean prepend) {
        boolean success = ((status & 0xe6) == 0);
 
        if (success) {
            status = 0;

            if (line == null) {
                success = true;
            }
            else {
                if (prepend) {
                    line = adjustCommand(line);
                }

                // getBytes uses the platform default charset.
                byte[] stream = line.getBytes();
                try {
                    output.write(stream);
                    success = true;
                }
                catch (IOException ie) {
                    status = 4;
                    success = false;
                }
            }
        }

        return success;
    }


    /**
     * Makes room for at least needed more bytes, then does a single read and returns its count, or
     * -1 when reading is blocked by status. Example with a 4096-byte buffer, start 1000, filled
     * 4000, needed 500: only 96 bytes are free, the 3000 unconsumed bytes fit with 1096 spare, so
     * they slide to offset 0; with needed 2000 a new array of ((3000+2000+4095)>>>12)<<12 = 8192
     * bytes is made.
     */
    private int fillBuffer(int needed) {
        int done;

        // When everything is consumed, all indices return to 0 so the next read starts at the
        // front of the buffer.
        if (start == filled) {
            start = lineStart = cursor = filled = 0;
        }
  
        if ((buffer.length - filled) < needed) {
            int fragment = filled - start;
            if ((buffer.length - fragment) < needed) {
                byte[] array = new byte[((fragment + needed + (1<<12) - 1) >>> 12) << 12];
                System.arraycopy(buffer, start, array, 0, fragment);
                buffer = array;
            }
            else {
                System.arraycopy(buffer, start, buffer, 0, fragment);
            }
            // Callers that hold their own indices into the buffer must rebase them on start around
            // this call, as searchBoundary and fetchFrame do.
            lineStart= lineStart - start;
            cursor   = cursor - start;
            start    = 0;
            filled   = fragment;
        }

        done = -1;

        if ((status & 0xe2) == 0) {
            try {
                done = input.read(buffer, filled, buffer.length - filled);
                // A read of zero or fewer bytes is treated as the peer closing, and sets status 4
                // just as an IOException does.
                if (done > 0) {
                    filled += done;
                    status = 0;
                }
                else {
                    status = 4;
                }
            }
            catch (IOException ie) {
                status = 4;
            }

        }

        return done;
    }


    /**
     * Advances cursor past the next LF byte, reading more as needed, so lineStart to cursor spans
     * the line with its LF; false means the stream ended or reading was blocked, leaving a partial
     * line in that span.
     */
    private boolean readLine() {
        lineStart = cursor;
        boolean done;
        while (true) {
            if (cursor < filled) {
                if (buffer[cursor++] == 10) {
                    done = true; break;
                }
            }
            else {
                if (fillBuffer(1) <= 0) {
                    done = false; break;
                }
            }
        }
        return done;
    }

    /**
     * Everything before cursor may be moved or overwritten by the next fillBuffer, so any use of
     * those bytes must be done before this call.
     */
    private int markConsumed() {
        start = lineStart = cursor;
        return start;
    }
    
    private void clearBuffer() {
        start = lineStart = cursor = filled = 0;
    }
    
    /**
     * Close errors are ignored; the streams and socket are nulled so isOpen reports false and
     * connectAndSend performs a fresh handshake, and status returns to 0 so old flags do not block
     * the next connection.
     */
    private void closeConnection() {
        if (null != input) {
            try { input.close(); } catch (IOException ie) {}
            input = null;
        }
        if (null != output) {
            try { output.close(); } catch (IOException ie) {}
            output = null;
        }
        if (null != socket) {
            try { socket.close(); } catch (IOException ie) {}
            socket = null;
        }
        status = 0;
    }



    /**
     * Resolves the host only once and caches the address in config; a new socket starts with an
     * empty buffer, fresh headers and no boundary, so nothing from the previous connection is
     * parsed. Each failure sets status 2 and returns false.
     */
    private boolean connect() {
	boolean done = true;
    
        if (config.address == null) {
            logMessage("Resolvendo " + config.host + " ...");
            try {
                config.address = InetAddress.getByName(config.host);
            }
            catch (UnknownHostException ue) {
                logMessage("Erro de DNS!");
                status = 2; done = false;
            }
        }

        if (done) { 
            logMessage("Conectando a " + config.address.getHostAddress() +
                    ":" + config.port + " ...");

            try {
                socket = new Socket(config.address, config.port);
                clearBuffer();
                response.reset();

                boundary = null;
                boundaryBytes = null;
            }
            catch (SecurityException se) {
                logMessage("Permissão negada!");
                logMessage("Verifique as configurações do navegador!");
                status = 2; done = false;
            }
            catch (IOException ie) {
                logMessage("Erro na conexão.");
                status = 2; done = false;
            }
        }


        if (done) {
            logMessage ("Configurando parâmetros da conexão ...");
            try {
                socket.setTcpNoDelay(true);
                // Reads block for at most 20000 ms; a timeout surfaces in fillBuffer as an
                // IOException and so as status 4.
                socket.setSoTimeout(20000);
            }
            catch (SocketException se) {
            }
        
            try {
                input = socket.getInputStream();
            }
            catch (IOException ie) {
                // closeConnection resets status to 0, so status 2 has to be assigned after it.
                closeConnection();
                status = 2; done = false;
            }

            if (done) {
                try {
                    output = socket.getOutputStream();
                }
                catch (IOException ie) {
                    closeConnection();
                    status = 2; done = false;
                }
            }
        }

        if (done) {
            logMessage("Canal estabelecido.");
            status = 0;
        }

        return done;
    }

    /**
     * Reads the status line and then header lines until parseHeaderLine rejects one; when readLine
     * fails, status keeps what fillBuffer set, otherwise a negative status code gives status 64.
     */
    private boolean readHeaders(int flags) {
        boolean done;

        response.flags = flags;
        if (done = readLine()) {
            if (response.parseStatusLine(buffer, lineStart, cursor)) {

                while (done = readLine()) {
                    if (!response.parseHeaderLine(buffer, lineStart, cursor)) {
                        break;
                    }
                }
            }
        }

        if (done) {
            status = (response.getStatusCode() < 0) ? 64 : 0;
        }

        return ( status == 0 );
    }

    
    /**
     * Finds the next boundary in the stream and reads the part headers after it, leaving the line
     * that ended them in lineStart to cursor; with no boundary set it does nothing and returns
     * true.
     */
    private boolean searchBoundary() {
        boolean done = true;

        lineStart = cursor;

        if (boundary != null) {
            int size = boundary.length();
            int scan;
            
            scan = lineStart;

            for (;;) {
                // Last index at which a whole boundary still fits in the received data.
                int limit = filled - boundary.length();
                int match = -1;

                for (int index = scan; index <= limit; index ++) {
                    int stop = boundary.length();
                    boolean found = true;
                    
                    for (int i=0; i < stop; i++) {
                        if (boundaryBytes[i] != buffer[index + i]) {
                            found = false; break;
                        }
                    }

                    if (found) {
                        match = index; break;
                    }
                }
                
                if (match == -1) {
                    // On a miss the scan resumes at filled - size + 1, so a boundary split across
                    // reads is still found without rechecking earlier bytes. Example: size 10 and
                    // filled 500 resume at 491, where bytes 491 to 499 may hold the first nine
                    // bytes.
                    int next = filled - size + 1;
                    if (next > scan) {
                        scan = next;
                    }

                    // fillBuffer may move the data down to the buffer's start: keep scan
                    // relative to start across it.
                    scan -= start;
                    if (fillBuffer(1) <= 0) {
                        done = false; break;
                    }
                    scan += start;
                }
                else {
                    lineStart = match;
                    cursor = lineStart + size;
                    done = true; break;
                }
            }

            if (done) {
                if (done = readLine()) {
                    // When the rest of the boundary line is only a line end, the next line is read
                    // so the part headers begin there.
                    if (HttpHeaders.isLineEnd(lineStart, buffer)) {
                        done = readLine();
                    }
                }

                response.clearTrailers();
                while (done) {
                    if (!response.parseTrailerLine(buffer, lineStart)) {
                        break;
                    }
                    done = readLine();
                }
 	    }
        }

        return done;
    }
    
    /**
    *   Reads a reply. Direct connections answer with one line holding a
    *   number, a list of numbers in parentheses or #ok, #fail or #error;
    *   other connections answer with an HTTP header.
    */
    private int readReply(boolean drop) {

        // Starts at 1, which remains for any direct line that is none of the recognized forms;
        // parseReply relies on this to take such lines as "name = value" replies.
        int  newStatus = 1;

        contentLength = 0;
        numbers.removeAllElements();

        if (config.isDirect()) {
            // parse the first line of the reply
            if (!readLine()) {
                newStatus = 4;
            }
            else {
                // decimalTable gives a digit's value or -1. Example: "1234\n" sets contentLength
                // 1234 and status 0, while "12a\n" sets contentLength 12 but stays 1 because the
                // digits do not end at the LF.
                int index = lineStart, value, scan = buffer[index] & 0xff;
                if ((value = UiFactory.decimalTable[scan]) != -1) {
                    long length = value;
                    while ((value = UiFactory.decimalTable[scan = buffer[++index] & 0xff]) != -1) {
                        length = length * 10 + value;
                    }
                    contentLength = length;
                    if (scan == 10) {
                        newStatus = 0;
                    }
                }
                else if (scan == '(') {

                    // The list form counts only when the line ends with ")\n". Example: "(300 120
                    // 0)\n" stores 300 and 120, skips the 0, sets contentLength 120 as the
                    // smallest nonzero value and ends on ')' for status 0.
                    if (buffer[cursor - 2] == ')') {
                        do {
                            long number = 0;
                            while ((value = UiFactory.decimalTable[scan = buffer[++index] & 0xff]) != -1) {
                                number = number * 10 + value;
                            }
                            if (number != 0) {
                                numbers.addElement(new Long(number));
                                if ((contentLength == 0) || (number < contentLength)) {
                                    contentLength = number;
                                }
                            }
                        } while (scan == ' ');

                        if (scan == ')') {
                            newStatus = 0;
                        }
                    }

 	        }
                else if (scan == '#') {
                    // "#ok", "#fail" and "#error" followed by LF or a space give 0, 256 and 512;
                    // any other line starting with '#' stays 1.
                    if (buffer[index+1] == 'o' && buffer[index+2] == 'k' && (buffer[index+3] == '\n' || buffer[index+3] == ' ')) {
                        newStatus = 0;
                    }
                    else if (buffer[index+1] == 'f' && buffer[index+2] == 'a' && buffer[index+3] ==  'i' && buffer[index+4]=='l' && (buffer[index+5] == '\n' || buffer[index+5] == ' ')) {
                        newStatus = 256;
                    }
                    else if (buffer[index+1] == 'e' && buffer[index+2] == 'r' && buffer[index+3] =='r' && buffer[index+4]=='o' && buffer[index+5] == 'r'&& (buffer[index+6] == '\n' || buffer[index+6] == ' ')) {
                        newStatus = 512;
                    }
                }
            }
        }
        else {

            // While multipart is active, each frame is preceded by a boundary and part headers
            // rather than a full HTTP header.
            if (isMultipart()) {
                if (!searchBoundary()) {
                    logMessage("Conexão terminada procurando \"" + boundary + "\"");
                }
            }
            else {
		if (!readHeaders(config.type)) {
		    if (status == 4) {
			logMessage("Conexão terminada recebendo cabeçalho HTTP");
		    }
		    else if (status == 64) {
			logMessage("Erro de protocolo HTTP.");
		    } 
		}
            }

            // Only a clean header read is inspected further: 401 becomes 32 and 503 becomes 8.
            if ((newStatus = status) == 0) {

                if (response.getStatusCode() == 401) {
                    newStatus = 32;
                    logMessage("Usuário e/ou senha inválidos.");
                }
                else if (response.getStatusCode() == 503) {
                    newStatus = 8;
                }
                else {
                    if ((response.getContentType().toLowerCase().compareTo("multipart/x-mixed-replace") == 0)) {
                        logMessage("Canal de vídeo tipo \"push\" (multipart/x-mixed-replace).");
                        // A missing boundary parameter gives an empty string, which still turns
                        // multipart on because isMultipart only tests for null.
                        boundary = response.getHeader("content-type:boundary");
                        if (boundary == null) {
                            boundary = "";
                        }
                        boundaryBytes = boundary.getBytes();
                        logMessage("Boundary = \"" + boundary + "\"");
                        searchBoundary();
                    }

                    // Any content type other than image/jpeg makes the reply 128 and logs the
                    // received header lines.
                    if ((response.getContentType().toLowerCase().compareTo("image/jpeg") != 0)) {
                        newStatus = 128;

                        logMessage("HTTP" + ((response.lineCount > 0) ? ":" : " sem cabeçalho."));
                        for (int index = 0; index < response.lineCount; index ++) {
                            logMessage("-> " + (String)response.lines.elementAt(index));
                        }
                    }

                    else {
                        String header = response.getHeader("content-length");
                        if (null != header) {
                            contentLength = UiFactory.parseNumber(header, 0);
                        }
                        else {
                            // -1 makes fetchFrame find the image by scanning for its start and end
                            // markers.
                            contentLength = -1;
                        }
                        newStatus = 0;
                    }
                }
            }
        }

        // parseReply passes false so the line stays in place for parsing.
        if (drop) {
            markConsumed();
        }

        return status = newStatus;
    }


    /**
    *   Sends a request and reads its reply, reconnecting once if the
    *   connection was lost.
    */
    private int sendRequest(String line) {

        // Only a 4 from reading the reply reconnects through handshake and resends once; other
        // codes are returned as they are, and 4 is returned when the first send cannot be made.
        int result = 4;

        if (connectAndSend(line)) {
            if ((result = readReply(true)) == 4) {
                if (handshake()) {
                    if (sendLine(line, true)) {
                        result = readReply(true);
                    }
                }
            }
        } 

        return result;
    }


    /**
    *   Prefixes the command with "GET " for protocol 1 direct connections.
    */
    private String adjustCommand(String line) {
        if (config.isDirect()) {
            if (config.protocol == 1) {
                line = "GET " + line;
            }
        }

        return line;
    }

    
    /**
    * Closes the connection with the server.
    *
    * It's OK if the client is already disconnected.
    */
    public final void disconnect() {
        // Cleared before anything else so a later reply is not read as a multipart part.
        boundary      = null;
        boundaryBytes = null;

        if (null != socket) {
            // A direct connection is sent "exit" and its reply read before closing; when status
            // blocks writing, it is only closed.
            if (config.isDirect()) {
                if (sendLine("exit\n", true)) {
                    readReply(true);
                }
            }
        }

        closeConnection();
    }


    /**
     * Returns the index after four bytes that hexTable accepts as hex digits, or -1.
     */
    private static int matchQuad(byte[] array, int index) {
        int result = -1;

        if (
            UiFactory.hexTable[array[index]] != -1
            && UiFactory.hexTable[array[index + 1]] != -1
            && UiFactory.hexTable[array[index + 2]] != -1
            && UiFactory.hexTable[array[index + 3]] != -1
        ) {
            result = index + 4;
        }

        return result;
    }


    /**
    *	Validates the server greeting line:
    *
    *       VideoMON d.d.ddd #xxxx-xxxx-xxxx-xxxx-xxxx
    */
    private boolean readVideoMonHeader() {
        serverName      = null;
        protocolVersion = null;
        sessionId       = null;

        if (!readLine()) {
            return false;
        }

        boolean valid = true;

        // The line start is saved before markConsumed moves lineStart to cursor; the greeting is
        // consumed whether or not it validates.
        int start = lineStart; 
        int index = lineStart;
        markConsumed();

        byte[] array = buffer;

        // V i d e o M O N
        int limit = index + 9;
        // limit <= cursor checks that the line holds all nine bytes, eight letters and a space,
        // before indexing; serverName takes the eight letters.
        if (
            (limit <= cursor)
            && array[index]     == 'V' && array[index + 1] == 'i' && array[index + 2] == 'd'
            && array[index + 3] == 'e' && array[index + 4] == 'o' && array[index + 5] == 'M'
            && array[index + 6] == 'O' && array[index + 7] == 'N'
            && array[index + 8] == ' '
        ) {
            index = limit;
            serverName = new String(buffer, start, 8);
        }
        else {
            index = -1;
        }

        if (index == -1) {
            valid = false;
        }
        else {
            // d.d.ddd
            limit = index + 8;
            if (
                (limit <= cursor)
                && UiFactory.decimalTable[array[index]] != -1 && array[index + 1] == '.'
                && UiFactory.decimalTable[array[index + 2]] != -1 && array[index + 3] == '.'
                && UiFactory.decimalTable[array[index + 4]] != -1 && UiFactory.decimalTable[array[index + 5]] != -1
                && UiFactory.decimalTable[array[index + 6]] != -1 && array[index + 7] == ' '
            ) {
                index = limit;
                // The version sits nine bytes after the line start and is seven characters long,
                // followed by a space.
                protocolVersion = new String(buffer, start + 9, 7);
            }
            else {
                index = -1;
            }
        }

        if (index == -1) {
            valid = false;
        }
        else {
            // #XXXX-XXXX-XXXX-XXXX-XXXX
            limit = index + 25;
            if (
                (limit <= cursor)
                && array[index] == '#' && matchQuad(array, index + 1) != -1
                && array[index + 5] == '-' && matchQuad(array, index + 6) != -1
                && array[index + 10] == '-' && matchQuad(array, index + 11) != -1
                && array[index + 15] == '-' && matchQuad(array, index + 16) != -1
                && array[index + 20] == '-' && matchQuad(array, index + 21) != -1
            ) {
                // The session id is kept only when the line ends right after it, with nothing, LF
                // or CRLF; trailing text still passes validation but leaves sessionId null.
                if (
                    (limit == cursor)
                    || (limit + 1 == cursor && array[limit] == 10)
                    || (limit + 2 == cursor && array[limit] == 13 && array[limit+1] == 10)
                ) {
                    sessionId = new String(buffer, index, 25);
                }
                index = limit;
            }
            else {
                index = -1;
            }
        }

        if (index == -1) {
            valid = false;
        }

        return valid;
    }


    /**
    * Opens the video flow of the configured processor and camera.
    */
    private boolean openChannel() {
        String command = UiFactory.buildCommand(config.processor, config.camera, "open", "flow"); 
        // Succeeds only on a reply of status 0.
        return (sendRequest(command) == 0);
    }


    /**
    *   Reconnects, sends the client signature and validates the server.
    */
    private boolean handshake() {

        boolean success = true;

        // Drops any old connection first, so each handshake starts with a new socket and an empty
        // buffer.
        disconnect();

        if (!connect()) {
            success = false;
        }

        if (success && config.isDirect()) {

            logMessage("Enviando a assinatura do cliente ...");

            String hello = null;
            // Protocol 0 greets with an optional proxy target, protocol 1 with an HTTP-like line;
            // any other protocol leaves hello null and fails.
            switch (config.protocol) {
                case 0: {
                    hello = "#TNetCAM"; 
		    if (config.useProxy) {
                        hello += " connect " + config.proxyHost + " " + config.proxyPort; 
                    }
                    hello  += "\n";
                    break;
                }
                case 1: {
                    hello = "GET NetCAM09\r\n";
                    break;
                }
            }
            if (hello != null) {
                // The greeting is already complete, so adjustCommand must not add its prefix.
                success = sendLine(hello, false);
            }
            else {
                success = false;
            }

            if (!success) {
                logMessage("Erro no envio.");
                closeConnection();
            } 
            else {
                logMessage("Validando o servidor VideoMON ...");

                success = readVideoMonHeader();
                if (!success) {
                    logMessage("Erro na validação do servidor VideoMON.");
                    closeConnection();
                    // Set after closeConnection, which would otherwise reset it to 0.
                    status = 64;
                }
                else {
                    logMessage("Autenticando ...");
                    // A failed login is logged but the handshake continues.
                    if (!login()) {
                        logMessage("Erro de autenticaçao. Continuando assim mesmo ...");
                    }

                    if (settings == null) {
                        if (requestCommand(UiFactory.queryCommand(config.processor, config.camera, "resolution")) == 1) {
                            // A list reply of exactly two numbers, e.g. "x = (640 480)", becomes
                            // width 640 and height 480.
                            if (token.type == 7 && token.listValue.size() == 2) {
                                int w = ((Integer)token.listValue.elementAt(0)).intValue();
                                int h = ((Integer)token.listValue.elementAt(1)).intValue();
                                resolution = new Dimension(w, h);
                            }
                        }

                        if (!openChannel()) {
                            logMessage("Canal inválido ou inexistente ou privilégios insuficientes!");
                            disconnect();
                            // disconnect resets status, so 128 is set after it.
                            status = 128;
                            success = false;
                        }

                    }
                    else {
                        settings.flushAll();
                    }

                    if (success) {
                        logMessage("Conexão estabelecida.");
                    }
                }
            }
        }
        return success;
    }

    /**
    *   Sends a line, connecting first if needed and reconnecting once on failure.
    */
    private boolean connectAndSend(String line) {
        boolean success = (socket != null);

        if (!success) {
            success = handshake();
        }

        if (success) {
            // A failed send reconnects once through handshake and resends; when that fails too,
            // false is returned.
            if (!(success = sendLine(line, true))) {
                if (success = handshake()) {
                    success = sendLine(line, true);
                }
            }
        }
 
        return success;
    }

    /**
    *     Disconnect current frame sink.
    */
    public final void resetFrameSink() {
        currentFrame = defaultFrame;
    }
    
    /**
    *     Returns the current frame.
    */
    public final CameraFrame getCurrentFrame() {
        return currentFrame;
    }

    /**
    *   Connects to a new video sink.
    *
    *   Returns the old sink.
    */
    public final CameraFrame setFrameSink(CameraFrame newFrame) {
        CameraFrame oldFrame = currentFrame;
        currentFrame = newFrame; 
        return oldFrame;
    }

    /**
    *   Logs a status line and repaints the canvas while the current frame
    *   is a placeholder.
    */
    private void logMessage(String line) {
        logger.append(line);
        if (canvas != null) {
            if (currentFrame.isPlaceholder()) canvas.repaint();
        }
    }

    /**
    * Closes and recycles the client.
    */
    public final void reset() {
        // Disconnects first so a direct server still receives "exit" on the open socket; the
        // buffer array is kept for reuse.
        disconnect();
        clearBuffer();
        response.reset();
        frameCount     = 0;
        currentFrame   = defaultFrame;
        logger.clear();
        if (canvas != null) {
            if (currentFrame.isPlaceholder()) {
                canvas.repaint();
            }
        }
    }

    /**
    * Close the client permanently releasing its resources.
    */
    public final void release() {
        // reset comes first because disconnect reads config, which is nulled only afterwards.
        reset();
        settings = null;
        buffer        = null;

        channel     = -1;
        config      = null;
        owner       = null;

        canvas   = null;
    }

    /**
     * Returns the token's intValue when the "authlevel" reply parses as a setting, otherwise 0.
     */
    private int queryAuthLevel() {
        int level = 0;
                
        String command = "authlevel\n";
        if (requestCommand(command) == 1) {
            level = token.intValue;
        }
        return level;
    }

    /**
     * A blank or null user gives 0 without contacting the server. Credentials are stored in
     * config, so later handshakes and HTTP Authorization headers reuse them; the password is left
     * out of "auth user password" when null. Returns the level from queryAuthLevel, or 0 when the
     * auth reply is not 0, and records it in authResult.
     */
    public final int authenticate(String user, String password) {

        if (user != null) {
            user = user.trim();
        }
        if (password != null) {
            password = password.trim();
        }

        int level = 0;

        if (user == null || user.equals("")) {
            authResult = 0;
        }
        else {
            String command = "auth";

            config.user     = user;
            config.password = password;

            if (config.user != null) {
                command += " " + config.user;
                if (config.password != null) {
                    command += " " + config.password;
                }
            }

            command += "\n";
            if (sendRequest(command) == 0) {
                level = queryAuthLevel();
            } 
            else {
                level = 0;
            }
        }

        return (authResult = level);
    }

    /**
     * Called during handshake with the stored credentials.
     */
    public final boolean login() {
        return (authenticate(config.user, config.password) != 0);
    }

    /**
     * Last level returned by authenticate, compared with 4 by promptLogin.
     */
    private int authResult;

    /**
     * Tries the stored credentials first; while the level is below 4, the dialog is shown again
     * until the user cancels or a login reaches level 4. Returns the last level obtained.
     */
    public final int promptLogin() {
        login();

        if (authResult < 4) {

            LoginDialog lg = new LoginDialog(UiFactory.frameOf((Component) owner), null, null, null);

            do {
                lg.show();
            }
            while (lg.isAccepted()
                && authenticate(lg.getLogin(), lg.getPassword()) < 4
            );
        }

        return authResult;
    }

    private boolean isMultipart() {
        if (boundary != null) {
            return true;
        }
        return false;
    }

    public final boolean isOpen() {
        return (socket != null);
    }

    /**
     * Type 2 is the configuration whose request in getLatestFrame asks for MJPEG.CGI.
     */
    public final boolean isStreaming() {
        if (
            isMultipart()
            || (config.type == 2)
        ) {
            return true;
        }
        return false;
    } 

    /**
     * Sends the request and cuts one JPEG out of the reply; a null request sends nothing, so in
     * multipart mode readReply only finds the next part. Returns null on any failure or when
     * contentLength is 0.
     */
    private CameraFrame fetchFrame(String request) {
        CameraFrame frame = null;

        if (sendRequest(request) == 0) {
            if ((int)contentLength != 0) {
                int length = (int) contentLength;
                if (length >= 0) {
                    // Example: contentLength 5000 with 1200 bytes after cursor in a 4096-byte
                    // buffer asks fillBuffer for min(3800, 4096) = 3800 bytes, which grows the
                    // buffer to 8192; the loop repeats until all 5000 bytes are there.
                    int needed = length;
                    boolean arrived;

                    for (;;) {
                        int available = filled - cursor;
                        if (available >= needed) {
                            lineStart      = cursor;
                            cursor        += needed;
                            arrived = true; break;
                        }

                        // Each request is capped at the current buffer length.
                        int wanted = Math.min(needed - available, Math.max(buffer.length, 1));
                        if (fillBuffer(wanted) <= 0) {
                            arrived = false; break;
                        }
                    }

                    if (!arrived) {
                        length = -1;
                    }
                    else {
                        length = cursor - lineStart;
                    }
                }
                else {
                    length = -1;
                    boolean found = false;

                    int scan = lineStart;
                    int next;
                    int soi = -1;

                    // look for the JPEG start marker
                    for (;;) {
                        // next keeps filled as it was for this search; on a miss the search
                        // resumes one byte before it, so a two-byte marker split across reads is
                        // still found.
                        soi = UiFactory.findMarker(buffer, scan, next = filled, -40);

                        if (soi == -1) {
                            // fillBuffer may move the data down to the buffer's start: keep
                            // scan relative to start across it.
                            scan = Math.max(next - 1, start) - start;
                            if (fillBuffer(1) <= 0) {
                                break;
                            }
                            scan += start;
                        }
                        else {
                            found = true; break;
                        }
                    }

                    int eof = -1;

                    if (found) {
                        scan = soi + 2; found = false;

                        // look for the JPEG end marker
                        for (;;) {
                            eof = UiFactory.findMarker(buffer, scan, next = filled, -39);

                            if (eof == -1) {
                                scan = next - 1 - start;
                                // soi is rebased on start like scan, since fillBuffer may move the
                                // data.
                                soi -= start;
                                if (fillBuffer(1) <= 0) {
                                    break;
                                }
                                scan += start;
                                soi += start;
                            }
                            else {
                                // An end marker that does not follow the start marker counts as no
                                // frame.
                                found = (eof > soi);
                                break;
                            }
                        }
                    }

                    if (found) {
                        // The frame runs from the start marker to just past the end marker.
                        cursor = eof + 2;
                        lineStart   = soi;
                        length = cursor - lineStart;
                    }
                    else length = -1;
                }

                if (length < 0) {
                    frame = null;
                }
                else {

                    // The frame is built from the buffer slice and the current headers; one that
                    // does not load is dropped as null.
                    frame = new CameraFrame(buffer, lineStart, cursor,
                                                  response);

                    if (frame.loaded) {
                        ++frameCount;
                        if (!config.isDirect() && frame.frameIndex == 0) {
                            frame.frameIndex = frameCount;
                        }
                    } 
                    else {
                        frame = null;
                    }
                }

                // Consumes the frame bytes, and after a failure whatever was read up to cursor.
                markConsumed();
            }
        }

        return frame;
    }

    public final CameraFrame getLatestFrame(int options) {
        String request = null;

        switch (config.type) {
            case 1: {
                request  = "GET /goform/video2 HTTP/1.0\r\n"
                + "User-Agent: jvmc\r\n"
                + "Authorization: Basic"
                + ((config.user == null || config.password == null) ?
                   "" : (" " + UiFactory.encodeBase64(config.user + ":" + config.password)))
                + "\r\n"
                + "\r\n";
                break;
            }
            case 2: {
                request  = "GET /MJPEG.CGI HTTP/1.0\r\n"
                + "User-Agent: jvmc\r\n"
                + "Authorization: Basic"
                + ((config.user == null || config.password == null) ?
                   "" : (" " + UiFactory.encodeBase64(config.user + ":" + config.password)))
                + "\r\n"
                + "\r\n";
                break;
            }
            case 3: {
                request  = "GET /admin-bin/ccam.cgi?opt=vhcxy HTTP/1.0\r\n"
                + "User-Agent: jvmc\r\n"
                + "Authorization: Basic"
                + ((config.user == null || config.password == null) ?
                   "" : (" " + UiFactory.encodeBase64(config.user + ":" + config.password)))
                + "\r\n"
                + "\r\n";
                break;
            }
            default: {
                request = (options == 0) ? ("now\n") : ("now@" + options + "\n");
                break;
            }
        }


        /* Verify if HTTP  streaming is active */
        if (isMultipart()) {
            // With a stream already open, nothing is sent and the next part is read from it.
            request = null;
        }

        return fetchFrame(request);
    }

    /**
     * Only direct connections support this; any other type returns null.
     */
    public final CameraFrame getFirstFrame(int options) {
        CameraFrame frame = null;

        if (config.isDirect()) {
            frame = fetchFrame(options == 0 ? ("first\n") :
                                        ("first@" + options + "\n"));
        }

        return frame;
    }

    public final CameraFrame getLastFrame(int options) {
        CameraFrame frame = null;

        if (config.isDirect()) {
            frame = fetchFrame(options == 0 ? ("last\n") :
                                        ("last@" + options + "\n"));
        }
        return frame;
    }

    public final CameraFrame getFrameAt(long timeStamp, int offset, int options) {
        CameraFrame frame = null;

        if (config.isDirect()) {
            frame = fetchFrame(UiFactory.buildFrameAtCommand(timeStamp, offset, options));
        }

        return frame;
    }

    /**
     * Two steps: the time query's numeric reply, held in contentLength, becomes the timestamp for
     * getFrameAt with offset 0. Example: a reply "(300 120)\n" yields 120. A zero reply returns
     * null.
     */
    public final CameraFrame getFrameByTime(long timeStamp, int offset, int options) {
        CameraFrame frame = null;

        if (config.isDirect()) {
            if (sendRequest(UiFactory.buildTimeQuery(timeStamp, offset)) == 0
                && contentLength != 0
            ) {
                frame = getFrameAt(contentLength, 0, options);
            }
        }
        return frame;
    }



    /**
     * owner is the canvas here; a settings store is made only when copying is true.
     */
    public NetCamClient(CameraController canvas, CameraConfig config, int channel, boolean copying) {

        this.canvas = canvas;
        this.owner  = this.canvas;

        this.config  = config;
        this.channel = channel;

        buffer = new byte[4096];

        settings = copying ? new CameraSettings(this) : null;
    }

    /**
     * The copy shares canvas and config with this client, so credentials entered during its login
     * are written into the same config; it is kept only when login reaches level 4.
     */
    public final NetCamClient openCopy() {
        NetCamClient client = new NetCamClient(canvas, config, -1, true);

        if (client.promptLogin() < 4) {
            client.disconnect();
            client = null;
        }

        return client;
    }


/**
 * canvas stays null, so logMessage never repaints; owner is cast to Component by promptLogin, and
 * this client always has a settings store.
 */
public NetCamClient(Object owner, CameraConfig config) {

    this.owner   = owner;

    this.config  = config;
    buffer = new byte[4096];
    settings = new CameraSettings(this);

    channel  = -1;
}

    
    /** 
    *   Parses a "name = value" reply into the current token.
    */
    private int parseReply() {

        // Reads without consuming so the line stays in the buffer; only status 1, a direct line of
        // no recognized form, is parsed.
        int newStatus = readReply(false);

        if (newStatus == 1) {
            boolean  validReply   = false;

	    Setting pre = new Setting();

            token        = null;
            eventName    = null;

            int index = UiFactory.skipBlanks(buffer, lineStart);
            int next;

            parse: {
                // Optional "proc N ." and "input N ." prefixes are skipped and the following word
                // becomes the name. Example: "proc 1 . input 2 . brightness = 50\n" gives name
                // brightness and value 50.
                if ((next = UiFactory.parseWord(buffer, index, pre)) == index) {
                    break parse;
                }

                if (pre.stringValue.equals("proc")) {
                    index = UiFactory.skipBlanks(buffer, next);
                    if ((next = UiFactory.parseNumber(buffer, index, pre)) == index) {
                        break parse;
                    }
                    index = UiFactory.skipBlanks(buffer, next);
                    if (buffer[index] != '.') {
                        break parse;
                    }
                    index = UiFactory.skipBlanks(buffer, index + 1);
                    if ((next = UiFactory.parseWord(buffer, index, pre)) == index) {
                        break parse;
                    }
                }

                if (pre.stringValue.equals("input")) {
                    index = UiFactory.skipBlanks(buffer, next);
                    if ((next = UiFactory.parseNumber(buffer, index, pre)) == index) {
                        break parse;
                    }
                    index = UiFactory.skipBlanks(buffer, next);
                    if (buffer[index] != '.') {
                        break parse;
                    }
                    index = UiFactory.skipBlanks(buffer, index + 1);
                    if ((next = UiFactory.parseWord(buffer, index, pre)) == index) {
                        break parse;
                    }
                }

                eventName = pre.stringValue;

                // These names carry a number before '=', e.g. "alarm 3 = true"; it is parsed into
                // pre and then overwritten by the value.
                if (eventName.equals("alarm") || eventName.equals("sensor")) {
                    index = UiFactory.skipBlanks(buffer, next);
                    if ((next = UiFactory.parseNumber(buffer, index, pre)) == index) {
                        break parse;
                    }
                }

                index = UiFactory.skipBlanks(buffer, next);

                if (buffer[index] != '=') {
                    break parse;
                }

                index = UiFactory.skipBlanks(buffer, index + 1);
                if (
                    UiFactory.isDigit(buffer[index])
                    || (buffer[index] == '-')
                ) {
                    if ((next = UiFactory.parseNumber(buffer, index, pre)) == index) {
                        break parse;
                    }
                }
                else if (
                    UiFactory.isLetter(buffer[index])
                    || (buffer[index] == '_')
                ) {
                    if ((next = UiFactory.parseWord(buffer, index, pre)) == index) {
                        break parse;
                    }
                    if (pre.stringValue.equals("true")) {
                        pre.setBoolean(true);
                    }
                    else if (pre.stringValue.equals("false")) {
                        pre.setBoolean(false);
                    }
                    else {
                        // Any other word gets type 3 with intValue 0, which a following "#number"
                        // comment may replace; e.g. "mode = night #2" ends with intValue 2.
                        pre.type    = 3;
                        pre.intValue = 0;
                    }
                }
                else if (buffer[index] == '"') {
                    if ((next = UiFactory.parseQuoted(buffer, index, cursor, pre)) == index) {
                        break parse;
                    }
                }
                else if (buffer[index] == '(') {
                    index = UiFactory.skipBlanks(buffer, index + 1);

                    // Numbers are read up to ')'; an empty "( )" gives type 7 with listValue left
                    // null.
                    pre.type = 7;
                    Setting value = new Setting();

                    while (buffer[index] != ')') {
                        if ((next = UiFactory.parseNumber(buffer, index, value)) == index) {
                            break parse;
                        }
                        if (pre.listValue == null) {
                            pre.listValue = new Vector(8, 8);
                        }
                        pre.listValue.addElement(new Integer(value.intValue));
                        pre.type = 7;

                        index = UiFactory.skipBlanks(buffer, next);
                    }

                    next = index + 1;
                }
                else {
                    break parse;
                }

                // the value may be followed by a "#number" comment
                index = UiFactory.skipBlanks(buffer, next);

                // After the value only the line end or a '#' comment may follow.
                if (buffer[index] != '\n') {
                    if (buffer[index] != '#') {
                        break parse;
                    }
                    if (pre.type == 3) {
                        Setting comment = new Setting();
                        int commentStart = UiFactory.skipBlanks(buffer, index + 1);
                        if (UiFactory.parseNumber(buffer, commentStart, comment) != commentStart) {
                            pre.intValue = comment.intValue;
                        }
                    }
                }

                token = pre;
                if (settings != null) {
                    // Each parsed setting is stored under its name when this client keeps
                    // settings.
                    settings.setSetting(eventName, token);
                }
                validReply = true;
            }

            if (!validReply) {
                // A line that fails to parse makes the result 128.
                newStatus = 128;
            }
        }

        // The line is consumed whether or not it parsed.
        markConsumed();

        return newStatus;
    }


    /**
     * Sends like sendRequest but parses a setting from the reply, then reads the lines after it.
     * Result 1 survives only when the next reply reads as 0, e.g. "#ok"; otherwise lines are read
     * while they read as 1, and the last one's status is returned, so "a = 1\nb = 2\n#ok\n" gives
     * 0 with token holding the first line.
     */
    protected final int requestCommand(String line) {

        int result   = 4;
        int finalStatus = result;

        if (connectAndSend(line)) {

            if ((result = parseReply()) == 4) {
                if (handshake()) {
                    if (sendLine(line, true)) {
                        result = parseReply();
                    }
                }
            }
        }

        finalStatus = result;
        int nextService = result;

        if ((result == 1) || (finalStatus == 128)) {
            nextService = readReply(true);

            if (nextService != 0) {
                finalStatus = nextService;

                // read all the rest
                while (nextService == 1) {
                    nextService = readReply(true);
                }
                finalStatus = nextService;
            }
        }

        return finalStatus;
    }

    /**
     * The token is returned only when requestCommand ends with 1, otherwise null.
     */
    public final Setting requestToken(String line) {
        Setting pre = null;
        if (requestCommand(line) == 1) {
            pre = token;
        }
        return pre;
    }

    /**
     * True only when the reply to "save 0" reads as status 0.
     */
    public final boolean saveSettings() {
        boolean result = false;
        if (sendRequest("save 0\n") == 0) {
            result = true;
        }
        return result;
    }



}
