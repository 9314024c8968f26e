/*
 * Marker type for ASN.1 values, adding nothing to DerEncodable.
 */
package app.asn1;

import app.DerEncodable;

public interface Asn1Value extends DerEncodable {}
