package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A simple class which reads an {@link InputStream} line by line
 * and logs each line to the local {@link ClientLog}.
 * 
 */
class StreamLogger implements Runnable {

	private BufferedReader in;

	public StreamLogger(
			InputStream stream) {
		
		// Decodes with the platform default charset.
		this.in = new BufferedReader(
				new InputStreamReader(stream));
	}

	public void run() {
		try {
			String line;
			// Reads to the end of the stream. Any exception, including a closed stream, just ends
			// the loop.
			while ((line = in.readLine()) != null) {
				ClientLog.debug(line);
			}
		} catch (Exception e) {
			// stream has closed, finish.
		}
	}

}
