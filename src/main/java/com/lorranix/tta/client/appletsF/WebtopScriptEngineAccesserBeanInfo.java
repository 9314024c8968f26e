package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for WebtopScriptEngineAccesser.
 */

public class WebtopScriptEngineAccesserBeanInfo {
}
