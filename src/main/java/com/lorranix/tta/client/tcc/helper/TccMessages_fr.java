/*
 * Empty subclass, so the fr bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_fr extends TccMessages
{
}
