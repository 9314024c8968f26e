/*
 * Exposes ClientAccessApplet as ClientAccess here, inheriting all behavior unchanged.
 */
package com.lorranix.tta.client.appletsF;

public class ClientAccess extends com.lorranix.tta.client.clientaccess.ClientAccessApplet {
}
