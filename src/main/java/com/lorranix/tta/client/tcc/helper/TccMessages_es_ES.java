/*
 * Empty subclass, so the es_ES bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_es_ES extends TccMessages
{
}
