package com.lorranix.tta.client.cdm;

import com.ms.win32.Kernel32;
import com.ms.win32.WIN32_FIND_DATA;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TempDir;
import com.lorranix.tta.client.tF.DebugLog;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Tracks open directory handles and reads their listings.
 */
public class CdmDirectory implements DirectoryListener {

	/**
	 * Creates the directory handler and registers it as the current instance.
	 * @param baseURL URL passed on to the native helper
	 * @param enabled "On" enables the native directory listing
	 */
		public CdmDirectory(URL baseURL, String enabled) {
		DebugLog.log(16, "CDMDirectory::CDMDirectory");

		instance = this;
		openHandles = new Hashtable();
		this.jvmType = PlatformInfo.getBrowserId();
		this.baseUrl = baseURL;
		if (enabled.equals(this.ON_VALUE)) {
			this.enabled = true;
		}
	}

    /**
     * Returns the most recently created instance.
     * @return the current instance of DirectoryListener.
     */
    public static DirectoryListener getInstance() { 
    	DebugLog.log(16, "CDMDirectory::getInstance");
    	return instance;
    }
    
	public boolean isOpen() {
		return enabled;
	}
	
	/**
	 * Opens a directory in order for it to be read.
	 *
	 * @param path  The full directory name specification, including drive letter, etc.
	 * @param key	The key to reference the opened directory handle.
	 * @param createIfNew Not used.
	 *
     * @return 0 on success, otherwise an error code.
    */
	public int openPath(String path, int key, boolean createIfNew) {
		DebugLog.log(16, "CDMDirectory::openDirectory");
		try {
			File dir = new File(path);
			if(!dir.exists()) {
				DebugLog.log(64, "CDMDirectory::directory does not exist " + path);
				return 2;
			}
			if(!dir.isDirectory()) {
					DebugLog.log(64, "CDMDirectory::specified path is not a directory " + path);
				return 20;
			}
			Integer seekPosition = new Integer(0);
			Vector couple = new Vector();
			couple.addElement(dir);
			couple.addElement(path);
			couple.addElement(seekPosition);
			openHandles.put(new Integer(key),couple);
		}
		catch (NullPointerException e) {
			DebugLog.log(64, "CDMDirectory::NullPointerException " + e);
			return 22;
		}
		catch (SecurityException e) {
			DebugLog.log(64, "CDMDirectory::SecurityException " + e);
			return 13;
		}
        return 0;
	}
	
	/**
	 * Reads a number of names from an opened directory.
	 *
	 * @param handle The file handle used to reference the opened directory.
	 * @param names The array of strings which receives the directory names.
	 * @param bufsize The maximum number of entries to read.
	 * @param status Stores the results of the opreation. The first position
	 * contains the index of the current entry in the array, the second 
	 * contains a status indication of whether the end of directory has been
	 * reached, and the third contains the number of entries read.
	 *
	 * @return 0 on success, otherwise an error code.
	 */
	public int readEntries(int handle, String names[], int bufsize, int status[]) {
		DebugLog.log(16, "CDMDirectory::readDirectory");
		int startLocation=0;
		Vector couple = null;

		Integer hashKey = new Integer(handle);
		int entriesRead = 0;
		String dirListing[] = null;

		try {
			couple = (Vector)openHandles.get(hashKey);
			if (couple == null) {
				DebugLog.log(64, "CDMDirectory::invalid file key provided " +handle);
				return 9;
			}
			File dir = (File)couple.firstElement();
			startLocation = ((Integer)couple.lastElement()).intValue();
			String entryName = getDirectoryName(handle);
			if (((jvmType == 2) || PlatformInfo.isPluginJvm()) && entryName.endsWith(":\\") && enabled) {
				this.addListing(entryName, false);
				dirListing=this.dirListing;
				if(dirListing == null) {
					DebugLog.log(64,"dirListing is null");
				}
			}
			else {
				dirListing = dir.list();
				if (dirListing == null) {
					if(PlatformInfo.getOsFamilyId() != PlatformInfo.OS_WINDOWS) {
						DebugLog.log(1,"Directory listing has failed.");
						return 13;
					}
					else {
						DebugLog.log(4,"Java directory listing failed, using native methods");
						dirListing = listNativeEntries(entryName);
						if(dirListing == null) {
							DebugLog.log(1,"Directory listing failed. Update your JVM");
							return 13;
						}
					}
				}
			}
			String doubleListing[] = new String[dirListing.length+2];
			doubleListing[0]=".";
			doubleListing[1]="..";
			System.arraycopy(dirListing, 0, doubleListing, 2,  dirListing.length);
			if((doubleListing.length - startLocation) > bufsize) {
				entriesRead=bufsize;
				status[1]=0;
			}
			else {
				entriesRead = doubleListing.length - startLocation;
				status[1]=1;
			}
			DebugLog.log(64, "CDMDirectory::reading "+ entriesRead + " from the directory");
			System.arraycopy(doubleListing, startLocation, names, 0, entriesRead);
			//Store the directory's absolute path after the entries.
			status[0] = startLocation;
			String initialDir = getDirectoryName(handle);
			DebugLog.log(32,"Absolute path is " + initialDir);
			if (!initialDir.endsWith("\\")) {
				names[bufsize]=initialDir+"\\";
			}
			else {
				names[bufsize] = initialDir;
			}
			startLocation += entriesRead;//This is tracking the number of entries read so far.
		}
		catch (NoSuchElementException e) {
			DebugLog.log(64, "CDMDirectory::NoSuchElementException " + e);
			return 13;
		}
		catch (SecurityException e) {
			DebugLog.log(64, "CDMDirectory::SecurityException " + e);
			return 13;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			DebugLog.log(64, "CDMDirectory::ArrayIndexOutOfBoundsException " + e);
		}
		catch (NullPointerException e) {
			DebugLog.log(64, "CDMDirectory::NullPointerException " + e);
			return 20;
		}

		couple.setElementAt(new Integer(startLocation),2);
		openHandles.put(hashKey,couple);
		//Store the number of entries read
		status[2] = entriesRead;
        return 0;
	}

	/**
	 * Resets the current entry to which the next read will be applied.
	 *
	 * @param handle The key that identifies which file handle to use.
	 *
	 * @return 0 on success, otherwise an error code.
	 */
	public int rewindDirectory(int handle) {
		DebugLog.log(16, "CDMDirectory::rewindDirectory");
		try {
			
			Integer hashKey = new Integer(handle);
			Vector couple = (Vector)openHandles.get(hashKey);
			if (couple == null) {
				DebugLog.log(64, "CDMDirectory::invalid file key provided " + handle);
				return 9;
			}
			couple.setElementAt(new Integer(0),2);
			openHandles.put(hashKey,couple);
		}
		catch (NullPointerException e) {
			DebugLog.log(64, "CDMDirectory::NullPointerException " + e);
			return 5;
		}
        return 0;
	}

	/**
	 * Closes an already opened directory, freeing all memory associated with
	 * that handle.
	 *
	 * @param handle The key that identifies which file handle to use.
	 *
	 * @return 0 on success, otherwise an error code.
	 */
	public int closeDirectory(int handle) {
		DebugLog.log(16, "CDMDirectory::closeDirectory");

		if ((openHandles.remove(new Integer(handle))) == null) {
			DebugLog.log(64, "CDMDirectory::invalid file key provided " + handle);
			return 9;
		}
		return 0;
	}

		/**
	 * Moves the current entry to a specified location.
	 *
	 * @param handle The key that identifies which file handle to use.
	 * @param location The location to which to move the current entry.
	 *
	 * @return 0 on success, otherwise an error code.
	 */
	public int seekEntry(int handle, int location) {
		DebugLog.log(16, "CDMDirectory::seekDirectory");

		try {
			Integer hashKey = new Integer(handle);
			Vector couple = (Vector)openHandles.get(hashKey); 
			if (couple == null) {
				DebugLog.log(64, "CDMDirectory::invalid file key provided " + handle);
				return 9;
			}
			// The stored read position is one past the given location.
			couple.setElementAt(new Integer(location+1),2);
			openHandles.put(hashKey,couple);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			DebugLog.log(64, "CDMDirectory::ArrayIndexOutOfBoundsException " + e);
			return 13;
		}
        return 0;
	}

	/**
	 * Retrieves the name of the directory that is currently being read.
	 * @param handle The key that identifies which file handle to use.
	 * @return null if failed, the name of the directory otherwise.
	 */
	public String getDirectoryName(int handle) {
		DebugLog.log(16, "CDMDirectory::getDirectoryName");
		try {
			Vector couple = (Vector)openHandles.get(new Integer(handle));
			return (String)couple.elementAt(1);
		}
		catch (NullPointerException e) {
			DebugLog.log(32, "Caught null pointer exception " + e );
			return null;
		}
	}


	//**********************************************************************/
	//Privates
	//**********************************************************************/

	private	static final boolean traceEnabled		= false;
	private static final int JVM_NATIVE_LISTING		= 2;
	private static final String ON_VALUE			= "On";

	private String dirListing[];
    private int jvmType;
    private static CdmDirectory instance; 
	private static Hashtable openHandles = null; //<Integer,(File, String, Integer)>
	private String tempPath;
	private String dirPath;
	private URL baseUrl;
	private boolean enabled		= false;

/**
 * @param dirPath the listed directory
 * @param dirListing the entries of the directory
 */
public void addDirectoryEntries(String dirPath, String[] dirListing) {
    DebugLog.log(32, "Number of files "+dirPath+" : "+dirListing.length);
	this.dirPath=dirPath;
	this.dirListing=dirListing;
}

/**
 * @param path
 */
public void addLine(String path) {
	this.tempPath=path;
}

/**
 * @return String
 */
public String getCurrentDirectory() {
	return this.tempPath;
}

/**
 * Clears the stored listing and runs the native helper to list the
 * given directory.
 */
public void addListing(String fullPath,boolean scanForApps) {
	if(!enabled)	return;
	String tempDir=getTempDirectory();
	if (tempDir == null) {
		DebugLog.log(1,"Unable to determine temporary directory ");
		return;
	}

	//Reset the stored listing before running the native helper.
	this.addDirectoryEntries(fullPath, new String[0]);
	String addWildCard= fullPath+"*.*";
	(new CdmNativeRunner(baseUrl, tempDir)).runNativeCode(addWildCard, "-dir", scanForApps);
}





/**
 * @param path
 */
public void setCurrentDirectory(String path) {
	if(!enabled)	return;
	//Calling this method with a null argument clears the stored directory path.
	this.addLine(null);
	String tempDir=getTempDirectory();
	if (tempDir == null) {
		DebugLog.log(1,"Unable to determine temporary directory ");
		return;
	}
	(new CdmNativeRunner(baseUrl, tempDir)).runNativeCode(path, "-dir", false);
}
	/**
	 * @return String temporary directory if it could be determined
	 */
	private String getTempDirectory() {
		return TempDir.getTempDir();
	}

	/**
	 * Lists a directory with the Kernel32 find functions.
	 */
	private String[] listNativeEntries(String entry) {
		try{
			Vector dirEntries = new Vector();
			String searchPath;
			if(entry.endsWith(":\\"))
				searchPath=entry+"*.*";
			else
				searchPath=entry+(entry.endsWith("\\") ? "*.*" : "\\*.*");

			WIN32_FIND_DATA refFileData= new WIN32_FIND_DATA();
			int refFileHandle=Kernel32.FindFirstFile( searchPath,  refFileData);
			if (refFileHandle != -1) 
			{
				// "." and ".." are left out: readEntries adds them itself.
				if(!refFileData.cFileName.equals(".") && !refFileData.cFileName.equals(".."))
					dirEntries.addElement(refFileData.cFileName);

				while (Kernel32.FindNextFile(refFileHandle,refFileData)) 
				{
					if(!refFileData.cFileName.equals(".") && !refFileData.cFileName.equals(".."))
						dirEntries.addElement(refFileData.cFileName);
				}
				Kernel32.FindClose(refFileHandle);
			} 
			else
			{
				DebugLog.log(4,"Kernel32.FindFirstFile returned invalid handle");
			}
			String files[] = new String[dirEntries.size()];
			int count=0;
			for(Enumeration e=dirEntries.elements(); e.hasMoreElements();) {
				files[count]=(String)e.nextElement();
				DebugLog.log(4,"entry : "+files[count]);
				count++;
			}
		
			return files;
		}
		catch(NoSuchElementException e) {
			DebugLog.log(4,"CaughtNoSuchElementException " + e);
			return null;
		}
		catch(NoSuchMethodError e) {
			DebugLog.log(4,"Caught NoSuchMethodError " + e);
			return null;
		}
		catch(UnsatisfiedLinkError e) {
			DebugLog.log(4,"Caught UnSatisfiedLinkError " + e);
			return null;
		}

	}	



}
