/*
 * Ordered list of print jobs with lookups by tfnName; addJob keeps each name to one entry and
 * appends at the end. peekJob and nextTfnName read the head whatever its status, while nextJob
 * scans for the first job whose status is 0. markDone removes a job by name, and dump prints the
 * remaining jobs to standard output.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import java.util.Enumeration;
import java.util.Vector;

public class JobQueue
extends com.lorranix.tta.client.printing.PrintJobs {

    public JobQueue() {
        super(new Vector());
    }

    public boolean addJob(com.lorranix.tta.client.printing.PrintJob aJob) {
        // Duplicates are judged by tfnName, so a different job object with the same name is
        // refused and false is returned.
        if ( (hasJob(aJob)) ) {
            return false; // job was already in queue
        }

        jobs.addElement(aJob);
        return true;
    }

    public boolean removeJob(com.lorranix.tta.client.printing.PrintJob aJob) {
        if (hasJob(aJob)) {
            Log.logInfo("Succesfully removed job "+aJob + " from queue");
            // removeElement drops the first element that equals aJob; for an AppletPrintJob, that
            // is the first entry with the same tfnName.
            jobs.removeElement(aJob);
            dump();
            return true;
        }

        Log.logWarning("Could not remove job "+aJob + " from queue");
        dump();
        return false;

    }

    public boolean hasJob(String tfnName) {
        if (findJob(tfnName) == null) {
            return false;
        }

        return true;
    }

    /**
     * jobToFind must not be null, since its name is read before the search.
     */
    public boolean hasJob(com.lorranix.tta.client.printing.PrintJob jobToFind) {
        if (findJob(jobToFind.getTfnName()) == null) {
            return false;
        }
        return true;
    }

    public Enumeration getJobs() {
        return jobs.elements();
    }

    public com.lorranix.tta.client.printing.PrintJob peekJob() {
        // countReady is the size of the whole list, so this returns the head even when that job is
        // no longer at status 0.
        if (countReady() > 0) {
            return (com.lorranix.tta.client.printing.PrintJob) jobs.elementAt(0);
        }

        return null;
    }

    /**
     * Linear scan in list order that returns the first name match, or null when none matches or
     * the queue is empty.
     */
    public com.lorranix.tta.client.printing.PrintJob findJob(String aTfnName) {
        Enumeration jobEnum = getJobs();
        com.lorranix.tta.client.printing.PrintJob thisJob;

        while (jobEnum.hasMoreElements()) {
            thisJob = (com.lorranix.tta.client.printing.PrintJob)jobEnum.nextElement();
            if (thisJob.getTfnName().equals(aTfnName)) {
                return thisJob;
            }
        }

        return null;
    }

    public int countReady() {
        return jobs.size();
    }

    public void markDone(String aTfnName) {
        com.lorranix.tta.client.printing.PrintJob doneJob = findJob(aTfnName);
        if (doneJob != null) {
            Log.log(Log.DEBUG, "Removing job "+aTfnName);
            removeJob(doneJob);
        }
    }

    public String nextTfnName() {
        if (countReady() > 0) {
            return ((com.lorranix.tta.client.printing.PrintJob)jobs.elementAt(0)).getTfnName();
        }
        return null;
    }

    public String getFirstJobName() {
        return nextTfnName();
    }

    /**
     * Unlike peekJob, this skips jobs whose status is not 0, and returns null when no job is at
     * status 0.
     */
    public com.lorranix.tta.client.printing.PrintJob nextJob() {
            Enumeration jobEnum = jobs.elements();
            com.lorranix.tta.client.printing.PrintJob foundJob;

            while (jobEnum.hasMoreElements()) {
                foundJob = (com.lorranix.tta.client.printing.PrintJob)jobEnum.nextElement();
                // Status 0 marks a job that is ready to print.
                if (foundJob.getStatus() == 0) {
                    EventLogger.logInfo( "Next job is " +
                                         foundJob.getTfnName());
                    return foundJob;
                }
            }

        return null;
    }

    /**
     * Each entry is cast to AppletPrintJob and printed as READY for status 0 and DONE otherwise;
     * cursor is inherited.
     */
    public void dump() {
        Enumeration jobEnum = getJobs();
        com.lorranix.tta.client.printing.PrintJob foundJob = null;

        System.out.println("PendingPrintJobList.  " + countReady() +
                           " pending print jobs.  Next job index is " + cursor);

        while (jobEnum.hasMoreElements()) {
            foundJob = (AppletPrintJob)jobEnum.nextElement();
            System.out.println("\t" + foundJob.getTfnName() + (foundJob.getStatus() == 0 ? " READY" : " DONE"));
        }
    }

}
