package com.lorranix.tta.client.cdm;

import com.lorranix.tta.asad.FiveIntPacket;
import com.lorranix.tta.asad.StringValue;

import java.util.Vector;

/**
 * Every handler takes an AIPD request and returns the reply. handleInit also receives name,
 * parm and directory. isPureJava and getEntries expose the implementer's state.
 */
public interface RecordTransformer  {

    public FiveIntPacket handleInit(FiveIntPacket packet,
                                    StringValue name, StringValue parm, StringValue directory);

    public boolean isPureJava();
    public Vector getEntries();
    public FiveIntPacket handleStat(FiveIntPacket packet);
    public FiveIntPacket handleOpenDir(FiveIntPacket packet);
    public FiveIntPacket handleReadDir(FiveIntPacket packet);
    public FiveIntPacket handleSeekDir(FiveIntPacket packet);
    public FiveIntPacket handleCloseDir(FiveIntPacket packet);
    public FiveIntPacket handleMkDir(FiveIntPacket packet);
    public FiveIntPacket handleRmDir(FiveIntPacket packet);
    public FiveIntPacket handleChmod(FiveIntPacket packet);
    public FiveIntPacket handleSysStat(FiveIntPacket packet);
    public FiveIntPacket handleOpen(FiveIntPacket packet);
    public FiveIntPacket handleClose(FiveIntPacket packet);
    public FiveIntPacket handleRead(FiveIntPacket packet);
    public FiveIntPacket handleWrite(FiveIntPacket packet);
    public FiveIntPacket handleDelete(FiveIntPacket packet);
    public FiveIntPacket handleSeek(FiveIntPacket packet);
    public FiveIntPacket handleSetFileTimes(FiveIntPacket packet);
    public FiveIntPacket handleRename(FiveIntPacket packet);
    public FiveIntPacket handleRewindDir(FiveIntPacket packet);
    public FiveIntPacket handleTruncate(FiveIntPacket packet);

}
