/*
 * English (United States) bundle adding nothing; lookups return m's entries.
 */
package com.lorranix.tta.client.tcc.lwplugin.messages;

public class m_en_US extends m {
}
