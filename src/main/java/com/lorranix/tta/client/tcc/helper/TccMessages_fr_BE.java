/*
 * Empty subclass, so the fr_BE bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_fr_BE extends TccMessages
{
}
