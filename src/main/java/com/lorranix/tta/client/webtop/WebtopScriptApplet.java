/*
 * Applet that loads the webtop objects of a hierarchy level and exposes them to page scripts. init
 * reads the applet parameters, and start spawns a script thread running run(). That thread waits
 * for the proxy, takes the EngineRegistry for this code base, opens a Transport, creates the
 * current level's connection, polls until it is loaded, then builds WebtopObject instances in
 * sendMessage and sets objectsInitialized. Most script methods delegate to the registry and turn
 * exceptions into "Error", -1 or null. A static location stack, shared by every instance in the
 * JVM, tracks the current level, while session callbacks update flags and the static launch queue
 * and wake a registered waiter.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.appletsF.WebtopConnection;
import com.lorranix.tta.client.appletsF.WebtopObject;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.SessionListener;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.SettingsStore;
import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.protocol.ObjectPath;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Webtop applet with script handling capabilities.
 */
public class WebtopScriptApplet extends 
	LoginApplet implements Runnable, WebtopHost, SessionListener, TimerCallback {

    /**
     * Number of idle-timer ticks in one logout window; the tick period is logoutAfterMillis
     * divided by this. Example: LogoutAfter of 10 minutes gives 600000 ms and a 30000 ms tick, so
     * 20 idle ticks span the full window.
     */
    protected static final int MAX_IDLE_CHECKS = 20;
    protected static final String LOGOUT_AFTER_KEY = "LogoutAfter";

    /**
     * Idle logout window in milliseconds, derived from the LogoutAfter parameter given in minutes;
     * 0 means start() creates no idle timer.
     */
    private long logoutAfterMillis = 0;
    private TimerThread idleTimer = null;
    /**
     * Consecutive idle ticks seen by onTimerFired; reset to 0 by any tick where a panel is
     * running.
     */
    private int idleCount = 0;

    //-------------------------------------------------------------
    // Manage the applet session.
    protected Thread scriptThread;
    /**
     * Created in run() only while null, so a run repeated through restartAt reuses the same
     * transport.
     */
    protected Transport connection;
    //
    // Number of AS objects found on the server.
    protected int numberOfObjects;
    //
    // When the last object has been transferred, this flag is set
    // to true.  Scripts can test this flag to decide if it is 
    // possible to fetch objects from the applet.
    
    protected boolean objectsInitialized = false;
    //
    // True if the applet has received the listener connection.

    protected boolean connected = false;
    //
    // Set when the session failed with an error.
    protected boolean noConnection = false;
    //
    // Time to wait after a launch, in milliseconds.
    protected int launchWaitTimeOut;
    
    // This is the sequence number of this child.
	protected int objectNumber;
	//
    // The host expects this many objects.
    protected int expectedObjectCount = -1;
    //
    // Name of the document frame to target.
    protected String targetFrame = "DisplayFrame";
    //
    // Name of the user as displayed by the AS.
    protected String displayName;
    //
    // Display sort order from the applet parameters.
    protected String displayOrder;
    //
    // Extra data returned by getParameters().
    protected Object[] extraData;
    //
    // Queues requests to launch applications.
    protected static LaunchQueue launchProcessor = null;

    /**
     * Applet parameter names read by readParameters.
     */
    private static String OBJECT_NUMBER_KEY = "ObjectNumber";
    private static String OBJECT_COUNT_KEY = "ObjectCount";
    private static String TARGET_FRAME_KEY = "TargetFrame";
    private static String DISPLAY_ORDER_KEY = "DisplayOrder";
    private static String USE_HIERARCHY_KEY = "UseHierarchy";
    private static String LAUNCH_WAIT_TIMEOUT_KEY = "LaunchWaitTimeOut";
    private static String DEBUG_KEY = "Debug";
    /**
     * Assigned in run() from the code base; the script methods below need it set before they can
     * return anything but their error values.
     */
    protected EngineRegistry webtopModel;
    /**
     * Chooses the root label used throughout: "" when true, null (stored on the stack as "NULL")
     * when false.
     */
    protected boolean hierarchyEnabled = false;
    // Stack of the hierarchy levels visited.
    protected static Vector locationStack = new Vector();
    /**
     * Passed to every WebtopObject through setDebug in sendMessage.
     */
    protected boolean debugEnabled = false;
    /**
     * Static, so only the first run() in the JVM pauses the connection before loading.
     */
    private static boolean firstRun = true;
    protected String webtopPath;
    /**
     * Monitor supplied by registerNotifier; notifyWaiters bumps notifyCounter[0] and notifies one
     * thread waiting on it.
     */
    protected Object notifier;
    protected int[] notifyCounter;
    
    
    /**
     * Resets the stack to a single root: "" when hierarchy is on, otherwise the "NULL" sentinel
     * that currentLocation turns back into null. popLocation never removes this last entry.
     */
    public void disconnect()
    {
    	locationStack.removeAllElements();
		if( hierarchyEnabled)
		{
			locationStack.addElement(new String(""));
        }
    	else
    	{
    		locationStack.addElement(new String("NULL"));
        }
    }
    
    
    /**
     * A null location is stored as "NULL" so the Vector holds no null and currentLocation can map
     * it back.
     */
    public void pushLocation(String aLocation)
    {
    	if( aLocation == null)
    	{
    		locationStack.addElement(new String("NULL"));	
        }
    	else
    	{
    		locationStack.addElement(new String(aLocation));
        }
    }
    
    
    /**
     * Rebuilds the root when the stack is empty, so lastElement cannot throw; a "NULL" top comes
     * back as null, the flat level's label.
     */
    public String currentLocation()
    {
    	if(locationStack.size() == 0)
    	{
    		disconnect();
        }
    	
    	String aString = (String)(locationStack.lastElement());
    	if(aString.equals("NULL"))
    	{
    		return null;
        }
    	else
    	{
    		return aString;    		
        }
    }
    
    public String popLocation()
    {
    	// Pops only while more than one entry remains. Example: ["", "A", "B"] loses "B" and
    	// returns "A"; [""] is left as is and returns "".
    	if( locationStack.size() > 1)
    	{
    		locationStack.removeElementAt(locationStack.size() -1 );
        }
    	
    	return(currentLocation());
    }
    

    /**
     * Extract all parameters from the Webtop applet.
     */
    void readParameters() {
    	// Integer parameters pass the field's current value to parseIntParam as the default;
    	// booleans pass false.
    	String tempString;
    	
	    tempString = readParameter(OBJECT_NUMBER_KEY);
        objectNumber = AwtHelper.parseIntParam(OBJECT_NUMBER_KEY, tempString, objectNumber);
    	
        tempString = readParameter(OBJECT_COUNT_KEY);
        expectedObjectCount = AwtHelper.parseIntParam(OBJECT_COUNT_KEY, tempString, expectedObjectCount);
        
        tempString = readParameter(TARGET_FRAME_KEY);
        // Without TargetFrame the field keeps "DisplayFrame".
        if (tempString != null) {
            targetFrame = tempString;
	    }
        
	    displayOrder = readParameter(DISPLAY_ORDER_KEY);
	    tempString = readParameter(USE_HIERARCHY_KEY);
	    hierarchyEnabled = AwtHelper.parseBooleanParam(USE_HIERARCHY_KEY, tempString, false);
	    
	    // The parameter is given in seconds
	    tempString = readParameter(LAUNCH_WAIT_TIMEOUT_KEY);
	    // Example: a LaunchWaitTimeOut of 5 gives 5000 ms.
	    launchWaitTimeOut = 1000 * AwtHelper.parseIntParam(LAUNCH_WAIT_TIMEOUT_KEY, tempString, launchWaitTimeOut);
	    
	    tempString = readParameter(DEBUG_KEY);
	    debugEnabled = AwtHelper.parseBooleanParam(DEBUG_KEY, tempString, false);

	    tempString = readParameter(LOGOUT_AFTER_KEY);

	    // Read in minutes with 0 as the default; e.g. 10 becomes 600000 ms on the next line.
	    logoutAfterMillis = AwtHelper.parseIntParam(LOGOUT_AFTER_KEY, tempString, 0);
	    // convert to millis
	    logoutAfterMillis = logoutAfterMillis * 60L * 1000L;
    }

    
    protected String readParameter(String name) {
    	return TextUtil.getAppletParameter(this, name);
    }
    
    public Object[] getParameters() {
    	return(extraData);
    }

    
    public WebtopConnection getWebtopConnection() {
	// A NullPointerException raised while wrapping the transport is turned into a null result.
	try {
	    return(new WebtopConnection(connection));
	}
	catch (NullPointerException e) {
	    return(null);
	}
    }
    
    public Transport getSessionInfo() {
    	return(connection);
    }

    public String getTitle() {
	return(targetFrame);
    }
    
    public int getLaunchWaitTimeOut() {
	return(launchWaitTimeOut);
    }
    
    public boolean isConnected() {
	return(debugEnabled);
    }

    /**
     * Empty hook for progress messages; being final, subclasses cannot replace it.
     */
    protected final void onProxyChanged(String desc) {
    }
    
    public WebtopScriptApplet() {
        super();
	// The launch queue is static, so an earlier instance's queue is stopped before one bound to
	// this applet replaces it.
	extraData = new Object[2];
	if (launchProcessor != null) {
	    onProxyChanged("Exiting old Launch Processor");
	    launchProcessor.stop((WebtopHost)null);
	}
	launchProcessor = new LaunchQueue(this);
    }

    public void openGroup(String aLabel) {
    	// Acts only with hierarchy on. The old count is read from the current level before
    	// pushLocation, so it belongs to the level being left; restartAt then reruns run() with
    	// the new level on top of the stack.
    	if( hierarchyEnabled) {
        	
        	onProxyChanged("Opening Group " + aLabel);
    		webtopModel.connect(aLabel,this,asadPort,displayOrder);
        	onProxyChanged("Opened Group " + aLabel);
        	
    		int num = webtopModel.getConnection(aLabel).getObjectCount();
    		
    		if( num > 0)
    		{
                int oldNumber = webtopModel.getConnection(currentLocation()).getObjectCount();
    			// This level has already been loaded
    			pushLocation(aLabel);
    			restartAt(num, oldNumber , currentLocation());
            }
        }
    }
    
    public void openParentGroup() {
    	// After popLocation, currentLocation() equals loc, so both counts passed to restartAt are
    	// read from the parent's connection.
    	if( hierarchyEnabled) {
        	
        	onProxyChanged("Opening Parent Group ");
        	String loc = popLocation();
        	onProxyChanged(" Location is " + loc);
        	
    		webtopModel.connect(loc,this,asadPort,displayOrder);
        	
    		int num = webtopModel.getConnection(loc).getObjectCount();
    		
    		if( num > 0)
    		{
    			restartAt(num, webtopModel.getConnection(currentLocation()).getObjectCount() , loc);
            }
        }    	
    }
    
    public void onObjectsLoaded() {
    	// for subclasses to overwrite
    }

    //-------------------------------------------------------------
	// Scripting methods --
 
    //---------------------------------------------------------------
    // Retrieve global information.
  
    public boolean areObjectsInitialized() {
        onProxyChanged("Checking if webtops available");
    	return(objectsInitialized);
    }
 
    public void setLaunchWaitTimeOut( int aTimeOut) {
    	launchWaitTimeOut = aTimeOut;
    }
    
    
    public int getNumberOfObjects() {
    	return numberOfObjects;
    }

    /**
     * Script wrappers from here on share one pattern: a registry exception is printed and replaced
     * by a sentinel, -1 for counts and "Error" for strings, so scripts get a value instead of an
     * exception.
     */
    public int getTotalNumberOfObjects(String aLabel) {
	try {
	    return(webtopModel.countAllObjects(aLabel));
	} catch (Exception e) {
	    System.out.println(" Exception in script handler " + e);
	}
	return -1;	
    }
    
    public int getNumberOfObjectsInGroup(String aLabel, String aDirectory) {
	try {
	    return(webtopModel.countObjects(aLabel,aDirectory));
	} catch (Exception e) {
	    System.out.println(" Exception in script handler " + e);
	}
	return -1;	    	
    }
    
    /**
     * Maps the script names of the root to registry labels: "FlatWebtop" to null and "TopLevel" to
     * ""; other names pass through. A null argument throws, which every caller here catches and
     * reports as "Error".
     */
    private String mapGroupName(String aGroup) {
    	if (aGroup.equals("FlatWebtop"))  return null;
    	else if (aGroup.equals("TopLevel"))  return new String("");
    	else
    	return aGroup;
    }
    
    /**
     * Answers with the strings "TRUE" or "FALSE" rather than a boolean.
     */
    public String isHierarchyEnabled()  {
    	if(hierarchyEnabled) { return new String("TRUE"); }
    	else
    	return new String("FALSE");
    }

    /**
     * Indexes into the root level: "" with hierarchy on, null for the flat webtop, the same root
     * disconnect() pushes.
     */
    public String getObjectImageName(int aNumber)  {
    	try {
        	if( hierarchyEnabled) {
        	    return(webtopModel.getTooltipAt(new String(""),aNumber));
        	} else {
        	    return(webtopModel.getTooltipAt(null,aNumber));	
        	}
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
    }

    public String getObjectImageNameByName(String aLabel)  {
    	try {
    	    return(webtopModel.getTooltipByName(mapGroupName(aLabel)));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
        }

    public String getObjectPlacement(String aLabel)  {
    	try {
    	    return(webtopModel.getLabelByName(mapGroupName(aLabel)));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
        }

    public String getObjectClass(String aLabel)  {
    	try {
    	    return(webtopModel.getDescriptionByName(mapGroupName(aLabel)));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
        }

    public String getObjectDisplayName(int aNumber)  {
    	try {
        	if( !hierarchyEnabled) {
        	    return(webtopModel.getCommonNameAt(null,aNumber));
        	} else {
        	    return(webtopModel.getCommonNameAt(new String(""),aNumber));	
        	}
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
    }
    
    /**
     * Unlike the other by-name lookups, the label is passed without mapGroupName, so "TopLevel"
     * and "FlatWebtop" are not translated.
     */
    public String getObjectDisplayNameByName(String aLabel)  {
    	try {
    	    return(webtopModel.getCommonNameByName(aLabel));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
        }

    public String getObjectFullName(int aNumber)  {
    	try {
    	if( !hierarchyEnabled) {
    	    return(webtopModel.getObjectNameAt(null,aNumber));
    	} else {
    	    return(webtopModel.getObjectNameAt(new String(""),aNumber));	
    	}
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
        }

    /**
     * Same as the three-argument form with both flags false.
     */
    public String launchByObjectNumber(int aNumber) {
	return launchByObjectNumber(aNumber, false, false);
    }

    public String launchByObjectNumber(int aNumber, boolean aLaunchInDocument, boolean aBlockResolution) {
    	try {
    	if( !hierarchyEnabled) {
    	    return(webtopModel.launchAt(null,aNumber,aLaunchInDocument,aBlockResolution));
    	} 
    	else {
    	    return(webtopModel.launchAt(new String(""),aNumber,aLaunchInDocument,aBlockResolution));	
    	}
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return "Error";
    }

    public String launchByObjectName(String aLabel) {
	return launchByObjectName(aLabel, false, false);
    }

    public String launchByObjectName(String aLabel, String targetFrame) {
	return launchByObjectName(aLabel, false, false, targetFrame);
    }

    public String launchByObjectName(String aLabel, boolean aLaunchInDocument, boolean aBlockResolution) {
	return launchByObjectName(aLabel, aLaunchInDocument, aBlockResolution, null);

    }

    /**
     * The targetFrame parameter shadows the field, so the registry gets the caller's frame, or
     * null through the shorter overloads, and not the applet's TargetFrame value.
     */
    public String launchByObjectName(String aLabel, boolean aLaunchInDocument, boolean aBlockResolution, String targetFrame)
    {
		try {
	    	return(webtopModel.launchByName(aLabel,aLaunchInDocument,aBlockResolution, targetFrame));
		}
		catch (Exception e) {
		    System.out.println(" Exception in script handler " + e);
		}
		return "Error";
    }
    
    /**
     * The root comes back as "TopLevel" or "FlatWebtop", so that mapGroupName can map it back;
     * an object in no open level gives "Error".
     */
    public String getParentGroupName(String aLabel) {
    	// No catch here, so any exception from findEngineFor, or a null result reaching equals,
    	// propagates to the caller.
    	String parentName = webtopModel.findEngineFor(aLabel);
    	if( parentName.equals("Exit"))  {
    	    return(new String("Error"));
    	}
    	else
    		return parentName;
    }
        
    /**
     * Registers an iterator over the root level; the same label is what getNextIteratorElement,
     * getCurrentIteratorElement, getIteratorHasMoreElements and killIterator pass to the registry.
     */
    public String getIteratorForHierarchyLevel(String aLabel) {
    	try {
        	if( hierarchyEnabled) {
        	    return(webtopModel.registerObjects(new String(""),aLabel));	
        	}
        	else {
        	    return(webtopModel.registerObjects(null,aLabel));
        	}
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }
    
    public String getIteratorForHierarchyLevel(String staticLabel, String dynamicLabel) {
    	try {
    	    return(webtopModel.registerObjects(mapGroupName(staticLabel),dynamicLabel));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }
    
    public String getIteratorForAllOpenHierarchyLevels(String aLabel) {
    	try {
    	    return(webtopModel.registerAllObjects(aLabel));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }

    public String getNextIteratorElement(String aLabel) {
    	try {
    	    // Unlike the other wrappers, a failure here prints nothing before returning "Error".
    	    return(webtopModel.nextObjectName(aLabel));
    	} catch (Exception e) {
    	}
    	return(new String("Error"));
    }
    
    public String getCurrentIteratorElement(String aLabel) {
    	try {
    	    return(webtopModel.currentObjectName(aLabel));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }
    
    public String getIteratorHasMoreElements(String aLabel) {
    	try {
    	    return(webtopModel.hasMoreObjects(aLabel));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }

    public void killIterator(String aLabel) {
	System.out.println("killing Iterator " + aLabel);
	// Not guarded, so an exception from releaseHandle reaches the script.
	webtopModel.releaseHandle(aLabel);
    }
    
    public String isOpenGroup(String aLabel) {

    try {
        return(webtopModel.hasEntry(aLabel));
    } catch (Exception e) {
        System.out.println(" Exception in script handler " + e);
    }
    return(new String("Error"));
  }


    public String isRunning(String aLabel) {
      try {
          return(webtopModel.queryRunning(aLabel));
      } catch (Exception e) {
          System.out.println(" Exception in script handler " + e);
      }
      return(new String("Error"));
  }


    public String isDocument(String aLabel) {
      try {
          return(webtopModel.queryAvailable(aLabel));
      } catch (Exception e) {
          System.out.println(" Exception in script handler " + e);
      }
      return(new String("Error"));
  }


    public String isGroup(String aLabel) {
      try {
          return(webtopModel.queryGroup(aLabel));
      } catch (Exception e) {
          System.out.println(" Exception in script handler " + e);
      }
      return(new String("Error"));
  }
    
    public String isApplication(String aLabel) {
        try {
            return(webtopModel.queryApplication(aLabel));
        } catch (Exception e) {
            System.out.println(" Exception in script handler " + e);
        }
        return(new String("Error"));
    }
      
    public String getApplicationType(String aLabel) {
        try {
            return(webtopModel.queryType(aLabel));
        } catch (Exception e) {
            System.out.println(" Exception in script handler " + e);
        }
        return(new String("Error"));
    }
      
    public String receivedEvent() {
	return(webtopModel.checkChanged());
    }
    
    
    public String openHierarchyLevel(String aLabel) {
    	try {
    	    // "OK" only means connect returned without an exception; the label is mapped first.
    	    webtopModel.connect(mapGroupName(aLabel),this,asadPort,displayOrder);
    	    return(new String("OK"));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }

    public String closeHierarchyLevel(String aLabel) {
    	try {
    	    webtopModel.removeEngine(mapGroupName(aLabel));
    	    return(new String("OK"));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return(new String("Error"));
    }

    public String getCurrentGroupName() {
    	
    	// Resolves the top of the location stack to its connection and reports that connection's
    	// object path.
    	return getCurrentHierarchyLevel().getPath();
    }
    
    public ObjectPath getCurrentHierarchyLevel() {
    	
    	return webtopModel.getConnection(currentLocation()).getObjectPath();
    }
    
    //-------------------------------------------------------------
    // Create the webtop objects of a hierarchy level.
    
    public void sendMessage(String aLabel, String name) {
    	
        int i;
        WebtopObject[] thunks;
        Enumeration modfiles;
        WebtopObject2 componentFile;
        
    int num = 0;

    // One WebtopObject is made per object the level reports, and the loop pulls that many elements
    // from the sorted enumeration, so it must hold at least num entries or nextElement throws.
    num = webtopModel.getConnection(aLabel).getObjectCount();
    thunks = new WebtopObject[num];
    modfiles = getObjectEnumeration(aLabel,name);
            
    for (i = 0; i < num; i++) {
    	thunks[i] = new WebtopObject();
    	thunks[i].setDebug(debugEnabled);
    	
            componentFile = (WebtopObject2)modfiles.nextElement();
            // initialize runs before addObject, which keys each object by getObjectName(); every
            // object gets this applet, the target frame and the shared transport.
            thunks[i].initialize(this, targetFrame, connection, componentFile);
	    webtopModel.getConnection(aLabel).addObject( thunks[i], thunks[i].getObjectName() );
        }
    // The finished array is stored for the level in the registry.
    webtopModel.setObjects(aLabel, thunks);
    }

    protected Enumeration getObjectEnumeration(String aLabel, String name)
    {
        // Starts the level's enumeration at the sort index found for name, which run() supplies as
        // displayOrder.
        int i = webtopModel.getConnection(aLabel).getSortIndex(name);
        return webtopModel.getConnection(aLabel).elements(i);
    }
            
    //-------------------------------------------------------------
    // Startup code.

    public void init() {
	super.init();
	// Cleared before parameters are read, so scripts see false until run() has built the objects.
	objectsInitialized = false;
	    
	readParameters();	
	// Only the flat webtop resets the shared stack here; with hierarchy on, existing entries stay
	// and currentLocation creates the "" root only when the stack is empty.
	if( !hierarchyEnabled) { disconnect(); }
	
    }
    
    public void start() {
    super.start();
    // A thread starts only when none is recorded; restartAt clears the field so that calling
    // start() again launches a fresh run().
    if (scriptThread == null) {
        scriptThread = new Thread(this, new String("WebtopScriptEngine_" + instanceNumber));
        scriptThread.start();
    }
    if (logoutAfterMillis > 0) {
    	// Any earlier idle timer is cancelled before a new one ticking every logoutAfterMillis /
    	// MAX_IDLE_CHECKS ms is created.
    	if (idleTimer != null) {
    		idleTimer = idleTimer.cancel();
    	}
    	idleTimer = new TimerThread(this, logoutAfterMillis / MAX_IDLE_CHECKS, true);
    }
   }

    public void stop() {
    	
    	// Idle checks stop while the applet is inactive; start() creates a new timer.
    	if (idleTimer != null) {
    		idleTimer = idleTimer.cancel();
    	}
    	super.stop();
    }

    public void openDocument(URL url, String name) {
    	if (name != null) {
    		getAppletContext().showDocument(url, name);
    	} else {
    		// With no frame name the one-argument showDocument is used, which replaces the current
    		// page.
    		getAppletContext().showDocument(url);
    	}
    }
    
    //-------------------------------------------------------------

    public void showStatus(String aStatusMessage) {
        // Acts only while active. Once connected the message passes through; before that it is
        // replaced by an error text, where a negative object count takes precedence, then
        // noConnection chooses E0_NoConn over W0_NoConn.
        if(isActive()) {
		if (connected) {
		    super.showStatus(aStatusMessage);
		}
		else {
		    String statusText = new String("");

		    if (expectedObjectCount < 0) {
		        statusText = Messages.getMessage("E0_BadObjectCount");
		    }
		    else {
		        if (noConnection) {
		            statusText = Messages.getMessage("E0_NoConn");
		        }
		        else {
		            statusText = Messages.getMessage("W0_NoConn");
		        }
		    }
		    super.showStatus(statusText);
		}
	    }
    }

    public Applet getApplet() {
    	return this;
    }

    protected void onBeforeLoad() {
    	// for subclasses to overwrite
    }
        
    protected void pollGroup() {
        webtopModel.getConnection(currentLocation()).poll();
    }
    
    protected void onRunComplete() {
    	// for subclasses to overwrite
    }
    
    private void computeDocumentPath() {
    	// Example: a document file "/cgi-bin/ttawebtop.cgi/sales?x=1" gives "/sales"; without the
    	// marker, the whole path up to '?' is kept.
    	String ttawebtop = "cgi-bin/ttawebtop.cgi";
    	// keep the part of the document path after cgi-bin/ttawebtop.cgi and before the query string
    	webtopPath = getDocumentBase().getFile();
    	
    	int end = webtopPath.indexOf('?');
    	if (end < 0) {
    		end = webtopPath.length();
    	}	
    	
    	int start = webtopPath.indexOf(ttawebtop);
    	if (start < 0) {
    		start = 0;
    	}
    	else {
    		start = start + ttawebtop.length();
    	}
    	webtopPath = webtopPath.substring(start, end);
    	
    }
    
    public void run() {
	// Ends early when waitForProxy returns true, or when ObjectCount left expectedObjectCount
	// negative, before any registry or transport is set up.
	if (waitForProxy()) { 
		return;
	}

	if (expectedObjectCount < 0)  {
        Messages.logLine(Messages.getMessage("E0_BadObjectCount"));
        return;
	}
	
	// Get the webtopModel registry for this code base
	webtopModel = EngineRegistry.getRegistry(getCodeBase().toString());

	// A failure creating the transport sets asadPort to 0, which sends this run down the redirect
	// branch below instead of loading objects.
	try {
		if(connection == null) {
			connection = createTransport(this);
			connected = connection.isReady();
		}
	} catch (Exception e) {
	    asadPort = 0;
	}
	
	prepareSession();

        webtopModel.setHost(this);

	// compute the path to the document so we can open documents/entries
	computeDocumentPath();
	
	// Only the first run in the JVM calls pause with 20000; the static flag makes later instances
	// and restarts skip it.
	if (firstRun) {
		connection.pause(20000);
		firstRun = false;
	}

	// Without a listener port the session entry page is loaded into the whole window ("_top") and
	// the run ends; a malformed URL is shown in the status bar and logged, and any other Throwable
	// is ignored.
	if (asadPort <= 0) {
	    try {
	        try {
	            openDocument(UrlBuilder.entryUrl(connection.getSessionInfo(), getCodeBase()), "_top");
	        } catch (MalformedURLException e) {
	            showStatus(e.getMessage());
	            Messages.logLine(e.getMessage());	
	        }
	    }
	    catch (Throwable t) {
	    }
	    return;
	}

	
	// The current level's connection is created once per location: stored in the registry, owned
	// by this applet and started.
	attachTransport(connection);
	
	if( webtopModel.getConnection(currentLocation()) == null)
	{
        webtopModel.setConnection(currentLocation(), "UNSET", new WebtopConnection2(this,asadPort,expectedObjectCount,currentLocation()));
        webtopModel.getConnection(currentLocation()).setOwner(this);
        webtopModel.getConnection(currentLocation()).start();
	
	}

    // onBeforeLoad runs before the loop, which calls pollGroup until the level reports loaded,
    // with no sleep or timeout of its own.
    onBeforeLoad();
    
    // We now wait for the group to load its objects. 
    while (!webtopModel.getConnection(currentLocation()).isLoaded())
    {
        pollGroup();
    }
    
    // Any object list left from an earlier run is cleared before the objects are rebuilt.
    int num = webtopModel.getConnection(currentLocation()).getObjectCount();
    if (webtopModel.getObjects(currentLocation()) != null)
         webtopModel.setObjects(currentLocation(), (ObjectPanel[])null);

	// A level larger than expected restarts: restartAt clears scriptThread and calls start(), so a
	// new thread runs run() while this one returns. Example: expected 5, loaded 7 gives a second
	// run expecting 7.
	if (num > expectedObjectCount)  {
	    restartAt(num, expectedObjectCount, currentLocation());     		
	    return;
	}
			
	// An equal or smaller count becomes the expected one, e.g. expected 5, loaded 3 gives 3
	// objects.
	expectedObjectCount = num;

	numberOfObjects = expectedObjectCount;
	sendMessage(currentLocation(),displayOrder);
	
	if(connection != null)
	  {	
	 // The "user name" lookup is passed as the default argument of the "display name" lookup.
	 displayName = connection.getSessionInfo().getSetting("display name", connection.getSessionInfo().getSetting("user name", null));
	  }
	  else
	      displayName = new String("Dummy");
	     
	// Set only after the objects exist; scripts polling areObjectsInitialized see true from here,
	// then both hooks run.
	objectsInitialized = true;

	
	onRunComplete();
	onObjectsLoaded();    // tell the script to kick off because we're ready
	
	connection.resume();
    }

    protected void restartAt(int newValue, int oldValue, String parentLabel)
    {
	// Start over because the webtop has grown.
	expectedObjectCount = newValue;
      
	// Only the new count is kept; the cleared field makes start() spawn a thread that reloads the
	// current location.
	scriptThread = null;  // Causes a call to run
	start();
    }
    
    //------------------------------------------------------------

    public void onConnectionError(Transport connection, Exception e) {
	// Session callbacks from here on update the connection flags and the shared launch queue, some
	// touch the registry, and each ends by waking the waiter registered through registerNotifier.
	connected = false;
	// A connection error leaves noConnection false, so showStatus shows W0_NoConn; a session error
	// sets it true for E0_NoConn.
	setNoConnection(false);
    notifyWaiters();
    }

    public void onSessionError(Transport connection, Exception e) {
	connected = false;
	setNoConnection(true);
	webtopModel.touch();
    notifyWaiters();
    }

    public void onSessionStart(Transport connection) {
	connected = true;	
	webtopModel.touch();
	pauseLaunches();
    notifyWaiters();
 }

    public void onSessionEnd(Transport connection) {
	connected = false;
	registerLaunchProcessor();
	webtopModel.touch();
    notifyWaiters();
    }

    public boolean onPrompt(Transport aTransport, String aMessage, boolean aInformationOnly) {
    // Only wakes the waiter and answers with aInformationOnly.
    notifyWaiters();
    return aInformationOnly;
    }
    
    public void onSessionClose(Transport aTransport) {   
    	connected = true;
    	pauseLaunches();
        notifyWaiters();
    }
    
    //------------------------------------------------------------

    public void pauseLaunches() {
	launchProcessor.resumeQueue();
    }

    public void setNoConnection(boolean aFlag) {
	// Besides recording the flag, this pauses the shared launch queue.
	noConnection = aFlag;
	launchProcessor.pause();
    }
    
    public void closeItem(WebtopItem anItem) 
    {
        launchProcessor.enqueue(anItem);    	
    }
    
    public void refresh()
    {
    	launchProcessor.drainQueue();
    }
    
    public void registerLaunchProcessor()
    {
    	launchProcessor.stop(this);
    }
    
    public void destroy() {
    	// Cancels the idle timer and stops the shared launch queue for this applet before the
    	// superclass teardown.
    	if (idleTimer != null) {
    		idleTimer = idleTimer.cancel();
    	}
    	registerLaunchProcessor();
	super.destroy();
    }
    
    public boolean launchItem(WebtopItem anItem) 
    {
	return launchProcessor.launch(anItem);
    }
    
    public final int login(String strUser, String strPassword) {
    	return(loginSession(connection, strUser, strPassword));
        }

    public final int logout() {
    	return(logoutSession(connection));
    }
    
	public void onTimerFired(TimerThread t) {
		// A tick is idle unless some panel of the current level reports running; with no
		// connection or no panels every tick is idle. 20 idle ticks in a row trigger the timeout
		// and one busy tick resets the count. Example: a 10-minute window ticks every 30 s, so 10
		// idle minutes lead to the timeout.
		if (t == idleTimer) {
			boolean idle = true;
			ObjectPanel[] panels = webtopModel.getObjects(currentLocation());
			if (connection != null && panels != null) {
				for (int i=0; i < panels.length; i++) {
					if (panels[i].isRunning()) {
						idle = false;
						break;
					}
				}
			}
			
			if (idle) {
				idleCount++;
				if (idleCount >= MAX_IDLE_CHECKS) {
					// idleCount is not reset; the timeout cancels the timer, and if it fails and
					// the timer restarts, the next idle tick retries at once.
					handleIdleTimeout();
				}
			}
			else {
				idleCount = 0;
			}
		}
	}
	
	/**
	 * The timer is cancelled first, so the timeout fires only once. An exception is printed and
	 * the timer started again, so the next tick tries once more. The URL passed on may be null.
	 */
	private void handleIdleTimeout() {
		try {
			idleTimer = idleTimer.cancel();
			// With no transport the timeout ends with the timer already cancelled, so no checks
			// happen until start() makes a new timer.
			if (connection == null) {
				return;
			}
			
			URL logoutURL = buildLogoutUrl();
			connection.checkConnection();
		    onIdleRedirect(logoutURL);
		}
		catch (Exception e) {
			e.printStackTrace();
			if (idleTimer == null) {
				idleTimer = new TimerThread(this, logoutAfterMillis / MAX_IDLE_CHECKS, true);
			}
		}
	}
	
	protected void onIdleRedirect(URL logoutURL) {
		// can be implemented by subclasses
	}
	
	private URL buildLogoutUrl() {
		URL logoutURL = null;
		try {
			// The page comes from the InitialPage setting or "index.html". With AnonLogin it is
			// resolved one directory above the code base; otherwise UrlBuilder builds a session
			// shutdown URL. A malformed URL leaves null.
			String initialPage = SettingsStore.getString("InitialPage");
			if (initialPage == null) {
				initialPage = "index.html";
			}
			
			if (SettingsStore.getBoolean("AnonLogin")) {
				logoutURL = new URL(getCodeBase(), "../" + initialPage);
			}
			else {
				logoutURL = UrlBuilder.shutdownUrlForSession(connection.getSessionInfo(), getCodeBase(), initialPage, connection);
			}
		}
		catch (MalformedURLException mue) {}
		return logoutURL;
	}
	
	public void notifyWaiters() {
		// Does nothing until a monitor and a non-empty counter are registered. The counter is
		// bumped under the monitor, so a waiter that reads it under the same lock sees the wake-up
		// even if it was not yet waiting.
		if (notifier != null && notifyCounter != null && notifyCounter.length > 0) {
			synchronized(notifier) {
				notifyCounter[0]++;
				notifier.notify();
			}
		}
	}
	
	public void registerNotifier(Object o, int[] notifyCounter) {
		// Keeps the caller's array itself, so the caller sees each increment through its own
		// reference.
		notifier = o;
		this.notifyCounter = notifyCounter;
	}
	
	public WebtopObject getWebtopObjectByNumber(int aNumber){
    	// Same root-level indexing as getObjectImageName; a failing lookup or cast gives null.
    	try {
        	if (!hierarchyEnabled) {
        	    return((WebtopObject)webtopModel.getObjectAt(null,aNumber));
        	} else {
        	    return((WebtopObject)webtopModel.getObjectAt(new String(""),aNumber));	
        	}
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return null;
	}
	
	public WebtopObject getWebtopObjectByName(String name){
    	// Searches by name through the registry; a failure is printed and gives null.
    	try {
    	    return((WebtopObject)webtopModel.findObjectAnywhere(name));
    	} catch (Exception e) {
    	    System.out.println(" Exception in script handler " + e);
    	}
    	return null;
	}
	
	public int getPendingCount() {
		// Returns RoutedSocket's effective mode, or -1 if that call throws.
		try {
			return(RoutedSocket.getEffectiveMode());
		} catch (Exception e) {
			System.out.println(" Exception in script handler " + e);
		}
		return(-1);
	}
}
