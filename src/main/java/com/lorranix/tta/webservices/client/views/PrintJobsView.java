package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.parser.IResponse;

/**
 * The print jobs of a user, indexed by their jobid.
 */
public class PrintJobsView extends TreeView {

	private static final long serialVersionUID = 2788093163957536376L;

	public PrintJobsView(String sessionCookie, String name) {
		super(sessionCookie, name);
	}

	protected String getIndexName(IResponse child) {
		return child.getAttribute("jobid")[0];
	}

	protected void parsingDone(IResponse parsedObject) {
	}
}
