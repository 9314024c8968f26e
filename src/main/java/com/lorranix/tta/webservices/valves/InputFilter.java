/*
 * Forces UTF-8 decoding on each request passing through this Tomcat valve, then hands the request
 * to the next valve.
 */
package com.lorranix.tta.webservices.valves;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.RequestFilterValve;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class InputFilter extends RequestFilterValve {
	public void invoke(Request req, Response resp) throws IOException,ServletException{
		// Takes effect only if parameters or the body have not yet been read.
		req.setCharacterEncoding("UTF-8");
		getNext().invoke(req, resp);
	}


	/**
	 * Return the logger to use for this Valve.
	 */
	@Override
	public Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
