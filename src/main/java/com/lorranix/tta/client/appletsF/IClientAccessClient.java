/*
 * Inherits all of ServiceStarter and declares nothing of its own.
 */
package com.lorranix.tta.client.appletsF;

import com.lorranix.tta.client.clientaccess.ServiceStarter;

public interface IClientAccessClient 
extends ServiceStarter 
{
}
