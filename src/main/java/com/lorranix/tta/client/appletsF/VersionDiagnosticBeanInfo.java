package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for VersionDiagnostic.
 */

public class VersionDiagnosticBeanInfo {
}
