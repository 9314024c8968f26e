package com.lorranix.tta.client.cdm;

import com.lorranix.tta.asad.FiveIntPacket;
import com.lorranix.tta.asad.StringValue;

import java.util.Vector;

/**
 * Every transform takes a FiveIntPacket and returns one. transformWithNames also receives name,
 * parm and directory. isReady and getEntries expose the implementer's state.
 */
public interface RecordTransformer  {

    public FiveIntPacket transformWithNames(FiveIntPacket packet,
                                            StringValue name, StringValue parm, StringValue directory);

    public boolean isReady();
    public Vector getEntries();
    public FiveIntPacket transformA(FiveIntPacket packet);
    public FiveIntPacket transformB(FiveIntPacket packet);
    public FiveIntPacket transformC(FiveIntPacket packet);
    public FiveIntPacket transformD(FiveIntPacket packet);
    public FiveIntPacket transformE(FiveIntPacket packet);
    public FiveIntPacket transformF(FiveIntPacket packet);
    public FiveIntPacket transformG(FiveIntPacket packet);
    public FiveIntPacket transformH(FiveIntPacket packet);
    public FiveIntPacket transformI(FiveIntPacket packet);
    public FiveIntPacket transformJ(FiveIntPacket packet);
    public FiveIntPacket transformK(FiveIntPacket packet);
    public FiveIntPacket transformL(FiveIntPacket packet);
    public FiveIntPacket transformM(FiveIntPacket packet);
    public FiveIntPacket transformN(FiveIntPacket packet);
    public FiveIntPacket transformO(FiveIntPacket packet);
    public FiveIntPacket transformP(FiveIntPacket packet);
    public FiveIntPacket transformQ(FiveIntPacket packet);
    public FiveIntPacket transformR(FiveIntPacket packet);
    public FiveIntPacket transformS(FiveIntPacket packet);

}
