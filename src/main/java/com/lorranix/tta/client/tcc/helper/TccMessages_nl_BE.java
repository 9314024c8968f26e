/*
 * Empty subclass, so the nl_BE bundle serves the base TccMessages strings.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccMessages_nl_BE extends TccMessages
{
}
