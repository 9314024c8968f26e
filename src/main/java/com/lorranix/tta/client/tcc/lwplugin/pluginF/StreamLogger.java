/*
 * Copies each line of a stream to the debug log until the end of the stream. Any exception ends
 * the loop silently.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamLogger implements Runnable {
	private BufferedReader reader;

	public StreamLogger(InputStream in) {
		// Decodes bytes with the platform's default charset.
		this.reader = new BufferedReader(new InputStreamReader(in));
	}

	public void run() {
		try {
			for (;;) {
				String line;
				line = reader.readLine();
				if (line == null) {
					return;
				}
				
				// Output the line
				DebugLog.logDebug(line);
			}

		}
		catch (Exception e) {
			// An I/O error
		}
	}

}
