/*
 * Empty subclass, so the it_IT bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_it_IT extends TccMessages
{
}
