package com.lorranix.tta.client.font;

public class ScreenBuffer {

    private Cell[][] cells;
    private int columns;
    private int rows;

    /*
     * /// ScreenBuffer constructor
     */
    public ScreenBuffer (int columns, int rows){
	int     col;
	int     row;

	this.columns = columns;
	this.rows = rows;

	// Create rows dynamically
	this.cells = new Cell[this.rows][];

	// For each line
	for (row = 0; row < this.rows; row++){
	    // Create a new row
	    this.cells[row] = new Cell[this.columns];

	    // Populate the row
	    for (col = 0; col < this.columns; col++){
		this.cells[row][col] = new Cell();
	    }

	    // Clear the row
	    this.clearRow (row, 0, this.columns);
	}
    }

    /*
     * /// getRowText
     */
    public String getRowText (int r, int start, int length){
	StringBuffer    rowText = new StringBuffer (length);
	int col;

	for(col = start; col < (start + length); col++){
	    if(this.cells[r][col].attribute != 0){
		rowText.append(CharMapping.mapChar(this.cells[r][col].character));
	    }else{
		rowText.append(this.cells[r][col].character);
	    }
	}

	return rowText.toString();
    }

    /*
     * /// setChars
     */
    public void setChars(char[] text, int textOffset, int attr,
				    int destRow, int destCol, int count) {
	int col;
	int ch;

	ch = textOffset;
	for(col = destCol; col < (destCol + count); col++) {
	    this.cells[destRow][col].character = text[ch];
	    this.cells[destRow][col].attribute = attr;
	    ch++;
	}
    }

    /*
     * /// copyCells
     */
    public void copyCells(int srcRow, int srcCol, int dstRow, int dstCol, int count) {
	int col;
	int src;
	int n;

	for(n = 0; n < count; n++) {
	    // a shift right within one row goes from the right end, so no cell is overwritten before it is copied
	    col = (srcRow == dstRow && dstCol > srcCol) ? dstCol + count - 1 - n : dstCol + n;
	    src = srcCol + (col - dstCol);
	    this.cells[dstRow][col].character
		= this.cells[srcRow][src].character;
	    this.cells[dstRow][col].attribute = this.cells[srcRow][src].attribute;
	}
    }

    /*
     * /// clearRow
     */
    public void clearRow(int row, int start, int length) {
	int col;
	for(col = start; col < (start + length); col++){
	    this.cells[row][col].character = ' ';
	}
    }

}
