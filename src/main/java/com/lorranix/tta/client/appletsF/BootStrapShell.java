/*
 * Exposes the bootstrap BootStrapShell in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class BootStrapShell extends com.lorranix.tta.client.bootstrap.BootStrapShell {
}
