package com.lorranix.tta.client.platform;

import java.util.StringTokenizer;

public class ConnectionSpec {
  /**
   * String token used to identify toggling of SSL.
   */
  public static final String SSL_TOKEN = "ssl";
  
  private static final int DEFAULT_BUFFER_SIZE = 512;
  
  private String host = null;
  private String port = null;
  private String gateway = null;
  private boolean sslEnabled = false;
  
  /**
   * Constructor for a connection specification.
   * 
   * @param connSpec The connection specification of form
   *                 host:port:gateway[:ssl]
   */
  public ConnectionSpec(String connSpec) {
    parse(connSpec);
  }
  
  public String getHost() {
    return host;
  }
  
  public String getPort() {
    return port;
  }
  
  public String getGateway() {
    return gateway;
  }
  
  public boolean isSslEnabled() {
    return sslEnabled;
  }
  
  /**
   * Parses the connection spec into its constituent parts.
   * 
   * @param connSpec The connection spec string.
   */
  private void parse(String connSpec) {
    // At least three colon-separated fields are needed, or nextToken throws
    // NoSuchElementException. StringTokenizer skips empty fields, so "h::g" yields only two
    // tokens. "host:5427:gw:SSL" enables SSL, since the match ignores case.
    StringTokenizer tokenizer = new StringTokenizer(connSpec, ":");
    host = tokenizer.nextToken();
    port = tokenizer.nextToken();
    gateway = tokenizer.nextToken();
    if (tokenizer.hasMoreTokens()) {
      String toggle = tokenizer.nextToken();
      if (toggle.equalsIgnoreCase(SSL_TOKEN)) {
        sslEnabled = true;
      }
    }
    // ignore anything beyond ssl flag.
  }
}
