package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

/**
 * Launch handled by a launch helper.
 */
public final class HelperLaunch extends AppLaunchRequest {

  /**
   * Get the helper ID, or null if the request has none.
   */
  public String getHelperId() {
    try {
      return getElement().getString("helperid");
    }
    catch (com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException pe) {
      return null;
    }
  }

  /**
   * Send this launch request to a helper. The Message-Id is set to the
   * helper request ID, if there is one.
   */
  public void sendTo(HelperConnection chan){
        try{
            HttpMessage msg;
            msg = new SoapPostRequest( getElement().toElement() );
            String launchMessageId = getHelperRequestId();
            if (launchMessageId != null)
                msg.setHeader("Message-Id", launchMessageId);
            chan.sendPacket(msg);
        }catch (java.io.IOException ex){
            ex.printStackTrace();
        }

    
   
  }
}
