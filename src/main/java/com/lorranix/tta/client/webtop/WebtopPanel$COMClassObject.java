/*
 * Holds a reference to the WebtopPanel it was created for.
 */
package com.lorranix.tta.client.webtop;

class WebtopPanel$COMClassObject {

    WebtopPanel$COMClassObject(WebtopPanel t) {
	panel = t;
    }

    private WebtopPanel panel;

}
