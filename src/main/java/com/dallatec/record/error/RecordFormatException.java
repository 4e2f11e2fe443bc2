/*
 * Thrown by RecordReader.open when no MED header can be read.
 */
package com.dallatec.record.error;

import java.io.IOException;

/**
 * The file does not start with a MED header, or its header is cut short.
 */
public final class RecordFormatException extends IOException {

    public RecordFormatException(String message) {
        super(message);
    }
}
