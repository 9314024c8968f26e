/*
 * An EmptyRequest subtype that adds no behaviour of its own.
 */
package com.lorranix.tta.client.protocol;

public class DefaultRequest extends EmptyRequest {
}
