/*
 * Describes one printer by name, port, driver name and driver path, given directly or read by
 * index from a ClientPrintJob. Null fields become empty strings, so equals, hashCode and toString
 * need no null checks. Equality and the hash use only the four strings, while the system-printer
 * flag shows only in toString. getLanguage picks PostScript, PCL or Text from the running OS and
 * the driver path.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.printing.ClientPrintJob;

public final class PrinterInfo {
    private String printerName;
    private String port;
    private String driverName;
    private String driverPath;
    private boolean systemPrinter = false;

    /**
     * Builds a printer with the system-printer flag cleared.
     */
    public PrinterInfo(String printerName, String port, String driverName, String driverPath) {
        this(printerName, port, driverName, driverPath, false);
    }

    public PrinterInfo(String printerName, String port, String driverName, String driverPath, boolean systemPrinter) {
        // Because null becomes "", a printer built with null fields equals one built with empty
        // strings.
        this.printerName = (printerName == null)? "": printerName;
        this.port = (port == null)? "": port;
        this.driverName = (driverName == null)? "": driverName;
        this.driverPath = (driverPath == null)? "": driverPath;
        this.systemPrinter = systemPrinter;
    }

    public PrinterInfo(ClientPrintJob job, int printerIndex, boolean systemPrinter) {
        this(job.getPrinterName(printerIndex),
                job.getPrinterPort(printerIndex),
                job.getPrinterDriverName(printerIndex),
                job.getPrinterDriverPath(printerIndex),
                systemPrinter);
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getPort() {
        return port;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPath() {
        return driverPath;
    }

    /**
     * Two printers that differ only in the system flag are equal; hashCode also ignores the flag,
     * so the two stay consistent.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o != null && o instanceof PrinterInfo) {
            PrinterInfo p = (PrinterInfo) o;
            if (!printerName.equals(p.printerName)
                || !port.equals(p.port)
                || !driverName.equals(p.driverName)
                || !driverPath.equals(p.driverPath)) {
                return false;
            }

            return true;
        }

        return false;
    }

    public int hashCode() {
        // XORs the four string hashes. Equal printers get equal hashes, and the same two strings
        // swapped between fields also collide, for example port "a" with driver "b" against port
        // "b" with driver "a".
        return printerName.hashCode() ^ port.hashCode() ^ driverName.hashCode() ^ driverPath.hashCode();
    }

    public String toString() {
        // Builds newline-separated key=value lines. A system printer adds a bare "sy" line after
        // the name, for example "pn=P\nsy\ndp=D\n...".
        StringBuffer buff = new StringBuffer("pn=");
        buff.append(printerName)
                .append((systemPrinter)? "\nsy": "")
                .append("\ndp=")
                .append(driverPath)
                .append("\ndn=")
                .append(driverName)
                .append("\npo=")
                .append(port)
                .append('\n');
        return buff.toString();
    }

    // Derives the printer language from the OS family id, the OS id and the driver.
    public String getLanguage() {
        switch ( PlatformInfo.getOsFamilyId() )
        {
            case PlatformInfo.OS_WINDOWS:
               // After construction driverPath is at least "", so this test always passes.
               if ( driverPath != null )
                {
                    // Only the listed Windows versions yield a language; any other Windows id
                    // falls through to the break and returns null.
                    switch ( PlatformInfo.getOsId() ) 
                    {
                        // On 95, 98 and ME only a pscript.drv driver means PostScript, and
                        // anything else means PCL. On NT4, 2000 and XP the default is PostScript,
                        // and only rasdd.dll or unidrv.dll means PCL. Matching ignores case, so
                        // "PSCRIPT.DRV" counts.
                        case PlatformInfo.WINDOWS_95_ID:
                        case PlatformInfo.WINDOWS_98_ID:
                        case PlatformInfo.WINDOWS_ME_ID:
                                if ( driverPath.equalsIgnoreCase("pscript.drv") )
                                {
                                    return "PostScript";
                                }
                            return "PCL";

                        case PlatformInfo.WINDOWS_NT4_ID:
                                if ( driverPath.equalsIgnoreCase("rasdd.dll") )
                                {
                                    return "PCL";
                                }
                            return "PostScript";

                        case PlatformInfo.WINDOWS_2000_ID:
                        case PlatformInfo.WINDOWS_XP_ID:
                                if ( driverPath.equalsIgnoreCase("unidrv.dll") )
                                {
                                    return "PCL";
                                }
                            return "PostScript";

                    }
                }
                break;
            case PlatformInfo.OS_UNIX:
                return "PostScript";
            case PlatformInfo.OS_MACINTOSH:
                // On Macintosh, a driver path of LaserWriter 300/LS, in any case, gives Text;
                // every other path gives PostScript.
                if (driverPath.equalsIgnoreCase("LaserWriter 300/LS")) {
                    return "Text";
                } else {
                    return "PostScript";
                }        
        }
        // Reached for OS families outside the three cases and for unlisted Windows versions.
        return null;
    }
}
