/*
 * Empty subclass, so the en_GB bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_en_GB extends TccMessages
{
}
