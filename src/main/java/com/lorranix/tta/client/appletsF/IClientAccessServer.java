/*
 * Inherits all of StreamChannel and declares nothing of its own.
 */
package com.lorranix.tta.client.appletsF;

import com.lorranix.tta.client.clientaccess.StreamChannel;

public interface IClientAccessServer
extends StreamChannel
{
}
