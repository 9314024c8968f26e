/*
 * Empty subclass, so the en_CA bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_en_CA extends TccMessages
{
}
