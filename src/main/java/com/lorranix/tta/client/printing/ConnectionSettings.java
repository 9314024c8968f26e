/*
 * Holds the settings of one printer connection, namely printer, port and driver details plus
 * complete and default flags, set and read through plain accessors; each instance is tied to the
 * WinPrintJob passed to its package-private constructor.
 */
package com.lorranix.tta.client.printing;

class ConnectionSettings {
   	 
    private String printerName;
    private String portName;
    private String driverPath;
    private String driverName;  
    /**
     * Both flags start as false until a setter changes them.
     */
    private boolean complete;
    private boolean defaultPrinter;
    private WinPrintJob owner = null;
    
    // Manipulate the member variables 
    public void setPrinterName(String s) {printerName = s;}
    public void setPortName(String s) {portName = s;}
    public void setDriverPath(String s) {driverPath = s;}
    public void setDriverName(String s) {driverName = s;}
    public void setComplete(boolean b) {complete = b;}
    public void setDefaultPrinter(boolean b) {defaultPrinter = b;}
    public String getPrinterName() {return printerName;}
    public String getPortName() {return portName;}
    public String getDriverPath() {return driverPath;}
    public String getDriverName() {return driverName;}
    public boolean isComplete() {return complete;}
    public boolean isDefaultPrinter() {return defaultPrinter;}
    
    ConnectionSettings(WinPrintJob owner) {
            this.owner = owner;
        }
  }
