/*
 * English (Canada) bundle adding nothing; every lookup returns m's entries.
 */
package com.lorranix.tta.client.tcc.lwplugin.messages;

public class m_en_CA extends m {
}
