/*
 * Empty subclass, so the ja bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_ja extends TccMessages
{
}
