/*
 * Runs one search request on a dedicated thread and feeds each reply to a callback. The
 * constructor starts the thread; run sends the query once, then sleeps on the thread object.
 * onRequestComplete, called as the request's listener, copies the entries and result code, derives
 * an admin printing status from them and wakes run through signalWaiter. Run then calls notifyUI,
 * which hands the stored values to the callback and clears uiBusy so the next reply may be stored.
 * The loop ends when stopQuery sets stopped or the callback returns false.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.client.bootstrap.ResponseParser;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.protocol.LdapSearchRequest;
import com.lorranix.tta.client.protocol.ObjectPath;
import com.lorranix.tta.client.protocol.Request;
import com.lorranix.tta.client.protocol.RequestListener;
import com.lorranix.tta.client.protocol.SearchSpec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends a search query from its own thread and passes each response, together
 * with the admin printing status found in it, to a DelayedQueryCallback.
 * The thread keeps going until it is stopped or the callback returns false.
 */
public class DelayedQueryListener implements Runnable, RequestListener {

    // instance identifier;
    private static int instanceCount;

    /**
     * Taken from the shared instance counter, so each listener's thread gets a distinct name
     * suffix.
     */
    private int listenerId;
    private Thread thread;
    private boolean stopped;
    private DelayedQueryCallback callback; 
    /**
     * Set by sendQuery and cleared by stopQuery; run sends only while it is false.
     */
    private boolean querySent = false; //initialy no query sent
    /**
     * Set by parseAdminConfig when an entry lacks the status attribute and reset before each scan
     * of a reply.
     */
    private boolean adminConfigMissing=false;
    private Transport sender;
    private ObjectPath queryTarget;
    private LdapSearchRequest currentQuery;
    private SearchSpec options;
    /**
     * Replaced by the request's status on each accepted response.
     */
    private int responseState = 1;
    /**
     * Stays -1 until a reply carries a status in the range -1..3; computeAdminStatus returns it
     * unchanged when a reply holds none.
     */
    private int adminStatus = -1;
    private Vector responseData;
    /**
     * -1 means the last reply had no entry vector.
     */
    private int responseCount = -1;
    /**
     * Guards uiBusy, which onRequestComplete sets before overwriting the reply fields and notifyUI
     * clears after the callback, so a newer reply cannot replace data the callback is still
     * reading.
     */
    private Object uiLock = new Object();
    private boolean uiBusy = false;
    /**
     * Records a signal sent before run reaches wait(); run skips the wait when it is set.
     */
    private boolean wakeupPending = false;

    public DelayedQueryListener(DelayedQueryCallback callback, Transport sender,
				ObjectPath target) {
	// With no search options the full constructor substitutes a default SearchSpec.
	this(callback, sender, target, null);
    }

    public DelayedQueryListener(DelayedQueryCallback callback, Transport
				sender, ObjectPath target, SearchSpec options) {
	listenerId = ++instanceCount;
	stopped = false;
	this.callback = callback;
	this.sender = sender;
	this.queryTarget = target;
	this.options = options;
	if (this.options == null) {
	    this.options = new SearchSpec(false, 1);
	}

	DebugLog.log(DebugLog.LEVEL_TRACE,
		     "DStoreListener<init>: starting thread");
	// The thread starts inside the constructor, so run may already be sending the query before the
	// constructor returns.
	thread = new Thread(this, new String("DStoreListener_" +
					     listenerId));
	thread.start();
    }


    public boolean notifyUI() {
	int level = DebugLog.LEVEL_TRACE;

	// The callback runs on the listener thread outside uiLock; uiBusy is cleared only after it
	// returns.
	boolean ret = callback.onQueryResult(this, responseCount, 
					     responseData, responseState,
					     adminStatus);
	DebugLog.log(level,"DStoreListener.notifyUI(wait): " + 
		     Thread.currentThread().getName());
	synchronized(uiLock) {
	    DebugLog.log(level,"DStoreListener.notifyUI(process): " + 
			 Thread.currentThread().getName());
	    uiBusy = false;
	    uiLock.notifyAll();
	}
	return ret;
    }
    

    /**
     * Cause the thread's run() method to gracefully (your mileage may vary) exit and go away.
     */
    public void stopQuery() {
	DebugLog.log(DebugLog.LEVEL_TRACE, "DStoreListener.stopQuery(in)"
		     +(thread != null));
	// stopped is written without a lock and read by run at the loop top and after waking;
	// notifyAll is called under the thread's monitor, as Object.notifyAll requires.
	stopped = true;
	if(thread != null) {
	    synchronized(thread) {
		if (thread.isAlive()) {
		    thread.notifyAll();
		}
	    }
	}
	DebugLog.log(DebugLog.LEVEL_TRACE, "DStoreListener.stopQuery(out)"
		     +(thread != null));
	querySent = false;
    }

    /**
     * Sends the query once, then waits for responses and hands each one to
     * the callback until stopped.
     */
    public void run() {
	DebugLog.log(DebugLog.LEVEL_TRACE,
		     "DStoreListener.run(in): "+stopped);
	while(!stopped) {
	    
	    // The wakeupPending check and the wait share this monitor with signalWaiter, so a reply
	    // that arrives between sending and waiting is not lost.
	    synchronized(thread) {
		try {
		    DebugLog.log(DebugLog.LEVEL_TRACE,
				 "DStoreListener.run: sending query");
		    if(!querySent){
			sendQuery(); //send query only once within a thread session
			DebugLog.log(DebugLog.LEVEL_TRACE,
				     "DStoreListener.run: sent query, waiting");
		    }
		    else{
			DebugLog.log(DebugLog.LEVEL_TRACE,
				     "DStoreList.run: query sent");
		    }
		    DebugLog.log(DebugLog.LEVEL_TRACE,
				 "DStoreListener.run: waiting");
		    if(!wakeupPending) {
			thread.wait();
		    }
		} catch(InterruptedException ex) {
		    // interrupted, doesn't matter
		}
		// Cleared after every wake, interrupts included, so several signals before the next wait
		// collapse into one pass.
		wakeupPending = false;
	    }
	    DebugLog.log(DebugLog.LEVEL_TRACE,
			 "DStoreListener.run(woken): "+stopped);

	    // Checked right after waking because stopQuery also wakes the thread, and a stop must not
	    // deliver the stored reply.
	    if (stopped) {
		// exit immediately.
		break; 
	    }

	    // A false return from the callback ends the thread.
	    if (!notifyUI()) {
		break;
	    }
	    
	    if(stopped) break;
	    DebugLog.log(DebugLog.LEVEL_TRACE, 
			 "DStoreListener.run(notified): "+stopped);
	    if(stopped){
		break;
	    }	    
	}
    }

    private void sendQuery() {
	// Detaching from an earlier request keeps its late replies away; onRequestComplete also drops
	// any request other than currentQuery.
	if (this.currentQuery != null) {
	    this.currentQuery.removeListener(this);
	}
	DebugLog.log(DebugLog.LEVEL_TRACE, 
		     "DStoreListener.sendQuery: QUERY_SEARCH");
	try {
	    currentQuery =new LdapSearchRequest(queryTarget,options,
						11);
	} catch (NullPointerException ex) {
	    DebugLog.log(DebugLog.LEVEL_TRACE, 
			 "DStoreListender.sendQuery: " + ex);
	}
	currentQuery.addListener(this);	
	// The listener is attached before the command goes out, so the request already has it when
	// sent.
	this.sender.sendCommand(currentQuery);
	querySent = true; //query is sent!!!!!
    }


    // run may not be sleeping yet: need to wakeup
    private void signalWaiter(boolean wakeup) {
        
        // Sets the flag under the same monitor run waits on, so run either sees the flag before
        // waiting or is woken by notifyAll.
        synchronized(this.thread) {
            wakeupPending = true;
            thread.notifyAll();
        }
    }
	



    /**
     * Notifies us when a sough data item is found.
     */
    public void onRequestComplete(Request request) {
	DebugLog.log(DebugLog.LEVEL_WARN, " responseReceived: " + 
		     Thread.currentThread().getName());
	// Replies for any request other than the current one are ignored.
	if (request != currentQuery) {
	    DebugLog.log(DebugLog.LEVEL_TRACE, 
			 "Listener: responseReceived dumped abandoned query");
	    return;
	}
	
	this.responseState = request.getStatus();
	synchronized(uiLock) {
	    // Blocks until notifyUI has delivered the previous reply, so stored fields are not
	    // replaced mid-delivery.
	    while (uiBusy) {
		try {
		    DebugLog.log(DebugLog.LEVEL_WARN, 
				 " responseReceived(aboutToWait): " + 
				 Thread.currentThread().getName());
		    uiLock.wait();
		} catch (InterruptedException ex) {
		    // woke up -- keep trying
		} 
		
	    }
	    uiBusy = true;
	    DebugLog.log(DebugLog.LEVEL_WARN, 
			 " responseReceived(processing): " + 
			 Thread.currentThread().getName());
	    Vector rv = request.getEntries();
	    if (rv != null) {
		// Vector.clone is a shallow copy: the callback gets its own vector, but the entries are
		// shared with the request.
		responseData = (java.util.Vector) rv.clone();
		responseCount = currentQuery.getResultCode();
	    } else {
		responseData = null;
		responseCount = -1;
	    }
	    // Reset before each scan; parseAdminConfig sets it again for any entry lacking the status
	    // attribute.
	    adminConfigMissing = false;
	    // With all three change arrays null, only the scan-the-whole-data branch of
	    // computeAdminStatus runs.
	    adminStatus = this.computeAdminStatus(request, responseData, 
						  responseState,null,null,null); 
	    DebugLog.log(DebugLog.LEVEL_WARN, 
			 " settingQueryRet admin status : " + adminStatus);
	}
	signalWaiter(true);
    }

    private int computeAdminStatus(Request request, Vector data, 
				   int queryResponseState,
				   AsadObject[] changed, 
				   AsadObject[] added, 
				   AsadObject[] deleted) {
	// -2 marks no status found; it lies below the valid range NOT_SET (-1) to 3.
	int tempStatus = -2;
	int oldTempStatus = -2;
	
	if(changed == null && added == null && deleted == null) {
	    // scan just this data set.
	    DebugLog.log(DebugLog.LEVEL_TRACE, " ADMIN new data ");
	    // A null data vector is scanned as empty, which leaves tempStatus at -2.
	    Enumeration elements = (data != null) ? data.elements()
		: new Vector().elements();
	    if (!elements.hasMoreElements()) {
		DebugLog.log(DebugLog.LEVEL_WARN, "ADMIN empty data ");
	    }
	    while (elements.hasMoreElements()) {
		AsadObject o = (AsadObject) elements.nextElement();
		// Each in-range value replaces the running one and anything else falls back to the last
		// valid value, so the last valid entry wins. Example: entries giving 2, -2, 7 end with 2.
		tempStatus = parseAdminConfig(o);
		if (tempStatus >= 
		    com.lorranix.tta.client.printing.PrinterInfo.NOT_SET 
		    && tempStatus <= 3) {
		    oldTempStatus = tempStatus;
		} else {
		    tempStatus = oldTempStatus;
		}
	    
	    }		
	} else {
	    DebugLog.log(DebugLog.LEVEL_TRACE, " ADMIN changed data ");
	    // The changed array follows the same last-valid-wins rule as a full data set.
	    if (changed != null) {
		DebugLog.log(DebugLog.LEVEL_TRACE, 
			     "ADMIN changed "+changed.length);
		for (int x = 0; x<changed.length; x++) {
		    tempStatus = parseAdminConfig(changed[x]);
		    if (tempStatus >= 
			com.lorranix.tta.client.printing.PrinterInfo.NOT_SET
			&& tempStatus <= 3) {
			oldTempStatus = tempStatus;		    
		    } else {
			tempStatus = oldTempStatus;
		    }
		}
	    }
	    // Added and deleted entries are only logged and do not affect the status.
	    if (added != null) {
		DebugLog.log(DebugLog.LEVEL_TRACE, 
			     "Error ADMIN new "+added.length);
	    }
	    if (deleted != null) {
		DebugLog.log(DebugLog.LEVEL_TRACE, 
			     "Error ADMIN del "+deleted.length);
	    }
	}
	// no valid status found: keep the previous one.
	if (tempStatus >= 
	    com.lorranix.tta.client.printing.PrinterInfo.NOT_SET && 
	    tempStatus <= 3) {
	    return tempStatus;
	} else {
	    // Example: with no entries tempStatus stays -2, so a prior status of 1 is returned again.
	    return adminStatus;
	}
    }

    private int parseAdminConfig(AsadObject configObject) {
	int retVal = -2;
	// A missing status attribute returns -2 and flags the config as missing.
	Hashtable attributes = ResponseParser.toHashtable(configObject);
	String strStatus = (String) attributes.get(
	         "lorranix-config-host-localprinting-status");

	if (strStatus == null) {
	    this.adminConfigMissing = true;
	    return -2;
	}
	DebugLog.log(DebugLog.LEVEL_WARN, " parseAdmin called with "+configObject);
	DebugLog.log(DebugLog.LEVEL_WARN, 
		     "ADMIN parseAdmin val "+strStatus);
	Enumeration i = attributes.elements();
	// Each value is cast to String, so a non-String attribute value ends the call with a
	// ClassCastException.
	while (i.hasMoreElements()) {
	    String v = (String) i.nextElement();
	    DebugLog.log(DebugLog.LEVEL_WARN, "ADMIN parseAdmin ele "+v);
	}	    

	if( strStatus != null ) {
	    try {
		// A non-integer value leaves retVal at -2, which callers treat as no status; any integer
		// is returned as is, even outside -1..3, leaving range checks to the caller.
		retVal = Integer.parseInt(strStatus);
		DebugLog.log(DebugLog.LEVEL_TRACE, 
			     "lorranix-printing-status val: "+retVal);
		DebugLog.log(DebugLog.LEVEL_WARN, 
			     "ADMIN parseAdmin status "+retVal);
	    } catch ( NumberFormatException nfe ) {
		// trap value and continue as parse error
		DebugLog.log(DebugLog.LEVEL_TRACE, "parseAdmin: "+ nfe);
	    }
	}
	return( retVal );
    }
}
