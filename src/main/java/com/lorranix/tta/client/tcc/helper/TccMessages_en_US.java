/*
 * Empty subclass, so the en_US bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_en_US extends TccMessages
{
}
