/*
 * Client that delegates everything to one SessionPool. Each getSender call wraps the pool's
 * session for the host in a new MessageSenderAdaptor. The status check and the host set come
 * straight from the pool, so a pool must be set before any of these calls.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.rpc.AbstractClient;
import com.renreto.framework.message.rpc.Client;
import com.renreto.framework.message.rpc.MessageSender;

import java.util.Set;

public class ClientSupport extends AbstractClient implements Client
{
    protected SessionPool sessionPool = null;

    public MessageSender getSender(String host)
    {
        return new MessageSenderAdaptor(sessionPool.getSession(host));
    }

    public boolean checkStatus() throws Exception
    {
        return sessionPool.checkStatus();
    }

    public Set<String> getHostSet()
    {
        return sessionPool.getFactoryIdSet();

    }

    public SessionPool getSessionPool()
    {
        return sessionPool;
    }

    public void setSessionPool(SessionPool sessionPool)
    {
        // Rejecting null keeps the delegating methods from failing later with a less clear error.
        if (sessionPool == null)
        {
            throw new NullPointerException("sessionPool can not be null.");
        }
        this.sessionPool = sessionPool;
    }

}
