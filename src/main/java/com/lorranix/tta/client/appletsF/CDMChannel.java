/*
 * Exposes CdmChannel as CDMChannel in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class CDMChannel extends com.lorranix.tta.client.cdm.CdmChannel {


}
