package com.lorranix.tta.client.tcc.lwplugin.pluginJ;

import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceDownloader {

	/**
	 * Downloads a file from a resource and saves it to the given path.
	 * 
	 * @param resourceName
	 *            - name of the resource
	 * @param path
	 *            - path to download resource to
	 * @return true if successful, otherwise false
	 */
	public boolean downloadResource(String resourceName, String path) throws IOException {		
		// The class loader resolves the name as a classpath path, so it takes no leading slash.
		InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName);

		if (in == null) {
			ClientLog.warn("Unable to Locate " + resourceName);
			return false;
		}

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));

		try {
			byte buf[] = new byte[65536];
			while (true) {
				int read = in.read(buf);
				if (read < 0) {
					// End of data is signalled through an EOFException.
					out.close();
					throw new EOFException();
				}
				// Only the bytes actually read are written, since a read may fill less than the
				// buffer.
				out.write(buf, 0, read);
				out.flush();
			}
		} catch (EOFException e) {
			return true;
		} catch (Exception e) {
			// Read and write failures are logged and return false instead of propagating.
			ClientLog.warn("Failed to download client", e);
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
