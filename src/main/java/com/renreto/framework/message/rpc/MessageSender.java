/*
 * Sends messages one way, as blocking or asynchronous requests, or as the response to a request.
 * close must be called once the caller is done with the sender.
 */
package com.renreto.framework.message.rpc;

import com.renreto.framework.message.Message;

public interface MessageSender
{
    void send(Message msg);

    Object syncSendRequest(RequestMessage request) throws RPCException;

    void asyncSendRequest(RequestMessage request);

    void sendResponse(RequestMessage request, Object result);

    Object getLocalAddress();

    /**
     * 归还连接
     */
    void close();
}
