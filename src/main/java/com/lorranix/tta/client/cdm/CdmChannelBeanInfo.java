/*
 * Declares an empty class with no fields or methods.
 */
package com.lorranix.tta.client.cdm;

public class CdmChannelBeanInfo {
}
