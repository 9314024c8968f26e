package com.lorranix.tta.client.appletsF;

/**
 * All behaviour is inherited from WebtopApplet; nothing is added or overridden here.
 */
public class WebtopScriptEngineAccesser 
	extends com.lorranix.tta.client.webtop.WebtopApplet
{
}
