/*
 * Pairs a file name with its parser; open rewinds the parser, and close releases and deletes the
 * parsed file.
 */
package com.calnenex.file.reader;

import com.ecgsdk.file.EcgFileParser;

import java.io.IOException;

/**
 * The ECG file named fileName, as parser has parsed it.
 */
public final class EcgFileSource {
    public String fileName;
    public EcgFileParser parser;

    /**
     * Reading starts over at the first block.
     */
    public void open() {
        // The next block read is the first one. parser must already be set.
        parser.position = parser.dataStart;
    }

    /**
     * Closes the parsed file and deletes its copy. Does nothing while no file is parsed.
     */
    public void close() throws IOException {
        if (parser != null) {
            parser.close();
            // File.delete reports failure by returning false instead of throwing, so the copy can
            // still be there after close.
            parser.file.delete();
        }
    }
}
