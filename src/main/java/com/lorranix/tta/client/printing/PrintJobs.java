/*
 * Keeps an ordered list of PrintJob objects built from AsadObject responses and hands out the
 * ready ones in order. Each response becomes a hashtable through ResponseParser and is loaded into
 * a PrintJob; jobs with no file name, with a file name already listed (ignoring case) or, when a
 * user name is given, of another user are skipped. A cursor walks the list for nextTfnName and
 * nextJob, removeJob keeps it on the same job when earlier entries go, and markDone sets DONE so
 * the walks skip a job.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.client.bootstrap.ResponseParser;

import java.util.Enumeration;
import java.util.Vector;

public class PrintJobs {

    protected Vector jobs;
    /**
     * Index of the next job the walks examine; starts at 0.
     */
    protected int cursor;  // Keeps track of where we read last

    /**
     * Keeps only READY jobs and shares the same PrintJob objects, so marking one done here marks
     * it in the source too.
     */
    public PrintJobs(PrintJobs otherjobs) {
	jobs = new Vector();
        for (int i = 0;  i < otherjobs.jobs.size(); i++) {
            PrintJob printjob = otherjobs.getJob(i);
	    // only jobs still marked ready are copied
	    if (printjob.getStatus() == PrintJob.READY) {
		jobs.addElement(printjob);
	    }
	}
    }

    public PrintJobs(Vector vect, String username) {
	jobs = new Vector();
	addJobs(vect, username);
    }

    public PrintJobs(Vector vect) {
	jobs = new Vector();
	addJobs(vect);
    }

    public void addJobs(Vector vect, String userName) {
	for (Enumeration e = vect.elements() ; e.hasMoreElements() ;) {
	    AsadObject obj = (AsadObject) e.nextElement();
	    addJob(obj, userName);
	}
    }

    public void addJobs(Vector vect) {
	addJobs(vect, null);
    }

    public void removeJobs(Vector vect) {
	for (Enumeration e = vect.elements() ; e.hasMoreElements() ;) {
	    AsadObject obj = (AsadObject) e.nextElement();
	    removeJob(obj);
	}
    }

    /**
     * An index at or beyond the size is logged and gives null.
     */
    public PrintJob getJob(int index) {
	int size = jobs.size();
	if (index < size) {
	    return (PrintJob) jobs.elementAt(index);
	}
	else {
	    DebugLog.log(4, 
		"Error PrintJobs.getJob returns null. Requested index "+index+" elements: "+size);
	    return null;
	}
    }

    private void addJob(AsadObject obj, String userName) {
	DebugLog.log(4, 
	    "PrintJobs.add(): "+obj.toString()+" userName: "+userName);
	PrintJob job = new PrintJob();
	job.loadAttributes(ResponseParser.toHashtable(obj));
 	String fileName = job.getFileName();
	if (fileName != null) {
	    if (containsJob(fileName) == false) {
		// a null userName accepts jobs of any user
		if (userName == null || 
		    job.getUserName().equalsIgnoreCase(userName)) {
		    job.logDetails();
		    job.setStatus(PrintJob.READY);
		    jobs.addElement(job); 
		}
		else {
	      	    DebugLog.log(4,
	      		"PrintJobs.add - user name mismatch: "+userName+", "+job.getUserName());
		}
	    }
	    else {
		DebugLog.log(4, 
		    "PrintJobs.add - duplicate "+fileName);
	    }
	}
	else {
	    // fileName is null for admin user, probably
	    DebugLog.log(4, 
		"PrintJobs.add - ignoring packet (admin, probably)");
	}
    }

    private void addJob(AsadObject obj) {
	addJob(obj, null);
    }

    /**
     * Removes only the first job whose file name matches ignoring case. With jobs A, B, C and
     * cursor 2 on C, removing A leaves B, C with cursor 1, still on C; if the job at the cursor is
     * removed, the next one slides into its place.
     */
    private void removeJob(AsadObject obj) {
	DebugLog.log(4, 
	    "PrintJobs.remove(): "+obj.toString());
	PrintJob job = new PrintJob();
	job.loadAttributes(ResponseParser.toHashtable(obj));
 	String fileName = job.getFileName();
	if (fileName != null) {
	    int size = jobs.size();
	    for (int i = 0; i < size; i++) {
		PrintJob item = (PrintJob) jobs.elementAt(i);
		if (item.getFileName().equalsIgnoreCase(fileName)) {
		    jobs.removeElementAt(i);
		    if (i < cursor) {
			cursor--;
			if (cursor < 0) {
			    cursor = 0;
			}
		    }
		    break;
		}
	    }
	}
	else {
	    DebugLog.log(4, 
		"PrintJobs.remove - ignoring packet (admin, probably)");
	}
    }

    private boolean containsJob(String fileName) {
	int size;
	boolean found = false;
	if (jobs == null) {
	    DebugLog.log(8, "PrintJobs.alreadyExists no jobs");
	    return false;
	}
	size = jobs.size();
	for (int i = 0; i < size; i++){
	    PrintJob item = (PrintJob) jobs.elementAt(i);
	    if (found == false && 
		item.getFileName().equalsIgnoreCase(fileName)) {
		found = true;
	    }
	}
	return (found);
    }

    public int countReady() {
	int num = 0;
	for (int i=0; i < jobs.size(); i++) {
	    PrintJob job = (PrintJob) jobs.elementAt(i);
	    if (job.getStatus() == PrintJob.READY) {
		num++;
	    }
	}
	return num;
    }

    /**
     * Tfn names match exactly, unlike file names, and only the first match is marked.
     */
    public void markDone(String tfnName) {
	int size = jobs.size();
	for (int i = 0; i < size; i++) {
	    PrintJob item = (PrintJob) jobs.elementAt(i);
	    if (item.getTfnName().equals(tfnName)) {
		item.setStatus(PrintJob.DONE);
		break;
	    }
	}
    }
	

    /**
     * Returns the tfn name of the next ready job, or null.
     **/
    public String nextTfnName() {
	// The cursor is not moved past a ready job it returns, so repeated calls give the same tfn
	// name until markDone sets that job to DONE; the next call then steps over it.
	String tfnName;
	while (cursor < jobs.size()) {
	    PrintJob job = (PrintJob) jobs.elementAt(cursor);
	    if (job.getStatus() == PrintJob.READY) {
		tfnName = job.getTfnName();
		DebugLog.log(4,
		    "getLaunchInfo using job : " + 
		    job + " tfn " + tfnName);
		return (tfnName);
	    }
	    cursor++;
	}
	DebugLog.log(4, "getLaunchInfo returns null");
	return null;
    }

    /**
     * Unlike nextTfnName, this moves the cursor past the job it returns, so each ready job comes
     * back once.
     */
    public PrintJob nextJob() {
	PrintJob retjob;
	while (cursor < jobs.size()) {
	    PrintJob job = (PrintJob) jobs.elementAt(cursor);
	    cursor++;
	    if (job.getStatus() == PrintJob.READY) {
		retjob = job;
		return (retjob);
	    }
	}
	return null;
    }

    /**
     * Jobs are numbered from 1, and any status other than READY prints as DONE.
     */
    public void dump() {
	    DebugLog.log(8, "PrintJobs: ");
	    int index = 0;
	    for (Enumeration e = this.jobs.elements() ; e.hasMoreElements() ;) {
		index++;
		PrintJob job = (PrintJob) e.nextElement();
		String fileName = job.getFileName();
		String status;
		int cursorStatus = job.getStatus();
		if (cursorStatus == PrintJob.READY) {
		    status = "READY";
		}
		else {
		    status = "DONE";
		}
		DebugLog.log(8, "Job " + index + ": " + 
		    fileName + " : " + status);
	    }
    }
}
