package com.lorranix.tta.client.cdm;

/**
 * This interface represent operations which operate on file handles.
 */
public interface FileHandleOps {

    /**
     * Open a file.
     * @param path a path string
     * @param accessMode the access mode.
     * @param shareMode how other processes can access the file.
     * @param openMode the open mode.
     */
    public int openFile(String path, int accessMode, int shareMode, int openMode);


    /**
     * This function closes the file handle.
     * @param handle the handle
     **/
    public int closeFile(int handle);


    /**
     * Seeks a position in the specified file.
     * @param handle the file handle.
     * @param whence the reference point for the offset.
     * @param offset the new position relative to the "whence" parameter.
     */
    public int seekFile(int handle, int whence, long offset);


    /**
     * Read bytes from a file.
     * @param handle the file handle.
     * @param number the number of bytes to read.
     * @param buffer the bytes.
     */
    public int readFileBlock(int handle, int number[], byte buffer[]);


    /**
     * Write bytes to a file.
     * @param handle the file handle.
     * @param numberOfBytesToWrite the number of bytes to write
     * @param buffer the bytes.
     */
    public int writeFileBlock(int handle, int numberOfBytesToWrite, byte buffer[]);
}
