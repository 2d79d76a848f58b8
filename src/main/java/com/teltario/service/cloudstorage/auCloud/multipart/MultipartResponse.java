package com.teltario.service.cloudstorage.auCloud.multipart;

import com.teltario.service.cloudstorage.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MultipartResponse {

    /**
     * Exposes the backing array and count so the data is kept without the copy toByteArray makes.
     */
    static class MyByteArrayOutputStream extends ByteArrayOutputStream {
        public byte[] getBuf() { return buf; }
        public int getCount() { return count; }
    }

    private byte[] data;
    private List<Part> parts;
    private int len = -1;
    private boolean hasParsed = false;
    private String boundary = null;

    /**
     * The whole stream is consumed here; "--" is prepended as delimiter lines carry it, so "abc"
     * becomes "--abc".
     */
    public MultipartResponse(InputStream istream, String bnd) throws Exception, IOException {
        hasParsed = false;
        setByteArrayDataSource(istream);
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("--");
        sBuffer.append(bnd);
        this.boundary = sBuffer.toString();
    }

    /**
     * Return the number of enclosed parts
     *
     * @return  number of parts
     */
    public synchronized int getCount() throws Exception {
        if (!hasParsed) {
            parseFromStream();
        }
        if (parts == null || parts.size() == 0) {
            return 0;
        }
        return parts.size();
    }

    /**
     * Get the specified part. Parts are numbered starting at 0.
     *
     * @param index     the index of the desired part
     * @return          the part
     * @exception       IndexOutOfBoundsException if no such part exists
     */
    public synchronized Part getBodyPart(int index)
        throws Exception {
        if (!hasParsed) {
            parseFromStream();
        }
        if (parts == null || parts.size() == 0) {
            throw new
            IndexOutOfBoundsException("index out of bounds");
        }
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from List.get.
        return parts.get(index);
    }

    /**
     * Read the whole given InputStream into the in-memory data buffer
     *
     * @param in        the input stream to read
     * @exception       IOException error during reading from the input stream
     */
    private void setByteArrayDataSource(InputStream in) throws IOException {

        MultipartResponse.MyByteArrayOutputStream os;

        os = new MultipartResponse.MyByteArrayOutputStream();
        int len;
        byte[] buf = new byte[8192];
        while ((len = in.read(buf)) > 0) {
            MyLog.d("blenda", "len of stream : "+len, false);
            os.write(buf, 0, len);
        }
        data = os.getBuf();
        this.len = os.getCount();
        // trim the buffer if too much of it is unused
        if (data.length - this.len > 256 * 1024) {
            data = os.toByteArray();
            this.len = data.length;
        }
        os.close();
    }

    /**
     * Add a body part to the multipart object
     *
     * @param part       The body part object
     * @exception        Exception If there is an error
     *                   adding the part
     */
    private synchronized void addBodyPart(Part part)
                throws Exception {
        if (parts == null || parts.size() == 0) {
            parts = new ArrayList<Part>();
        }
        parts.add(part);
    }
    
    /**
     * This function parses the in-memory data according to the boundary
     * 
     * @exception       IOException error during reading the data or
     *                  missing start boundary
     */
    private synchronized void parseFromStream() throws IOException, Exception {
        // hasParsed is set only after a full parse, so a failed parse runs again on the next call.
        if (hasParsed)
            return;

        MyByteArrayInputStream sinputstream = null;

        try {
            if (data != null) {
                if (len < 0)
                    len = data.length;
                sinputstream = new MyByteArrayInputStream(data, 0, len);
            } else {
                throw new IOException("has no data");
            }
        } catch (Exception e) {
            // Any failure here, including missing data, surfaces as this one message.
            throw new IOException("No inputstream from datasource");
        }
        
        try {
            
            // get the stream and skip to the first boundary
            // (discard any preamble).
            skipFirstBoundary(sinputstream);
            
         // Skip and save the bytes between each boundary for later parsing.
            byte[] bndbytes = getBytesFromString(boundary);
            int bl = bndbytes.length;

            // Figure out how many bytes we should skip past each boundary.
            // If there's any char not in the boundary, we know we skip past
            // that many.
            int[] bnd_char_position = new int[256];
            // For each byte value, the 1-based position of its last occurrence in the boundary, 0
            // if absent; for "--ab", '-' maps to 2, 'a' to 3, 'b' to 4.
            for (int i = 0; i < bl; i++) {
                bnd_char_position[bndbytes[i] & 0xff] = i + 1;
            }
            
            boolean done = false;
            long b_strt = 0;
            long b_end = 0;
            
            while (!done) { // for each boundary
                
                b_strt = sinputstream.getPosition();
                int b_len = 0;
                int what = 0;
                
                byte[] stamp;
                byte[] curbuf = new byte[bl];
                byte[] previnbuf = new byte[bl];
                
                int first = 1;
                
                int eolLen = 0;
                int i = 0, ilimit = bl - 1;
                int prevSize = 0;
                int delta_i = 0;
                
                for (;;) { // to read till boundary
                    
                    eolLen = 0;
                    // check end boundary
                    sinputstream.mark(1);
                    // The mark set just before lets reset rewind to this window's start.
                    b_len = readStream(sinputstream, curbuf, 0, bl);
                    // Fewer than bl bytes left means no further boundary, so the rest of the data
                    // becomes the last part.
                    if (b_len < bl) {
                        if (sinputstream != null) {
                            b_end = sinputstream.getPosition();
                        }
                        done = true;
                        
                        break;
                    }
                    
                    // Compares right to left; i ends at the rightmost mismatch, or -1 on a full
                    // match.
                    for (i = ilimit; i >= 0 && curbuf[i] == bndbytes[i]; i--) {
                    }

                    
                    if (i < 0) {
                        // found a match
                        if (first != 1) { // first not valid \x0d\x0a marker
                            // Past the start of a part, a match counts only if a CR, LF or CRLF
                            // directly precedes it.
                            int eolch = previnbuf[prevSize - 1];
                            if (eolch == '\r' || eolch == '\n') {
                                eolLen = 1;
                                // if the last end-of-line character is '\n'
                                // and the
                                // next-to-last end-of-line character is '\r'
                                // then
                                // count the '\r' as part of the same
                                // end-of-line.
                                if (eolch == '\n' && prevSize >= 2) {
                                    eolch = previnbuf[prevSize - 2];
                                    if (eolch == '\r') {
                                        eolLen = 2;
                                    }
                                }
                            }
                        }
                        if (first == 1 || eolLen > 0) {
                            if (sinputstream != null) {
                                // The part ends before that line ending and the boundary; CRLF
                                // makes eolLen 2.
                                b_end = sinputstream.getPosition() - bl - eolLen;
                            }
                            // if the next 2 characters are "--", then it's the
                            // last
                            // boundary.
                            int b1 = sinputstream.read();
                            // "--" right after the boundary marks the closing delimiter.
                            if (b1 == '-' && sinputstream.read() == '-') {
                                // last boundary
                                done = true;
                                break; // done
                            }
                            // skip the rest of the line so that we're positioned
                            // at the beginning of the body part's content.
                            while (b1 == ' ' || b1 == '\t') {
                                b1 = sinputstream.read();
                            }
                            // Consumes the rest of the delimiter line, ended by LF, CR or CRLF.
                            if (b1 == '\n') {
                                break;
                            }
                            if (b1 == '\r') {
                                sinputstream.mark(1);
                                if (sinputstream.read() != '\n'
                                    && sinputstream != null) {
                                    sinputstream.reset();
                                }
                                break;
                            }
                        }
                        // it's not the boundary, so continue
                        i = 0;
                    }

                    // Bad-character shift from mismatch position i and the table entry of the
                    // mismatched byte. With boundary "--abcd" (bl 6), a mismatch at i 5 on 'x'
                    // gives what 6, skipping the whole window; a shift under 2 advances one byte.
                    what = i + 1 - bnd_char_position[curbuf[i] & 0x7f];
                    if (what < 2) {
                        sinputstream.reset();
                        skipStream(sinputstream, 1);
                        // Keeps the byte before the old window and the old window's first byte,
                        // the two bytes just before the next window, for the line-ending check.
                        if (prevSize >= 1) {
                            previnbuf[0] = previnbuf[prevSize - 1];
                            previnbuf[1] = curbuf[0];
                            prevSize = 2;
                        } else {
                            previnbuf[0] = curbuf[0];
                            prevSize = 1;
                        }
                    } else {
                        delta_i = what;
                        sinputstream.reset();
                        skipStream(sinputstream, delta_i);
                        // After skipping delta_i bytes, the window's first delta_i bytes now
                        // precede the next window; swapping arrays avoids a copy, and prevSize
                        // says how many are valid.
                        stamp = curbuf;
                        curbuf = previnbuf;
                        previnbuf = stamp;
                        prevSize = delta_i;
                    }
                    first = 0;
                }
                
                // create the body part
                MyByteArrayInputStream in = sinputstream.newMyStream(b_strt, b_end);
                Part mimeBodyPart = new Part(in);
                try {
                    in.close();
                } catch (IOException iioe) {
                }
                addBodyPart(mimeBodyPart);
            }
        } catch (IOException ioex) {
            throw new IOException("IO error when parse from stream");
        } catch (Exception ee) {
            throw ee;
        } finally {
            try {
                sinputstream.close();
            } catch (IOException cex) {
            }
        }
        hasParsed = true;
    }

    /**
     * Reads lines until one equals the boundary after trailing spaces and tabs are cut; a closing
     * delimiter or end of data first throws.
     */
    private void skipFirstBoundary(MyByteArrayInputStream in) throws IOException {
        
        String nextLine = null;
        do {
            nextLine = in.readLine();
            if (nextLine == null) {
                break;
                
            } else { // RFC 2046 states that trailing whitespace
                     // is allowed
                     // after the boundary string
                int i = nextLine.length() - 1;
                for (; i >= 0; i--) {
                    char c = nextLine.charAt(i);
                    if (!(c == ' ' || c == '\t')) {
                        break; // breaking out of for loop
                    }
                }
                nextLine = nextLine.substring(0, i + 1);
            }
            
            if (nextLine.equals(boundary)) {
                break;
            }
            
            // A line like "--abc--" is the closing delimiter, so no start boundary exists.
            if (nextLine.length() == boundary.length() + 2
                && nextLine.startsWith(boundary) && nextLine.endsWith("--")) { // something like ....--
                nextLine = null;
                break; // Terminating Boundary
            }
            
        } while (true);
        if (nextLine == null) {
            throw new IOException("Missing start boundary");
        }
    }

    /**
     * Reads the next len bytes into in-memory buf,
     * starting at offset off in memory buf
     *
     * @param  in        InputStream to read from
     * @param  buf       buffer
     * @param  off       offset to read from
     * @param  len       number of bytes to read
     * @return                  int number of bytes read, or EOF
     * @exception       IOException if an I/O error has occurred
     */
    private int readStream(InputStream in, byte[] buf, int off, int len)
        throws IOException {

        if (len == 0) {
            return 0;
        }

        int total = 0;
        int bsize = len;
        while (len > 0) {
            bsize = in.read(buf, off, len);
            if (bsize <= 0) { // should never be zero
                break;
            }
            off += bsize;
            total += bsize;
            len -= bsize;
        }

        // Nothing read yields -1, matching InputStream's end-of-stream value.
        if (total <= 0) {
            total = -1;
        }

        return total;
    }

    /**
     * Skips the next skipSize bytes
     *
     * @param  in             InputStream to read from
     * @param  skipSize       number of bytes to skip
     * @exception        IOException if an I/O error has occurred
     */
    private void skipStream(InputStream in, long skipSize) throws IOException {
        long chunk;
        // A skip of 0 means no progress; anything left over throws.
        while (skipSize > 0 && (chunk = in.skip(skipSize)) > 0) {  
            // stop if chunk <= 0
            skipSize -= chunk;
        }
        if (skipSize > 0) { // got stuck
            throw new IOException("can't skip: " + skipSize);
        }
    }

    /**
     * Converting String to bytes.
     *
     * @param s         the string to be converted
     * @return          the bytes
     */
    private static byte[] getBytesFromString(String s) {
        // Each char keeps only its low 8 bits.
        char[] chars = s.toCharArray();
        int size = chars.length;
        byte[] bytes = new byte[size];
        for (int i = 0; i < size;) {
            bytes[i] = (byte) chars[i++];
        }
        return bytes;
    }
    
    /**
     * This operation is meant to forcibly close the MultipartResponse, releasing its data and parts
     */
    public void close() {
        // hasParsed is untouched: after parsing, getCount returns 0 and getBodyPart throws; before
        // parsing, both throw IOException.
        data = null;
        parts = null;
    }

}
