package com.lorranix.tta.client.cdm;

import com.lorranix.tta.client.tF.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks open file handles by key and performs file operations on them.
 */
public class CdmFile implements FileHandleOps {

	/**
	 * Default constructor.
	 */
		public CdmFile() {
		DebugLog.log(16, "CDMFile::CDMFile");

		this.instance = this;
		openHandles = new Hashtable();
	}

    /**
     * Returns the most recently created instance.
     * @return the current instance of FileHandleOps.
     */
    public static FileHandleOps getInstance() { 
    	DebugLog.log(16, "CDMFile::getInstance");
    	return instance;
    }
    
	/**
	 * Opens a file for reading, writing, both, etc. The file is then
	 * referenced by the given key in subsequent operations.
	 *
	 * @param path The full file name specification, including drive letter, etc.
	 * @param oflag The value that represents the mode to open the file
	 *   in (e.g., read, read/write, create, exclusive).
	 * @param sharing The value that controls concurrent access.
	 * Ignore, for now.
	 * @param key The key to reference the opened file handle.
	 * @return 0 on success, otherwise an error code.
	 */
	public int openFile(String path, int oflag, int sharing, int key) {
		DebugLog.log(16, "CDMFile::openFile");
		boolean createNewFile = false;
		String mode;
		try {
			File file = new File(path);
			//Do not allow directories to be opened as files
			if(file.isDirectory()) {
				return 21;
			}
			if ((oflag&3)==0) {
				mode = new String("r");
			}
			else {
				mode = new String("rw");
			}
			if((oflag&0x40)>0) {
				DebugLog.log(64, "CDMFile::create new file "+ path);
				createNewFile = true;
				mode = new String("rw");
			}
			if ((oflag&0x80)>0) {//Should fail if file exists
				if (file.exists()) {
					return 17;
				}
			}

			if(!createNewFile) {
				if(!file.exists()) {
					return 2;
				}
			}
			else {
				DebugLog.log(64, "CDMFile:: create new file "+ path + " mode "+mode);
				RandomAccessFile dao=new RandomAccessFile(path,mode);
				dao.close();
			}
			this.addFileHandle(key, file, mode, path, new Long(0));
		}
		catch (IllegalArgumentException e) {
			DebugLog.log(64, "CDMFile::IllegalArgumentException " + e);
			return 22;
		}
		catch (SecurityException e) {
			DebugLog.log(64, "CDMFile::SecurityException " + e);
			return 13;
		}
		catch (FileNotFoundException e) {
			DebugLog.log(64, "CDMFile::FileNotFoundException " + e);
			return 21;
		}
		catch (IOException e) {
			DebugLog.log(64, "CDMFile::IOException " + e);
			return 5;
		}
		catch (NullPointerException e) {
			DebugLog.log(64, "CDMFile::NullPointerException " + e);
			return 13;
		}
        return 0;
	}
	
	/**
	 * Closes a file that had been previously opened, freeing any memory used
	 * in that operation.
	 *
	 * @param key The key to reference the opened file handle.
	 *
	 * @return 0 on success, 9 on an invalid handle.
	 */
	public int closeFile(int key) {
		DebugLog.log(16, "CDMFile::closeFile");
		if((openHandles.remove(new Integer(key)))==null) {
			return 9;
		}
		return 0;
	}
	
	/**
	 * Moves the file pointer associated with the specified handle
	 * to the specified location.
	 *
	 * @param key The key to reference the opened file handle.
	 * @param whence The origin that the offset will be from.
	 * @param offset The number of bytes to offset from the origin.
	 *
	 * @return 0 on success, otherwise an error code.
	 */
	public int seekFile(int key, int whence, long offset) {
		DebugLog.log(16, "CDMFile::seekFile");
		RandomAccessFile dao;
		if((dao=this.getFileHandle(key))==null) {
			return 9;
		}
		try {
			switch(whence) {
				case 0:
				{
					break;
				}
				case 1:
				{
					offset+=dao.getFilePointer();
					break;
				}
				case 2:
				{
					offset+=dao.length();
					break;
				}
				default :
				{
					closeQuietly(dao);
					return 22;
				}
			}
			// checked once whence is applied, so lseek(-n, SEEK_CUR or SEEK_END) can move back
			if(offset<0) {
				closeQuietly(dao);
				return 22;
			}
			dao.seek(offset);
			DebugLog.log(64, "CDMFile::New file position "+ offset);
		}
		catch( IOException e) {
			closeQuietly(dao);
			return 5;
		}
		return this.storeFileHandle(key, dao);
	}
	
	/**
	 * Reads a block of data from a file at the current file position.
	 * The file position is advanced the number of bytes read.
	 *
	 * @param key The key to reference the opened file handle.
	 * @param numBytes The first element receives the number of bytes read.
	 * @param data The buffer which receives the data read.
	 * @return 0 on success, otherwise an error code.
	 */
	public int readFileBlock(int key, int numBytes[], byte data[]) {
		DebugLog.log(16, "CDMFile::readFile");
		RandomAccessFile dao;
		if((dao=this.getFileHandle(key))==null) {
			return 9;
		}
		try {
			numBytes[0]=dao.read(data);
			if(numBytes[0]==-1) {
				numBytes[0]=0;
				DebugLog.log(64, "CDMFile::read EOF for file "+ key);
			}
		}
		catch (IOException e) {
			DebugLog.log(64, "CDMFile::IOException " + e);
			closeQuietly(dao);
			return 5;
		}
		return this.storeFileHandle(key, dao);
	}
	
	/**
	 * Writes data to a specified file at the current position. 
	 *
	 * @param key The key to reference the opened file handle.
	 * @param numBytes Not used; the whole of 'data' is written.
	 * @param data Contents of 'data' to write into the local file.
	 * @return 0 on success, otherwise an error code.
	 */
	public int writeFileBlock(int key, int numBytes, byte data[]) {
		DebugLog.log(16, "CDMFile::writeFile");
		RandomAccessFile dao;
		if((dao=this.getFileHandle(key))==null) {
			return 9;
		}
		try {
			dao.write(data);
		}
		catch (IOException e) {
			DebugLog.log(64, "CDMFile::IOException " + e);
			closeQuietly(dao);
			return 5;
		}
		return this.storeFileHandle(key, dao);
	}
		//**********************************************************************/
	//Privates
	//**********************************************************************/
	private static CdmFile instance;

	private static Hashtable openHandles = null; //<Integer,(File, String, Long, String)>
	private static int modeIndex=1;
	private static int positionIndex=2;

	private void addFileHandle(int fileKey, File file, String mode, String path, Long startPosition) {
		DebugLog.log(16, "CDMFile::addFileHandle");
		Vector couple = new Vector();
		couple.addElement(file);
		couple.addElement(mode);
		couple.addElement(startPosition);
		couple.addElement(path);
		openHandles.put(new Integer(fileKey),couple);
	}

/**
 * Opens the file stored under the handle and moves to the stored position.
 * @param handle
 * @return RandomAccessFile, or null if the handle is unknown or the file cannot be opened
 */
private RandomAccessFile getFileHandle(int handle) {
	DebugLog.log(16, "CDMFile::getFileHandle");
	try{
		Vector couple = (Vector)openHandles.get(new Integer(handle));
		if(couple==null) {
			return null;
		}
		File file = (File)couple.firstElement();
		String mode = (String)couple.elementAt(modeIndex);
		Long startingPosition = (Long)couple.elementAt(positionIndex);
		RandomAccessFile dao = new RandomAccessFile(file, mode);
		//Move the file pointer to the stored position.
		dao.seek(startingPosition.longValue() );
		return dao;
	}
	catch(IOException e) {
		DebugLog.log(64, "CDMFile::IOException " + e);
		return null;
	}
}


/**
 * Saves the file position of the handle and closes the file.
 * @return 0 on success, otherwise an error code
 * @param handle
 * @param dao
 */
private int storeFileHandle(int handle, RandomAccessFile dao) {
	DebugLog.log(16, "CDMFile::storeFileHandle");

	Vector couple;
	try {
		couple = (Vector)openHandles.get(new Integer(handle));
		if(couple==null) {
			return 13;
		}
		else {
			long pointer = dao.getFilePointer();
			//Close the file; only the position is kept.
			dao.close();
			couple.setElementAt(new Long(pointer),positionIndex);
			openHandles.put(new Integer(handle),couple);
		}
	} catch(java.io.IOException e) {
		DebugLog.log(64, "CDMFile::IOException " + e);
		return 13;
	}
	return 0;
}
private static void closeQuietly(RandomAccessFile dao) {
	try {
		dao.close();
	} catch(IOException e) {
		DebugLog.log(64, "CDMFile::IOException " + e);
	}
}
public String getFileName(int key) {
	DebugLog.log(16, "CDMFile::getFileName");
	Vector couple = (Vector)openHandles.get(new Integer(key));
	if(couple==null) {
		return null;
	}
	return (String)couple.lastElement();
}
}
