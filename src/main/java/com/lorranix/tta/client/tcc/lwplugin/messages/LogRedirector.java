package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
	System.out and System.err can be redirected to a log file by creating
	a LogRedirector.  restore() can be used to restore the original state
	of the Java System streams.
*/
class LogRedirector {
	private FileOutputStream fileStream;
	private PrintStream savedOut;
	private PrintStream savedErr;
	
	public LogRedirector(String fileName) {
		try {
			fileStream = new FileOutputStream(fileName);
			PrintStream redirectedStream = new PrintStream(new BufferedOutputStream(fileStream));

			savedOut = System.out;
			savedErr = System.err;
			
			System.setErr(redirectedStream);
			System.setOut(redirectedStream);
			
			// Print some test data

			System.out.println("Stdout test");
			System.err.println("Stderr test");
		} catch (IOException ioe) {
		}
	}
	
	public void restore() {
		if (fileStream != null) {
			// Write out anything still buffered before the file is closed
			System.out.flush();
			System.err.flush();
			System.setOut(savedOut);
			System.setErr(savedErr);
			try {
				fileStream.close();
				fileStream = null;
			} catch (IOException ioe) {}
		}
	}
}
