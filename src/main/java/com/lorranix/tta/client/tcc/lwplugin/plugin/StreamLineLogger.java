/*
 * Reads an input stream line by line on a Runnable thread and writes each line to the debug log.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.support.DebugLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamLineLogger
    implements Runnable
{
    private BufferedReader reader;

    public StreamLineLogger(InputStream inputStream) {
	this.reader = new BufferedReader(new InputStreamReader(inputStream));
    }
    
    public void run() {
	try {
	    for (;;) {
		String line = reader.readLine();
		// A null line means the stream has ended; any exception also ends the loop, silently.
		if (line == null) {
		    break;
		}
		DebugLog.debug(line);
	    }
	}
	catch (Exception ex) {
	    // Drop out.
	}
    }
}
