package com.lorranix.tta.client.raster;

/** Used for decoding canonical Huffman codes.
    To use, run build() once with the code length of each symbol.
    Then run decode() to decode the actual code. CodeValue and CodeLength must be set in
    the CodeEntry before calling decode().
*/
class HuffmanDecoder 
{
    /**
     * Accepted code lengths are 0..15, where 0 marks a symbol with no code.
     */
    private static final int MAX_CODE_LENGTH = 16;
    
    /** Create an empty HuffmanDecoder. */
    public HuffmanDecoder() {
        allocate();
    }
    
    /** Create a HuffmanDecoder and build the lookup table from the
        first size code lengths stored in raw.
        Note that raw can have some entries with no value
    */
    public HuffmanDecoder(int[] raw, int size) {
        allocate();
        build(raw, size);
    }

    private final void allocate() {
        // -1 until build runs. Combined with maxLength 0, decode still rejects every code.
        minLength = -1;
        firstCodes = new int[MAX_CODE_LENGTH];
        nextSlots = new int[MAX_CODE_LENGTH];
        codeCounts = new int[MAX_CODE_LENGTH];
        symbolCapacities = new int[MAX_CODE_LENGTH];
        symbolsByLength = new int[MAX_CODE_LENGTH][];
    }
    
    public final void reset()
    {
        int i;
        for (i = 0; i < MAX_CODE_LENGTH; i++) {
            codeCounts[i] = nextSlots[i] = 0;
        }
        minLength = Integer.MAX_VALUE;
        maxLength = 0;
    }
    
    protected void finalize() {
        firstCodes = null;
        nextSlots = null;
        codeCounts = null;
        symbolCapacities = null;
        symbolsByLength = null;
    }

    /** 
        @param ht The symbols and their code length
        @param length The number of symbols.
    */
    public final int build(int[] ht, int length) {
        int code, i, len;
        // Runs before validation so a rejected table decodes nothing: minLength Integer.MAX_VALUE
        // exceeds maxLength 0, and decode returns false.
        reset();
        if (ht == null || length < 0 || length > ht.length) {
            return 0;
        }
        for (i = 0; i < length; i++) {
            if (ht[i] < 0 || ht[i] >= MAX_CODE_LENGTH) {
                return 0;
            }
        }
        for(i = 0; i < length; i++) {
            maxLength = maxLength > ht[i] ? maxLength : ht[i];
            if(ht[i] != 0)
                minLength = minLength < ht[i] ? minLength : ht[i];
            codeCounts[ht[i]]++; /* counts a symbols with each length*/
        }
        // Zero-length symbols are counted, then cleared here so they take no code space.
        codeCounts[0]=0; /* a zero length code is not allowed! */
        
        /* find first code of each length */
        code = 0;
        for (i = 1; i <= maxLength; i++)
        {
            
            // Canonical first code: firstCodes[i] = (firstCodes[i-1] + codeCounts[i-1]) << 1. For
            // lengths {2,1,3,3} the counts are 1, 1 and 2 at lengths 1..3, giving first codes 0, 2
            // (10) and 6 (110).
            code += codeCounts[i - 1];
            code <<= 1; /* count number of Huffman codes having length < i */ 
            /* since each has to be shifted up the tree */
            firstCodes[i] = code;
        }
            
        // Allocate symbol storage for each length
        for (i = minLength; i <= maxLength; i++) {
            // If every length is 0, minLength stays Integer.MAX_VALUE, this loop does nothing, and
            // decode rejects every code.
            if (symbolCapacities[i] < codeCounts[i]) {
                symbolsByLength[i] = null;
                symbolsByLength[i] = new int[codeCounts[i]];
            }
        }
        /* ascending sort symbols with shortest code first */
        for (i = 0; i < length; i++) {
            // Symbols of one length are stored in ascending index order, matching canonical code
            // order. In the example above, symbols 2 and 3 get codes 110 and 111.
            len = ht[i];
            if (len != 0) {
               symbolsByLength[len][nextSlots[len]] = i;
               nextSlots[len]++;
            }
        }
        // Returns 1 on success, and 0 for a null table, a bad length, or a code length outside
        // 0..15.
        return 1;
    }
    
    
    /** Looks up the symbol for ce.codeValue with length ce.codeLength
        and stores it in ce.symbol; returns false if there is no such code.
    */
    public final boolean decode(CodeEntry ce) {
        
        if( (ce.codeLength < 0) ||
            (ce.codeLength < minLength) ||
            (ce.codeLength > maxLength) )
            return false;
            
        // The offset from the first code of that length indexes the symbol. Example: length 3 with
        // value 7 gives offset 1, which is symbol 3.
        int relativeOffset = (ce.codeValue - firstCodes[ce.codeLength]);
        if( (relativeOffset < 0) ||
            (relativeOffset >= codeCounts[ce.codeLength] ) )
            return false;
            
        ce.symbol = symbolsByLength[ce.codeLength][ relativeOffset ];
        return true;
    }
                 
    public final int getMaxLength() { return maxLength; }
    public final int getMinLength() { return minLength; }


    /** working buffers */
    /** Stores the first code of given length in the Huffman tree */
    private int[] firstCodes;
    /** next index in buffer for particular length to add Symbols to as created */
    private int[] nextSlots;
    /** codeCounts[2]=5 means a length of 2 has 5 symbols with it*/
    private int[] codeCounts;
    /** store of the Symbols in the tree, sorted shortest code length to longest */
    private int[][] symbolsByLength;
    /** the max array capacity of the arrays symbolsByLength[i] */
    private int[] symbolCapacities;
    /** Shortest code length in tree */
    private int minLength;
    /** Longest code length in tree */
    private int maxLength;
};
