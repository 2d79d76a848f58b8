package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Positions are relative to the range start, so sub-streams cut from one array need no copy.
 */
public class MyByteArrayInputStream extends ByteArrayInputStream {
    private int offset = 0;

    public MyByteArrayInputStream(byte[] buf, int offs, int length) {

        super(buf, offs, length);
        this.offset = offs;
    }

    public long getPosition() {

        // pos is absolute in buf; with offs 100 and pos 130 this returns 30.
        return pos - offset;
    }

    /**
     * start and end are relative; end -1 means the end of this stream's range.
     */
    public MyByteArrayInputStream newMyStream(long start, long end) {

        if (end == -1) {
            end = count - offset;
        }
        return new MyByteArrayInputStream(buf, offset + (int) start,
            (int)(end - start));
    }

    /**
     * Bytes become chars by low 8 bits; LF, CR, CRLF or CRCRLF end a line and are dropped. null
     * only at end of data with nothing read; a blank line gives "".
     */
    public String readLine() throws IOException {

        
        char[] buf = new char[128];
        char[] lineBuffer = buf;
        int MAX_BUFF = 512 * 1024;

        int i; // last value read
        char theChar;
        int room = buf.length;
        int offset = 0;
        while ((i = read()) != -1) {

            theChar = (char) i;
            if (theChar == '\r') {
                //mark the ch after \r
                mark(2);

                theChar = (char) read();
                if (theChar == '\r') {
                    theChar = (char) read();
                }
                // With no LF after, rewinds to just past the first CR, so the next read starts
                // there.
                if (theChar != '\n') {// only a single
                //'\r' is read, reset one char
                    reset();
                }
                break;
            } else if (theChar == '\n') {
                break;
            }

            // Grows by doubling up to 512K chars, then by 512K; the local offset hides the field
            // and counts stored chars.
            if (--room < 0) { // no more room
                if (buf.length < MAX_BUFF) {
                    buf = new char[buf.length * 2]; // doubling
                } else {
                    buf = new char[buf.length + MAX_BUFF];
                }
                room = buf.length - offset - 1;
                System.arraycopy(lineBuffer, 0, buf, 0, offset);
                lineBuffer = buf;
            }
            buf[offset++] = theChar;
        }

        // We get here either if we reached EOF, or if we read a valid EOL
        // sequence. We read ahead only if we got '\r' from the above.
        if ((i == -1) && (offset == 0)) {
            return null;
        } else {
            return String.copyValueOf(buf, 0, offset);
        }
    }

}
