/*
 * Declares an empty public class with no members of its own.
 */
package com.lorranix.tta.client.dialogs;

public class SessionAppletBeanInfo
{
}
