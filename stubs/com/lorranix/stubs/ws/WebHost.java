package com.lorranix.stubs.ws;

import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.client.apis.apache.ServiceLocator;
import com.lorranix.tta.webservices.client.events.WSVEventControlListener;
import com.lorranix.tta.webservices.client.events.WSVEventController;
import com.lorranix.tta.webservices.client.views.WebtopSessionJSP;
import com.lorranix.tta.webservices.servlets.WebtopMerger;
import com.lorranix.tta.webservices.valves.InputFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.axis.AxisProperties;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;

/**
 * STAND-IN for the web application that hosts this part in the server's web tier (its pages are
 * not part of this project): an embedded Tomcat 9 on loopback with
 *  - the WebtopMerger servlet at /merge,
 *  - the InputFilter valve on the context,
 *  - WSVEventControlListener, with sgdhost, sgdport and sgdwebserverid pointing at the stand-in's
 *    event port,
 *  - two small pages standing in for the JSPs: /events?helperid=H (opens a web session, then
 *    answers WSVEventController.getEventsXML) and /session?action=login&user=U&password=P[&keep=1]
 *    (binds a WebtopSessionJSP into the web session) or ?action=logout (invalidates the session).
 *
 * Run: WebHost --soap BASEURL --sgdport N [--port N] [--webserverid ID]
 */
public class WebHost {

    private Tomcat m_Tomcat;

    public void start(int port, String soapBaseUrl, int sgdPort, String webServerId) throws IOException, LifecycleException {
        ServiceLocatorHolder.setLocator(new ServiceLocator(soapBaseUrl));
        // Axis keeps the class loaders it first looks through: let them be this one, not the web
        // application's, which is gone once Tomcat stops (a real web application has its own Axis)
        AxisProperties.getNameDiscoverer();
        File base = Files.createTempDirectory("webhost").toFile();
        m_Tomcat = new Tomcat();
        m_Tomcat.setBaseDir(base.getPath());
        m_Tomcat.setPort(port);
        m_Tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = m_Tomcat.addContext("", base.getPath());
        StandardManager manager = new StandardManager();
        manager.setPathname(null);
        ctx.setManager(manager);
        ctx.getPipeline().addValve(new InputFilter());
        ctx.addParameter(WSVEventControlListener.SGD_HOST, "127.0.0.1");
        ctx.addParameter(WSVEventControlListener.SGD_PORT, Integer.toString(sgdPort));
        ctx.addParameter(WSVEventControlListener.SGD_WEBSERVER_ID, webServerId);
        ctx.addApplicationListener(WSVEventControlListener.class.getName());
        Tomcat.addServlet(ctx, "merger", new WebtopMerger());
        ctx.addServletMappingDecoded("/merge", "merger");
        Tomcat.addServlet(ctx, "pages", new Pages());
        ctx.addServletMappingDecoded("/events", "pages");
        ctx.addServletMappingDecoded("/session", "pages");
        m_Tomcat.start();
    }

    public int getPort() {
        return m_Tomcat.getConnector().getLocalPort();
    }

    public void stop() throws LifecycleException {
        m_Tomcat.stop();
        m_Tomcat.destroy();
    }

    static class Pages extends HttpServlet {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String reply;
            if (req.getServletPath().equals("/events")) {
                req.getSession(true);
                reply = WSVEventController.getInstance().getEventsXML(req.getParameter("helperid"), true);
            } else if ("logout".equals(req.getParameter("action"))) {
                HttpSession session = req.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                reply = "<status>logged out</status>";
            } else {
                WebtopSessionJSP bean = new WebtopSessionJSP(req.getParameter("keep") == null);
                try {
                    bean.authenticate(req.getParameter("user"), req.getParameter("password"), "", "en");
                    req.getSession(true).setAttribute("webtopsession", bean);
                } catch (java.rmi.RemoteException e) {
                    resp.setStatus(403);
                }
                reply = "<cookie>" + bean.getSessionCookie() + "</cookie>";
            }
            resp.setContentType("text/xml");
            resp.getWriter().write(reply);
        }
    }

    public static void main(String[] args) throws Exception {
        String soap = null;
        int port = 0, sgdPort = 0;
        String id = "web1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--soap": soap = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--sgdport": sgdPort = Integer.parseInt(args[i + 1]); break;
                case "--webserverid": id = args[i + 1]; break;
                default: break;
            }
        }
        if (soap == null) {
            System.out.println("Usage: WebHost --soap BASEURL --sgdport N [--port N] [--webserverid ID]");
            return;
        }
        WebHost host = new WebHost();
        host.start(port, soap, sgdPort, id);
        System.out.println("Tomcat on http://127.0.0.1:" + host.getPort() + " : /merge (WebtopMerger), /events, /session");
        host.m_Tomcat.getServer().await();
    }
}
