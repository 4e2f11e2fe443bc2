/*
 * Wraps an IOException from reading or rebuilding a MED file, keeping it as the cause.
 */
package com.dallatec.record.error;

import java.io.IOException;

/**
 * Reading a MED file failed below the format, for example because the file is missing.
 */
public final class RecordIOException extends IOException {

    public RecordIOException(IOException cause) {
        super(cause);
    }
}
