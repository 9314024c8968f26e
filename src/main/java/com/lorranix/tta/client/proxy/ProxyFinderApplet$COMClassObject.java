package com.lorranix.tta.client.proxy;

/**
* Holds a reference to the applet.
*/
class ProxyFinderApplet$COMClassObject {
   private ProxyFinderApplet applet;

   /**
    * This keeps the applet passed in. The reference is never replaced afterwards.
    */
   ProxyFinderApplet$COMClassObject(ProxyFinderApplet applet) {
      this.applet = applet;
   }

}
