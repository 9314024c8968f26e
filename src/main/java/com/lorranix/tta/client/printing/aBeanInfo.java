package com.lorranix.tta.client.printing;

/** this is an empty class
 */
public class aBeanInfo
{
}
