/*
 * Serves an HTTP health check for all session pools defined in a Spring bean factory. init uses
 * the web application context if it defines any pools and otherwise falls back to the default
 * client bean factory. doGet prints OK or CRITICAL from doWatch and, when the pool parameter is
 * present, appends a styled HTML status report of every pool.
 */
package com.renreto.framework.message.rpc.mina;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SocketWatchServlet extends HttpServlet
{
  private static final long serialVersionUID = 312066504596045544L;

  protected Logger log = Logger.getLogger(getClass());
  private ListableBeanFactory factory = null;

  /**
   * Shuts down the client Spring support before the servlet itself is torn down.
   */
  public void destroy()
  {
    ClientSpringSupport.destroy();
    super.destroy();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The no-cache header and an Expires of 0 keep caches from serving stale health results to
    // monitors.
    response.setContentType("text/html");
    response.setHeader("Cache-Control", "no-cache");
    response.setDateHeader("Expires", 0L);
    PrintWriter out = response.getWriter();
    try {
      boolean ret = doWatch(request, response);
      if (ret)
        out.println("OK");
      else
        out.println("CRITICAL");
    }
    catch (Exception e) {
      // doWatch's exception carries each failing pool's message joined by <br>; if a pool only
      // returned false, that message is empty.
      out.print("CRITICAL - " + e);
      log.error("watch error:" + e);
      e.printStackTrace();
    }

    // With the pool parameter, doWatch returns true at once, so the first line is always OK and no
    // checks run there; a check parameter makes each factory run its checks while building its
    // report.
    if (request.getParameter("pool") != null) {
      printCss(out);
      try {
        String[] keys = ClientSpringSupport.getSessionPoolNames(this.factory);
		boolean check = request.getParameter("check") != null;

        for (int i = 0; (keys != null) && (i < keys.length); i++) {
          SessionPool pool = ClientSpringSupport.getSessionPoolByName(this.factory, keys[i]);
          out.println("<h3> " + keys[i] + " </h3>");
          out.println(pool.getStatusInfo(check) + "<br>");
        }
      } catch (Exception e) {
        out.println("<br><pre>");
        e.printStackTrace(out);
        out.println("</pre>");
        e.printStackTrace();
      }
    }
    out.flush();
    out.close();
  }

  private void printCss(PrintWriter out) {
    out.println("<br><hr>Socket connnection-pool status:<br>");
    out.println("<style> .conH {}.conH TD {\tfont: 14px bold;color: #000000;padding-top: 10px;padding-bottom: 10px;padding-left: 3px;}.conListH { }.conListH TD{\tfont: 12px bold;color: #000000;background-color: #ADDAF9;\tpadding: 5px 5px 5px 5px;}.conListV {border: solid px #E5E5E5;}.conListV TD{\tfont: 12px;\tcolor: #000000;\tbackground-color: #FAFAFA;\tborder-bottom: solid 1px #E5E5E5;padding: 3px 3px 3px 3px;}</style>");
  }

  public void init()
    throws ServletException
  {
    // Throws IllegalStateException when no root web application context is registered.
    WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
    try {
      String[] sessionPoolNames = ClientSpringSupport.getSessionPoolNames(wac);
      // The web context is only used if it yields at least one pool name; a BeansException is
      // logged and also leads to the fallback factory.
      if ((sessionPoolNames != null) && (sessionPoolNames.length > 0)) {
        this.factory = wac;
        this.log.info("sessionPoolNames:" + Arrays.toString(sessionPoolNames) + ",webapplication mina socket watch service is inited.");
        return;
      }
    } catch (BeansException e) {
      this.log.error(e);
      e.printStackTrace();
    }
    this.factory = ClientSpringSupport.getClientDefaultSpringBeanFactory();
    this.log.info("sessionPoolNames:" + Arrays.toString(ClientSpringSupport.getSessionPoolNames(this.factory)) + ",stand-alone mina socket watch service is inited.");
  }

  /**
   * Checks every pool even after one fails, so the thrown message lists all failures; ret only
   * goes from true to false, never back.
   */
  protected boolean doWatch(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    if (request.getParameter("pool") != null) {
      return true;
    }
    boolean fstatus = false;
    boolean ret = true;
    StringBuffer sb = new StringBuffer();
    String[] keys = ClientSpringSupport.getSessionPoolNames(this.factory);
    for (int i = 0; (keys != null) && (i < keys.length); i++) {
      SessionPool pool = ClientSpringSupport.getSessionPoolByName(this.factory, keys[i]);
      try {
        fstatus = pool.checkStatus();
        if (ret) ret = fstatus;
      }
      catch (Exception e) {
        sb.append(keys[i] + ":" + e.getMessage() + "<br>");
        this.log.error(e);
        e.printStackTrace();
        ret = false;
      }
    }
    if (!ret) throw new Exception(sb.toString());
    return ret;
  }
}
