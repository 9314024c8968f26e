/*
 * Holds one screen position: a character and its integer attribute value.
 */
package com.lorranix.tta.client.font;

public class Cell {

    public char character;
    public int attribute;
}
