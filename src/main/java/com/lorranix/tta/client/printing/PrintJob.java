/*
 * Holds one print job's attributes as strings, copied from a hashtable by fixed attribute keys,
 * along with an integer status that is READY or DONE. loadAttributes fills the fields, accessors
 * and public fields expose them, and logDetails writes every key with its value to the debug log.
 */
package com.lorranix.tta.client.printing;

import java.util.Hashtable;

public class PrintJob {

    public String fileName;
    public String userName;
    public String timestamp;
    public String statusText;
    public String size;
    public String name;
    public String server;
    public String copies;
    public String format;
    public String dnsName;
    public String t3UserName;
    public String tfnName;
    public String printerName;

    /**
     * A new PrintJob has status 0, which is READY, until setStatus changes it.
     */
    public static final int READY = 0;
    public static final int DONE  = 1; 

    /**
     * Separate from statusText: loadAttributes never sets it, while PrintJobs sets READY when
     * adding a job and DONE in markDone.
     */
    public int status;

    // This method filters the Hashtable passed in - only set the entries required
    protected void loadAttributes(Hashtable attrs) {
	// A key absent from the table leaves its field null; a value that is not a String makes the
	// cast throw ClassCastException.
	fileName   = (String) attrs.get("scottaprintfilename");
	userName   = (String) attrs.get("scottaprintusername");
	timestamp  = (String) attrs.get("scottaprinttimestamp");
	statusText = (String) attrs.get("scottaprintstatus");
	size       = (String) attrs.get("scottaprintsize");
	name       = (String) attrs.get("scottaprintname");
	server     = (String) attrs.get("scottaprintserver");
	copies     = (String) attrs.get("scottaprintcopies");
	format     = (String) attrs.get("scottaprintformat");
	dnsName    = (String) attrs.get("scottapeerdnsname");       
	t3UserName = (String) attrs.get("scottaprintt3username");       
	tfnName    = (String) attrs.get("scottaprinttfnname");
	printerName= (String) attrs.get("scottaprintprintername");
    }

    public void setStatus(int s) {
	status = s;
    }

    public int getStatus() {
	return status;
    }

    public String getTfnName() {
	return tfnName;
    }

    public String getFileName() {
	return fileName;
    }

    public String getUserName() {
	return userName;
    }

    /**
     * Builds one "key value" line per attribute, using the same keys loadAttributes reads; null
     * fields appear as the text "null".
     */
    public void logDetails() {
	    StringBuffer buff = new StringBuffer();
	    buff.append("PrintJob: ");
	    buff.append("\n ");
	    buff.append("scottaprintformat");
	    buff.append(" ");
	    buff.append(format);

	    buff.append("\n ");
	    buff.append("scottaprintfilename");
	    buff.append(" ");
	    buff.append(fileName);

	    buff.append("\n ");
	    buff.append("scottaprintusername");
	    buff.append(" ");
	    buff.append(userName);

	    buff.append("\n ");
	    buff.append("scottaprinttimestamp");
	    buff.append(" ");
	    buff.append(timestamp);

	    buff.append("\n ");
	    buff.append("scottaprintstatus");
	    buff.append(" ");
	    buff.append(statusText);

	    buff.append("\n ");
	    buff.append("scottaprintsize");
	    buff.append(" ");
	    buff.append(size);

	    buff.append("\n ");
	    buff.append("scottaprintname");
	    buff.append(" ");
	    buff.append(name);

	    buff.append("\n ");
	    buff.append("scottaprintserver");
	    buff.append(" ");
	    buff.append(server);

	    buff.append("\n ");
	    buff.append("scottaprintcopies");
	    buff.append(" ");
	    buff.append(copies);

	    buff.append("\n ");
	    buff.append("scottapeerdnsname");
	    buff.append(" ");
	    buff.append(dnsName);

	    buff.append("\n ");
	    buff.append("scottaprintt3username");
	    buff.append(" ");
	    buff.append(t3UserName);

	    buff.append("\n ");
	    buff.append("scottaprinttfnname");
	    buff.append(" ");
	    buff.append(tfnName);

	    buff.append("\n ");
	    buff.append("scottaprintprintername");
	    buff.append(" ");
	    buff.append(printerName);

	    buff.append("\n ");
	    buff.append("PrintJob End");
	    
	    DebugLog.log(4, buff.toString());
	}
}
