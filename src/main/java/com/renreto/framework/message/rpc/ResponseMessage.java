/*
 * Response message that copies the request's sequence when it is built, so the reply can be
 * matched to the waiting request without holding the request itself.
 */
package com.renreto.framework.message.rpc;

import com.renreto.framework.message.Message;

/**
 * 应答消息，带有对应请求的序号
 */
public class ResponseMessage extends Message
{
    private static final long serialVersionUID = 1L;

    private Object body;
    private long sequence;

    public ResponseMessage(Object body, RequestMessage request)
    {
        this.body = body;
        // request must be non-null; a null request throws NullPointerException here.
        this.sequence = request.getSequence();
    }

    public Object getBody()
    {
        return body;
    }

    public long getSequence()
    {
        return sequence;
    }

    public String toString()
    {
        return getClass().getSimpleName() + "{sequence:" + sequence + ",body:" + body + "}";
    }
}
