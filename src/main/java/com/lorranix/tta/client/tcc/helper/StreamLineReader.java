/*
 * Drains a stream, logging each line at debug level until end of stream or the first read error,
 * which ends the loop quietly.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.applet.util.Log;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamLineReader implements Runnable
{
	private BufferedReader reader;

	public StreamLineReader(InputStream in)
	{
		reader = new BufferedReader(new InputStreamReader(in));
	}

	public void run()
	{
		while (true)
		{
			try
			{
				String line = reader.readLine();
				if (line == null)
				{
					break;
				}
				Log.debug(line);
			}
			catch (Exception e)
			{
				break;
			}
		}
	}
}
