/*
 * Empty German (Germany) bundle that inherits all English entries from Messages.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

public class Messages_de_DE extends Messages {
}
