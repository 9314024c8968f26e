package com.lorranix.tta.client.printing;

class ConnectionSettings {
   	 
    private String address;
    private String username;
    private String password;
    private String realm;  
    private boolean enabled;
    private boolean visible;
    private WinPrintJob owner = null;
    
    // Manipulate the member variables 
    public void setAddress(String s) {address = s;}
    public void setUsername(String s) {username = s;}
    public void setPassword(String s) {password = s;}
    public void setRealm(String s) {realm = s;}
    public void setEnabled(boolean b) {enabled = b;}
    public void setVisible(boolean b) {visible = b;}
    public String getAddress() {return address;}
    public String getUsername() {return username;}
    public String getPassword() {return password;}
    public String getRealm() {return realm;}
    public boolean isEnabled() {return enabled;}
    public boolean isVisible() {return visible;}
    
    ConnectionSettings(WinPrintJob owner) {
            this.owner = owner;
        }
  }
