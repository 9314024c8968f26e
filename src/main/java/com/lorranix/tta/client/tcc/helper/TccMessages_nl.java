/*
 * Empty subclass, so the nl bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_nl extends TccMessages
{
}
