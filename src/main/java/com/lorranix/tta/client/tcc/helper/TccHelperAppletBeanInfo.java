/*
 * Declares an empty public class that has no fields or methods.
 */
package com.lorranix.tta.client.tcc.helper;

public class TccHelperAppletBeanInfo {}
