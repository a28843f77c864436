/*
 * Sends messages over one MINA IoSession, either plain or owned by a PooledSession. Each instance
 * registers itself on its session as the sender. The request/response exchange works through
 * session attributes: send records the last message and clears any old response. syncSendRequest
 * then waits on the request object until a response attribute appears, and removes it. Pooled
 * sessions get their status set to WAITFORRESPONSE for requests, and their pool's maxActiveTime
 * becomes the default wait.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.Message;
import com.renreto.framework.message.rpc.ExceptionMessage;
import com.renreto.framework.message.rpc.MessageSender;
import com.renreto.framework.message.rpc.RPCException;
import com.renreto.framework.message.rpc.RequestMessage;
import com.renreto.framework.message.rpc.ResponseMessage;

import org.apache.mina.core.session.IoSession;

public class MessageSenderAdaptor implements MessageSender
{
    protected PooledSession pooledSession = null;
    protected IoSession session = null;
    /**
     * Default wait of 10000 ms, replaced by the pool's maxActiveTime when the session is pooled.
     */
    private long maxWaitTime = 10000;

    public MessageSenderAdaptor(IoSession session)
    {
        this.session = session;
        // A session without this attribute is handled as unpooled, and close then closes it
        // directly.
        pooledSession = (PooledSession) session.getAttribute(Constants.ATTR_POOLED_SESSION);
        if (pooledSession != null)
        {
            maxWaitTime = pooledSession.getMaxActiveTime();
        }
        session.setAttribute(Constants.ATTR_SENDER, this);

    }

    public MessageSenderAdaptor(PooledSession pooledSession)
    {
        this.session = pooledSession.session;
        this.pooledSession = pooledSession;
        this.maxWaitTime = pooledSession.getMaxActiveTime();
        this.session.setAttribute(Constants.ATTR_SENDER, this);
    }

    public void send(Message msg)
    {
        session.setAttribute(Constants.ATTR_LAST_MESSAGE, msg);
        // Clearing an old response first keeps syncSendRequest from returning a reply to an
        // earlier request.
        session.removeAttribute(Constants.ATTR_RESPONSE_MESSAGE);
        if (pooledSession != null && msg != null && msg instanceof RequestMessage)
        {
            pooledSession.setStatus(Constants.STATUS_WAITFORRESPONSE);

        }
        session.write(msg);

    }

    public Object syncSendRequest(RequestMessage request) throws RPCException
    {
        send(request);
        // A request's own positive TTL takes priority over maxWaitTime.
        long waitTime = request.getPendingTTL();
        if (waitTime <= 0)
        {
            waitTime = maxWaitTime;

        }
        synchronized (request)
        {
            // The loop checks the session attribute, not the wakeup, so a spurious or timed wakeup
            // just checks again.
            while (!session.containsAttribute(Constants.ATTR_RESPONSE_MESSAGE))
            {
                try
                {
                    // wait(0) would block until notified, so wait at least 1 ms
                    request.wait(Math.max(1, waitTime / 100));
                }
                catch (InterruptedException e)
                {
                }
                // The timeout is measured by the request's live time, so time spent before sending
                // also counts.
                if (request.getLiveTime() > waitTime)
                {
                    throw new RPCException((byte) 1, (pooledSession != null ? pooledSession.getName() : String.valueOf(session))
                            + ":timeout when wait for response. The request:" + request);
                }
            }
        }
        // Removing the response here leaves the slot empty for the next request on this session.
        ResponseMessage res = (ResponseMessage) session.removeAttribute(Constants.ATTR_RESPONSE_MESSAGE);
        if (res instanceof ExceptionMessage)
        {
            // Code 6 marks a remote exception; in this case the last-message attribute stays set.
            throw new RPCException((byte) 6, res.toString());
        }
        session.removeAttribute(Constants.ATTR_LAST_MESSAGE);
        return res.getBody();

    }

    public void asyncSendRequest(RequestMessage request)
    {
        // A pending request is registered with the pool's pending manager before it is written, so
        // an early reply can still find it. Without a pool or manager the pending flag is cleared
        // and a NullPointerException is thrown.
        if (request.isPending())
        {
            if (pooledSession == null || pooledSession.getSessionPool().asyncPendingManager == null)
            {
                request.setPending(false);
                throw new NullPointerException("no asyncPendingManager");
            }
            pooledSession.getSessionPool().asyncPendingManager.addRequest(request, this);
        }
        send(request);

    }

    public void close()
    {
        // A pooled session goes back to its pool instead of being disconnected; a plain one is
        // closed immediately.
        if (pooledSession != null)
        {
            pooledSession.close();
        }
        else
        {
            session.close(true);
        }

    }

    public IoSession getSession()
    {
        return session;
    }

    public PooledSession getPooledSession()
    {
        return pooledSession;
    }

    public Object getLocalAddress()
    {
        return session.getLocalAddress();
    }

    public void sendResponse(RequestMessage request, Object result)
    {
        // Goes through send, so the same attribute bookkeeping applies; a response is not a
        // RequestMessage, so pool status is left unchanged.
        ResponseMessage response = new ResponseMessage(result, request);
        send(response);

    }

}
