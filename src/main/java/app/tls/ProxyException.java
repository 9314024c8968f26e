/*
 * An IOException subtype with an optional message, so any IOException handler also catches it.
 */
package app.tls;

import java.io.IOException;

public class ProxyException extends IOException
{
    public ProxyException()
    {
        super();
    }
    
    public ProxyException(String s)
    {
        super(s);
    }
}
