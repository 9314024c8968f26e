/*
 * Empty subclass, so the en bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_en extends TccMessages
{
}
