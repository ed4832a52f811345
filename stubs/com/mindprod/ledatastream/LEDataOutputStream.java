/*
 * Stand-in for mindprod's LEDataOutputStream, which the MIDlet bundles and no registry serves:
 * written from its callers here, it writes ints and floats little-endian to an OutputStream.
 */
package com.mindprod.ledatastream;

import java.io.IOException;
import java.io.OutputStream;

public class LEDataOutputStream {
    private OutputStream out;

    public LEDataOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        out.write(b, offset, length);
    }

    public void writeInt(int v) throws IOException {
        for (int shift = 0; shift < 32; shift += 8) {
            out.write(v >>> shift);
        }
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
