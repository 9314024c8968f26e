/*
 * Keeps the Mediator given to its constructor in a private field.
 */
package com.lorranix.tta.client.applet2;

class COMClassObject
{
    private Mediator o;
    COMClassObject(Mediator p)
    {
        this.o = p;
    }
}
