/*
 * Empty Italian (Italy) bundle that inherits all English entries from Messages.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

public class Messages_it_IT extends Messages {
}
