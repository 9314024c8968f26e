/*
 * Keeps one process-wide IServiceLocator in a static field that starts as a ServiceLocator
 * instance and can be replaced through setLocator.
 */
package com.lorranix.tta.webservices;

import com.lorranix.tta.webservices.client.apis.apache.ServiceLocator;

import java.io.Serializable;

public class ServiceLocatorHolder implements Serializable {

    private static final long serialVersionUID = 7404782765492072770L;
    private static IServiceLocator m_serviceLocator = new ServiceLocator();
   
   
   /**
    * Set locator 
    * @param locator
    */
   public static void setLocator( IServiceLocator locator ) {
      // Replaces the shared locator for every later getLocator call, and a null argument is stored
      // as is.
      m_serviceLocator = locator;
   }

   /**
    * Returns the underlying locator object.
    */
   public static IServiceLocator getLocator() {
         return m_serviceLocator;
   }

}
