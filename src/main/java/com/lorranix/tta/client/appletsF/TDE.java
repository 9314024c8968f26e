/*
 * Exposes TdeApplet as TDE in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class TDE extends com.lorranix.tta.client.font.TdeApplet {

}
