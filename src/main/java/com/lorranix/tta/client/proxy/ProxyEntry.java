package com.lorranix.tta.client.proxy;

/**
 * Contains a simple representation of a proxy, comprising a host entry and port.
 * 
 */
class ProxyEntry
{
    private ProxyFinderApplet proxyReference;
    /** The host entry of the proxy. */
    public int host;
    /** The port number of the proxy. */
    public int port;

    /**
     * Creates a ProxyEntry from the nominated host-entry and port-entry.
     * 
     * @param proxyReference the reference to the proxy
     * @param ho the host
     * @param po the port number
     */
    ProxyEntry(ProxyFinderApplet proxyReference, int ho, int po)
    {
        // The constructor stores its arguments as given, with no range check on host or port.
        this.proxyReference = proxyReference;
        host = ho;
        port = po;
    }
}
