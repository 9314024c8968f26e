package app.tls;

import java.io.IOException;

/**
 * TLS protocol exception.
 */
public class TlsException extends IOException
{
    /**
     * Create a generic TlsException with no message.
     */
    public TlsException()
    {
        super();
    }
    
    /**
     * Create a TlsException with the specified message.
     * 
     * @param   message The message to associate with this exception.
     */
    public TlsException(
        String message)
    {
        super(message);
    }
}
