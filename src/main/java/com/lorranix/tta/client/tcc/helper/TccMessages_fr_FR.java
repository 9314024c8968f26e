/*
 * Empty subclass, so the fr_FR bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_fr_FR extends TccMessages
{
}
