/*
 * Chinese-locale bundle that adds nothing, so lookups return m's entries.
 */
package com.lorranix.tta.client.tcc.lwplugin.messages;

public class m_zh extends m {
}
