/*
 * Encodes the change cipher spec message as the single byte 1; decoding reads one byte and
 * discards it without checking its value.
 */
package app.tls;

import app.DerEncodable;
import app.TlsUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Change cipher spec message, encoded as a single byte
 */
class ChangeCipherSpec implements DerEncodable {

    public void encode(OutputStream os) throws IOException 
    {
    	os.write(1);
    }

    public void decode(InputStream is) throws IOException 
    {
    	TlsUtils.readUint8(is);
    }
    	
    public int encodedLength() 
    {
    	return 1;
    }
}
