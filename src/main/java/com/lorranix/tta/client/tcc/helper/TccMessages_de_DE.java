/*
 * Empty subclass, so the de_DE bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_de_DE extends TccMessages
{
}
