package com.lorranix.tta.client.raster;

/** An entry in a Huffman Tree that stores the codeValue and its symbol */
class CodeEntry {    
    /**
     * The length of the symbol's code in the Huffman Code tree
     */
    public int codeLength;
    /**
     * The value of the code entry
     */
    public int codeValue;
    /**
     * The symbol associated with the code just retrieved
     */
    public int symbol;

    /**
     * Callers set codeLength and codeValue, and decode fills in symbol.
     */
    public CodeEntry() {}
};
