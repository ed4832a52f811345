/*
 * Shim for MicroEmulator's file roots, switched on with --impl in place of FileSystem: it hands
 * everything on to MicroEmulator's file system, except that openOutputStream(long) overwrites
 * from the offset and keeps the rest of the file, as JSR-75 says, where MicroEmulator cuts the
 * file at the offset.
 */
package org.microemu.cldc.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;

public class OverwritingFileSystem extends FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final String fsRoot = (String) parameters.get(fsRootConfigProperty);
        ImplFactory.registerGCF("file", new FileSystemConnectorImpl(fsRoot) {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new FileSystemFileConnection(fsRoot, name.substring(PROTOCOL.length()), this) {
                    /**
                     * MicroEmulator's stream from the offset cuts the file there; closing this
                     * one writes back what lay beyond the bytes written.
                     */
                    public OutputStream openOutputStream(long byteOffset) throws IOException {
                        ByteArrayOutputStream rest = new ByteArrayOutputStream();
                        InputStream in = openInputStream();
                        try {
                            in.skip(byteOffset);
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                rest.write(buffer, 0, n);
                            }
                        } finally {
                            in.close();
                        }
                        final byte[] tail = rest.toByteArray();
                        final OutputStream out = super.openOutputStream(byteOffset);
                        return new OutputStream() {
                            private int written = 0;

                            public void write(int b) throws IOException {
                                out.write(b);
                                written++;
                            }

                            // Until close, the file ends after the bytes written so far, whereas
                            // under JSR-75 the bytes past them stay in place throughout.
                            public void close() throws IOException {
                                if (written < tail.length) {
                                    out.write(tail, written, tail.length - written);
                                }
                                out.close();
                            }
                        };
                    }
                };
            }
        });
        // replacing the file GCF unregistered these two, so they are set again
        ImplFactory.register(FileSystemRegistryDelegate.class,
                new FileSystemRegistryImpl(fsRoot, (String) parameters.get(fsSingleConfigProperty)));
        MIDletSystemProperties.setProperty(detectionProperty, "1.0");
    }
}
