/*
 * Decompresses a whole byte array in memory. It reads 8 KB chunks into a growing buffer, wraps any
 * IOException in a BrotliException, and treats empty output as a failure.
 */
package com.talvetra.momo.brotlij;

import com.talvetra.momo.brotlij.exception.BrotliEmptyOutputException;
import com.talvetra.momo.brotlij.exception.BrotliException;

import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Brotli decoding, handed on to org.brotli:dec.
 */
public class Brotli {

    public static byte[] decompress(byte[] data) throws BrotliException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BrotliInputStream in = new BrotliInputStream(new ByteArrayInputStream(data))) {
            byte[] buf = new byte[8192];
            // The loop stops once read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // The message is the caught exception's string form, and that exception is kept as the
            // cause.
            throw new BrotliException(String.valueOf(e), e);
        }
        // Because of this check, callers never receive an empty array from a successful call.
        if (out.size() == 0) {
            throw new BrotliEmptyOutputException(null);
        }
        return out.toByteArray();
    }
}
