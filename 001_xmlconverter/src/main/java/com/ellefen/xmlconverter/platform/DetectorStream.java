/*
 * Reads up to four leading bytes to find a byte order mark, returns the encoding name the mark
 * implies, and pushes back every byte after the mark so that later reads begin at the content.
 * getEncoding has to be the first read, because the pushback buffer holds exactly MAX_PROLOG
 * bytes. A null result means no mark was found or fewer than two bytes were read.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.FileHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 *
 * Wrapper for InputStream to detect Byte Order Mark (BOM) at start of stream.
 *
 */
class DetectorStream extends PushbackInputStream {
    private static final int MAX_PROLOG = 4;

    private byte[] m_prolog;
    private int m_count;
    private int m_bomCount;

    public DetectorStream(InputStream is) {
        super(is, MAX_PROLOG);
    }

    /**
     * The tests run in order, so FF FE 00 00 is taken as UTF-32LE before the UTF-16LE case is
     * reached, while FF FE 41 00 is UTF-16LE. Each helper records the mark's length through skip.
     */
    String getEncoding() throws IOException {
        try {
            m_prolog = new byte[MAX_PROLOG];
            m_count = FileHelpers.fullRead(this, m_prolog, 0, m_prolog.length);

            if (m_count < 2) {
                return null;
            }

            if (m_prolog[0] == (byte)0xfe && m_prolog[1] == (byte)0xff) {
                return UTF16BE();
            } else if (m_count >= 3 && m_prolog[0] == (byte)0xef && m_prolog[1] == (byte)0xbb && m_prolog[2] == (byte)0xbf) {
                return UTF8();
            } else if (m_prolog[0] == (byte)0xff && m_prolog[1] == (byte)0xfe) {
                if (m_count >= 4 && m_prolog[2] == 0 && m_prolog[3] == 0) {
                    return UTF32LE();
                } else {
                    return UTF16LE();
                }
            } else if (m_count >= 4 && m_prolog[0] == 0 && m_prolog[1] == 0 && m_prolog[2] == (byte)0xfe && m_prolog[3] == (byte)0xff) {
                return UTF32BE();
            } else {
                if (BOMDetector.getTestMode()) {
                    System.out.println("No BOM detected.");
                }
                return null;
            }
        } finally {
            // Runs on every path. For EF BB BF 3C, four bytes are read and three belong to the
            // mark, so one byte is unread. On a first call with no mark, m_bomCount is zero and
            // every byte read goes back.
            if (m_count > m_bomCount) {
                unread(m_prolog, m_bomCount, m_count - m_bomCount);
            }
        }
    }

    private String UTF8() {
        if (BOMDetector.getTestMode()) {
            System.out.println("UTF8 BOM detected.");
        }

        skip(3);
        return "UTF-8";
    }

    private String UTF32LE() {
        if (BOMDetector.getTestMode()) {
            System.out.println("UTF32 BOM detected.");
        }
        skip(4);
        return "UTF-32LE";
    }

    private String UTF16LE() {
        if (BOMDetector.getTestMode()) {
            System.out.println("UTF16 BOM detected.");
        }
        skip(2);
        return "UTF-16LE";
    }

    private String UTF32BE() {
        if (BOMDetector.getTestMode()) {
            System.out.println("UTF32BE BOM detected.");
        }
        skip(4);
        return "UTF-32BE";
    }

    private String UTF16BE() {
        if (BOMDetector.getTestMode()) {
            System.out.println("UTF16BE BOM detected.");
        }

        skip(2);
        return "UTF-16BE";
    }

    /**
     * Only records the mark's length; the bytes are already consumed, and the finally block in
     * getEncoding unreads the rest.
     */
    private void skip(int count) {
        m_bomCount = count;
    }
}
