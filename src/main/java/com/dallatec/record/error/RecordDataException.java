/*
 * Thrown by RecordReader.readHeader when dataEnd lies past the end of the file.
 */
package com.dallatec.record.error;

import java.io.IOException;

/**
 * The file holds less data than its header covers. MedFileFixer.fix repairs such a file.
 */
public final class RecordDataException extends IOException {

    public RecordDataException(String message) {
        super(message);
    }
}
