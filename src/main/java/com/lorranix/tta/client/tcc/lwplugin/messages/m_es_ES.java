/*
 * Spanish (Spain) bundle adding nothing; every lookup returns m's entries.
 */
package com.lorranix.tta.client.tcc.lwplugin.messages;

public class m_es_ES extends m {
}
