/*
 * Empty subclass, so the it bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_it extends TccMessages
{
}
