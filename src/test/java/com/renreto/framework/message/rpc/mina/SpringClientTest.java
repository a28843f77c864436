/*
 * Tests the Spring wiring: a client built from the shipped client file reaches a test server on
 * port 2100. SocketWatchServlet is checked both inside the full web application loaded from
 * src/main/webapp and inside a bare web context holding one pool bean. ClientSpringSupport
 * instances are reached through static methods, so each test releases the client, server, servlet
 * or context it used, either in finally or at its end.
 */
package com.renreto.framework.message.rpc.mina;

import static org.junit.Assert.*;

import com.renreto.framework.message.rpc.RequestMessage;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * spring.rpc.mina.client.xml 指向 localhost:2100，与 WEB-INF/applicationContext.xml 的服务端一致
 */
public class SpringClientTest
{
    @Test
    public void clientFromTheShippedFileReachesTheServer() throws Exception
    {
        // Uses the fixed port 2100 because the shipped client file points there, unlike the free
        // port RPCTest picks.
        DefaultRPCServer server = RPCTest.startServer(2100);
        try
        {
            ClientSpringSupport client = ClientSpringSupport.getInstance("sessionPool");
            // The default bean factory defines exactly one pool, sessionPool.
            assertArrayEquals(new String[] { "sessionPool" },
                    ClientSpringSupport.getSessionPoolNames(ClientSpringSupport.getClientDefaultSpringBeanFactory()));
            // localhost is the factory key in the shipped file, and startServer answers in upper
            // case.
            assertEquals("HI", client.getSender("localhost").syncSendRequest(new RequestMessage("hi")));
        }
        finally
        {
            // Releases the static client before the server stops.
            ClientSpringSupport.destroy();
            server.destroy();
        }
    }

    @Test(timeout = 30000)
    public void watchServletStandAloneInTheWebApplication() throws Exception
    {
        // Loads the real web application, whose context starts a DefaultRPCServer.
        MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        ContextLoader loader = new ContextLoader();
        WebApplicationContext wac = loader.initWebApplicationContext(context);
        DefaultRPCServer server = wac.getBean(DefaultRPCServer.class);
        // Waits until the server reports STATUS_INIT; the 30-second test timeout ends a hang.
        while (server.getStatus() != Constants.STATUS_INIT)
            Thread.sleep(50);
        SocketWatchServlet servlet = new SocketWatchServlet();
        servlet.init(new MockServletConfig(context));
        try
        {
            // Without the pool parameter the servlet prints a plain health line, which is OK while
            // the pool is connected.
            assertEquals("OK", get(servlet, null).trim());
            // pool together with check gives the HTML status page, which lists sessionPool.
            String page = get(servlet, "check");
            assertTrue(page.contains("<h3> sessionPool </h3>"));
            assertTrue(page.contains("active status</td><td>true"));

            // Closing the web context stops its server. The test then waits until the client pool
            // from ClientSpringSupport has dropped every session.
            loader.closeWebApplicationContext(context);
            SessionPool pool = ClientSpringSupport.getInstance("sessionPool").getSessionPool();
            while (pool.getSize() > 0)
                Thread.sleep(50);
            // With the server gone, the plain health line reports CRITICAL.
            assertTrue(get(servlet, null).startsWith("CRITICAL - "));
        }
        finally
        {
            servlet.destroy();
        }
    }

    @Test
    public void watchServletTakesThePoolsOfTheWebApplicationContext() throws Exception
    {
        MockServletContext context = new MockServletContext();
        GenericWebApplicationContext wac = new GenericWebApplicationContext(context);
        // A single pool bean with default settings.
        wac.registerBean("webPool", SessionPool.class);
        wac.refresh();
        // Registering the context as the root lets the servlet find it through the standard
        // attribute.
        context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
        SocketWatchServlet servlet = new SocketWatchServlet();
        servlet.init(new MockServletConfig(context));
        // An empty check string sets only the pool parameter, which still gives the page. The page
        // lists the web context's pool and not the shipped sessionPool.
        String page = get(servlet, "");
        assertTrue(page.contains("<h3> webPool </h3>"));
        assertFalse(page.contains("sessionPool"));
        servlet.destroy();
        wac.close();
    }

    /** GET，check为null时不带pool参数 */
    private static String get(SocketWatchServlet servlet, String check) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/socketwatch");
        if (check != null)
        {
            request.setParameter("pool", "");
            // An empty check string adds no parameter beyond pool.
            if (check.length() > 0)
                request.setParameter(check, "");
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        return response.getContentAsString();
    }
}
