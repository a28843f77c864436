/*
 * Integration tests that run a real DefaultRPCServer on a free local port against a SessionPool
 * with one factory limited to a single session. They cover synchronous, asynchronous, failing and
 * timed-out requests, session exhaustion and reuse, factory lookup, status pages and pool upkeep.
 * The static lists record what the server's receiver and filter saw, so tests can assert on the
 * server side. setUp starts the server, builds the pool and clears received. Several tests replace
 * the pool, and tearDown destroys whichever pool is current.
 */
package com.renreto.framework.message.rpc.mina;

import static org.junit.Assert.*;

import com.renreto.framework.message.Message;
import com.renreto.framework.message.rpc.ExceptionMessage;
import com.renreto.framework.message.rpc.MessageSender;
import com.renreto.framework.message.rpc.RPCException;
import com.renreto.framework.message.rpc.RequestMessage;
import com.renreto.framework.message.rpc.TickMessage;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RPCTest
{
    /** 服务端收到的消息 */
    static List<Message> received = new CopyOnWriteArrayList<Message>();
    /** 服务端过滤器链上经过的消息 */
    static List<Object> filtered = new CopyOnWriteArrayList<Object>();

    int port;
    DefaultRPCServer server;
    SessionPool pool;
    /**
     * A single client shared within each test; initPool rebinds it to every newly built pool.
     */
    ClientSupport client = new ClientSupport();

    /** 启动服务端：请求体转大写作答，"slow"不作答，"fail"以ExceptionMessage作答 */
    static DefaultRPCServer startServer(int port) throws Exception
    {
        SessionHandlerAdaptor handler = new SessionHandlerAdaptor();
        // Ticks never reach this receiver: syncRequestGetsTheComputedAnswer sends two requests and
        // a tick, yet received ends up with two entries.
        handler.setMessageReceiver((msg, sender) -> {
            received.add(msg);
            if (!(msg instanceof RequestMessage))
                return;
            RequestMessage request = (RequestMessage) msg;
            // fail is answered through send rather than sendResponse, so the reply is the
            // ExceptionMessage itself, which carries the request's sequence. The caller sees its
            // body inside an RPCException.
            if ("fail".equals(request.getBody()))
                sender.send(new ExceptionMessage("cannot do fail", request));
            else if (!"slow".equals(request.getBody()))
                sender.sendResponse(request, String.valueOf(request.getBody()).toUpperCase());
        });
        DefaultRPCServer server = new DefaultRPCServer();
        server.setServiceName("testService");
        server.setListenAddress("127.0.0.1");
        server.setListenPort(port);
        // 启动前设置编解码器、过滤器和处理器
        server.setProtocolCodecFactory(Constants.newCodecFactory());
        // Records each object reaching this filter. The super call passes it on down the chain;
        // without it the message would stop here and never reach the handler.
        server.setFilterMap(Collections.singletonMap("seen", new IoFilterAdapter()
        {
            public void messageReceived(NextFilter next, IoSession session, Object msg) throws Exception
            {
                filtered.add(msg);
                super.messageReceived(next, session, msg);
            }
        }));
        server.setAcceptorHandler(handler);
        server.start();
        // Waits about five seconds, then asserts the status, so a server that never comes up fails
        // the test here rather than at a later connect.
        for (int i = 0; i < 100 && server.getStatus() != Constants.STATUS_INIT; i++)
            Thread.sleep(50);
        assertEquals(Constants.STATUS_INIT, server.getStatus());
        return server;
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 asks the OS for a free port, which is read and then released for the server to
        // bind.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        server = startServer(port);
        // No preopened sessions and a 120-second active limit. A request left at pendingTTL 0
        // would wait up to this limit.
        initPool(0, 120);
        // Cleared after startup because the static list outlives each test and would otherwise
        // keep earlier tests' messages.
        received.clear();
    }

    /**
     * Builds a pool with one factory keyed local that allows at most one session, a one-second
     * wait for a free session and a one-second check interval. It then rebinds the shared client
     * to the new pool.
     */
    void initPool(int minSession, long maxActiveSecond)
    {
        SessionFactory factory = new SessionFactory();
        factory.setRemoteAddress("127.0.0.1");
        factory.setRemotePort(port);
        factory.setMaxSession(1);
        factory.setMinSession(minSession);
        pool = new SessionPool();
        pool.setPoolName("testPool");
        pool.setWaitSessionSecond(1);
        pool.setMaxActiveSecond(maxActiveSecond);
        pool.setCheckIntervaSecond(1);
        pool.setFactoryMap(Collections.singletonMap("local", factory));
        // Called after every setter. The keep-alive test shows that upkeep started here opens
        // minSession sessions by itself.
        pool.init();
        client.setSessionPool(pool);
    }

    @After
    public void tearDown()
    {
        // Destroys whichever pool is current, including one a test built to replace the pool from
        // setUp.
        pool.destroy();
        server.destroy();
    }

    @Test
    public void syncRequestGetsTheComputedAnswer() throws Exception
    {
        // local is the factory key set in initPool.
        MessageSender sender = client.getSender("local");
        assertEquals("ABC", sender.syncSendRequest(new RequestMessage("abc")));
        // A tick between the two requests must not disturb the matching of responses to requests.
        sender.send(new TickMessage());
        assertEquals("XY", sender.syncSendRequest(new RequestMessage("xy")));
        sender.close();
        assertEquals(2, received.size());
        assertFalse(filtered.isEmpty());
        // The host set is made of the pool's factory keys.
        assertEquals(Collections.singleton("local"), client.getHostSet());
        assertTrue(server.getConfigInfo().contains("testService"));
        assertTrue(server.getStatisticsInfo().contains("read:{speed:"));
    }

    @Test
    public void noAnswerInTimeOrAnExceptionAnswerIsAnRPCException() throws Exception
    {
        // A null host still yields a sender, here from the only factory.
        MessageSender sender = client.getSender(null);
        RequestMessage slow = new RequestMessage("slow");
        // A 300 ms TTL replaces the 120-second limit, so the timeout comes well inside the
        // two-second bound checked next.
        slow.setPendingTTL(300);
        long start = System.currentTimeMillis();
        assertTrue(assertThrows(RPCException.class, () -> sender.syncSendRequest(slow)).getMessage().contains("timeout"));
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The ExceptionMessage for fail becomes an RPCException whose message includes the reply
        // body.
        assertTrue(assertThrows(RPCException.class, () -> sender.syncSendRequest(new RequestMessage("fail")))
                .getMessage().contains("cannot do fail"));
        sender.close();
    }

    @Test(timeout = 10000)
    public void checkStatusIsTrueWhenUpAndAnErrorSoonWhenDown() throws Exception
    {
        assertTrue(client.checkStatus());
        server.destroy();
        // Waits until the pool has noticed the lost connection and holds no session; the JUnit
        // timeout ends the test if that never happens.
        while (pool.getSize() > 0)
            Thread.sleep(20);
        long start = System.currentTimeMillis();
        // With no server running, checkStatus must throw within three seconds instead of hanging.
        assertThrows(Exception.class, () -> client.checkStatus());
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void pendingAsyncRequestGoesToTheCallersManager() throws Exception
    {
        MessageSender sender = client.getSender(null);
        RequestMessage request = new RequestMessage("later");
        request.setPending(true);
        // With no manager set on the pool, a pending request fails with a NullPointerException
        // carrying this exact message.
        assertEquals("no asyncPendingManager",
                assertThrows(NullPointerException.class, () -> sender.asyncSendRequest(request)).getMessage());
        List<RequestMessage> pending = new CopyOnWriteArrayList<RequestMessage>();
        // Setting the manager after the sender was obtained still takes effect on the next send.
        pool.setAsyncPendingManager((req, s) -> pending.add(req));
        request.setPending(true);
        sender.asyncSendRequest(request);
        // The manager received exactly this request object, once.
        assertEquals(Collections.singletonList(request), pending);
        // An asynchronous send does not wait, so the test polls up to about two seconds for the
        // server to record the request.
        for (int i = 0; i < 100 && received.isEmpty(); i++)
            Thread.sleep(20);
        // The sequence survives serialization, so the server's copy carries the client's number.
        assertEquals(request.getSequence(), ((RequestMessage) received.get(0)).getSequence());
        sender.close();
    }

    @Test(timeout = 10000)
    public void closedSendersSessionIsHandedOutAgainAndMaxSessionHolds() throws Exception
    {
        // Cast to reach the pooled session behind the sender.
        MessageSenderAdaptor sender = (MessageSenderAdaptor) client.getSender(null);
        PooledSession session = sender.getPooledSession();
        // With maxSession 1 and the only session lent out, no idle session is left.
        assertEquals(0, pool.getIdleSize());
        long start = System.currentTimeMillis();
        // A second borrow fails with a NullPointerException naming no idle Session. Given the
        // one-second wait setting, it must fail within three seconds.
        assertTrue(assertThrows(NullPointerException.class, () -> client.getSender(null)).getMessage().contains("no idle Session"));
        assertTrue(System.currentTimeMillis() - start < 3000);
        // The failed borrow opened no extra session.
        assertEquals(1, pool.getSize());
        // Closing the sender puts its session back into the idle set.
        sender.close();
        assertEquals(1, pool.getIdleSize());
        // The returned session is handed out again, whether the caller asks by null or by local.
        assertSame(session, ((MessageSenderAdaptor) client.getSender("local")).getPooledSession());
    }

    @Test(timeout = 10000)
    public void concurrentRequestsOpenNoMoreThanMaxSession() throws Exception
    {
        // Eight threads race for senders on a one-session pool. The losers get a
        // NullPointerException, and no thread closes its sender.
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new Thread(() -> {
                try
                {
                    client.getSender(null);
                }
                catch (NullPointerException e)
                {
                    // 超过maxSession的请求得不到会话
                }
            });
            threads[i].start();
        }
        for (Thread t : threads)
            t.join();
        // However the race runs, the pool never grows past maxSession.
        assertEquals(1, pool.getSize());
    }

    @Test
    public void factoryKeptUnderAnotherKeyIsFoundByItsIdToo() throws Exception
    {
        // Drops the pool from setUp; tearDown will destroy the one built here.
        pool.destroy();
        Map<String, SessionFactory> factories = new HashMap<String, SessionFactory>();
        for (String key : new String[] { "local", "alias" })
        {
            SessionFactory factory = new SessionFactory();
            // local has no id, while alias carries the id other, so that factory can be found by a
            // name different from its map key.
            factory.setFactoryId(key.equals("alias") ? "other" : null);
            factory.setRemoteAddress("127.0.0.1");
            factory.setRemotePort(port);
            factories.put(key, factory);
        }
        pool = new SessionPool();
        // Only the factories are set, so defaults apply to the name, the wait and the limits.
        pool.setFactoryMap(factories);
        pool.init();
        client.setSessionPool(pool);
        // Looking up the id other reaches the alias factory and gets a real answer.
        assertEquals("ABC", client.getSender("other").syncSendRequest(new RequestMessage("abc")));
    }

    @Test
    public void unknownFactoryFails()
    {
        // An unknown name fails with a NullPointerException that names it.
        assertTrue(assertThrows(NullPointerException.class, () -> client.getSender("nowhere")).getMessage()
                .contains("no factory:nowhere"));
    }

    @Test
    public void statusPageNamesThePoolAndItsFactory() throws Exception
    {
        // Borrows and returns one session so the factory has live state to report.
        client.getSender(null).close();
        // true gives the HTML form of the page, with one <h5> heading per factory.
        String page = pool.getStatusInfo(true);
        assertTrue(page.contains("testPool"));
        assertTrue(page.contains("<h5> local </h5>"));
        assertTrue(page.contains("active status</td><td>true"));
        // Statistics lines are keyed by pool name and factory key joined with a hyphen.
        assertTrue(pool.getStatisticsInfo().contains("testPool-local:summary:"));
    }

    @Test(timeout = 10000)
    public void keepAliveKeepsTheMinimumTakesBackTimedOutSessionsAndDestroyReleasesTheConnector() throws Exception
    {
        pool.destroy();
        // minSession 1 makes upkeep open a session without being asked. maxActiveSecond 1 lets a
        // lent session be taken back after about a second.
        initPool(1, 1);
        // Upkeep runs every second, so the test polls up to about two seconds for the minimum
        // session to appear.
        for (int i = 0; i < 100 && pool.getIdleSize() == 0; i++)
            Thread.sleep(20);
        assertEquals(1, pool.getIdleSize());
        // Borrows the session without closing the sender.
        client.getSender(null);
        assertEquals(0, pool.getIdleSize());
        // Without any close, the session returns to idle once it passes its one-second active
        // limit.
        while (pool.getIdleSize() == 0)
            Thread.sleep(100);
        assertEquals(1, pool.getSize());
        pool.destroy();
        // connector is read directly from the factory; destroy must dispose of it.
        assertTrue(pool.getFactoryMap().get("local").connector.isDisposed());
    }
}
