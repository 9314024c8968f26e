/*
 * Empty subclass, so the zh bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_zh extends TccMessages
{
}
