/*
 * Empty subclass, so the de bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_de extends TccMessages
{
}
