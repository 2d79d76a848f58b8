package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Part {

    protected final static class Header {

        private String name; // The Header name

        private String value; // The Header value

        public String getName() { return name; }

        public Header(String line) {
            if (line == null || line.length() == 0 || line.equals("")) {
                name = "";
                value = null;
            } else {
                // Separate line to NAME and VALUE at first COLON
                int k = line.indexOf(':');
                if (k >= 0) {
                    name = line.substring(0, k).trim();

                    // If there is whitespace after the colon preceding the
                    // value, skip past that
                    int i = k + 1;
                    for (; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (!(c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
                            break;
                        }
                    }

                    value = line.substring(i);
                } else {
                    name = line.trim();
                    value = null;
                }
            }
        }
    }

    private List<Header> headerlist = new ArrayList<Header>();

        private InputStream contentStream;

    /**
     * Reading headers moves pis past the blank line, so the content stream runs from there to the
     * part's end.
     */
    public Part(MyByteArrayInputStream pis) throws IOException {
            getHeaders(pis);

            // get the Input Stream
            contentStream = pis.newMyStream(pis.getPosition(), -1);

        }

        /**
         * Get the "Content-Type" header field.
         *
         * @return  Content-Type header field String
         */
        public String getContentType() throws Exception {
            // Defaults to text/plain when absent.
            String s = getHeader("Content-Type");
            if (s == null) {
                s = "text/plain";
            }
            return s;
        }

        /**
         * Get an InputStream to the part's content data.
         * The stream is available in binary format.
         *
         * @return          binary content stream
         */
        public InputStream getContentStream() throws Exception {

            if (contentStream == null) {
                throw new Exception("No MimeBodyPart content");
            }

            return contentStream;
        }

        /**
         * Populate all headers
         *
         * @param pis          MyByteArrayInputStream
         */
        public void getHeaders(MyByteArrayInputStream pis) throws IOException {

            // A header is stored only when the next non-continuation line arrives; the blank line
            // ending the headers is never stored.
            String line = null;
            String prevline = null; // the previous header line, as a string

            // Lines starting with whitespace are continuation lines and are
            // joined to the previous header line. Reading stops at the first
            // empty line or at the end of the stream.
            StringBuffer lineBuffer = new StringBuffer();

            try {
                do {
                    line = pis.readLine();

                    // most has space in the first character
                    if (line != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                        // a continuation line, append the line
                        if (prevline != null) {
                            // The first continuation moves the pending line into the buffer;
                            // continuations are joined with "\r\n".
                            lineBuffer.append(prevline);
                            prevline = null;
                        }
                        lineBuffer.append("\r\n");
                        lineBuffer.append(line);
                    } else {
                        // Now process header fields from the previous
                        // iteration.
                        if (prevline != null) {
                            headerlist.add(new Header(prevline));
                        } else if (lineBuffer.length() > 0) {
                            headerlist.add(new Header(lineBuffer.toString()));
                            lineBuffer.setLength(0);
                        }
                        // Save prevline.
                        prevline = line;
                    }
                } while (line != null && line.length() > 0);
            } catch (IOException iioex) {
                throw new IOException("Error when get headers from input stream");
            }
        }

        /**
         * Get the value of the header.
         * @param name
         * @return Return the value of the header with specified name
         */
        public String getHeader(String name) {

            Header h = null;
            Iterator<Header> e = headerlist.iterator();
            while (e.hasNext()) {
                h = e.next();
                // First match wins, case-insensitively; a null name throws NullPointerException.
                if (name.equalsIgnoreCase(h.getName())) {
                    return h.value;
                }
            }

            return null;
        }
}
