/*
 * Copies a classpath resource, found through this class's loader, into a file in 64 KiB chunks and
 * returns whether the copy finished, logging a warning when it does not.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceDownloader {

    public boolean copyResourceToFile(String resource, String destinationFilename) throws IOException {
        boolean successful = true;
        // The destination is opened before the resource is looked up and outside the try, so a
        // file that cannot be opened throws to the caller instead of returning false.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFilename));
        InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        int BUFFERSIZE = 0x00010000; // 64k
        byte[] buffer = new byte[BUFFERSIZE];
        int n;
        try {
            // If the resource is missing, in is null, this read throws, and the result becomes
            // false.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            out.close();
            // end of the resource is signalled through EOFException
            throw new EOFException();
        } catch (EOFException ex) {
            // successful
        } catch (Exception ex) {
            successful = false;
            ClientLog.warn("Failed to download client", ex);
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // the copy result is already decided
            }
            if (in != null) {
                // An IOException from this close reaches the caller even after a successful copy.
                in.close();
            }
        }
        return successful;
    }
}
