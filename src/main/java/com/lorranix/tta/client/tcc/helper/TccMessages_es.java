/*
 * Empty subclass, so the es bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_es extends TccMessages
{
}
