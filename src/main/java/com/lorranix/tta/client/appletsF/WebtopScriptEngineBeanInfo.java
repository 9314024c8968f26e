package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for WebtopScriptEngine.
 */

public class WebtopScriptEngineBeanInfo {
}
