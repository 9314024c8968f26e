package com.lorranix.tta.client.bootstrap;

/**
 * Declares no members and implements no interfaces.
 */
public class BootStrapShellBeanInfo { }
