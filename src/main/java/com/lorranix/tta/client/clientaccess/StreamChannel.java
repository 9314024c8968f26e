/*
 * Declares a pair of input and output streams for one channel.
 */
package com.lorranix.tta.client.clientaccess;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamChannel {
    public InputStream getInputStream();
    public OutputStream getOutputStream();
}
