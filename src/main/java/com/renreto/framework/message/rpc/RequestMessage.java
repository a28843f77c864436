/*
 * Request message that gets a unique, increasing sequence number when it is built, so that a
 * response can be matched to it. It also records its creation time so its age can be measured.
 * Callers set pendingTTL to bound a synchronous wait and pending to send an asynchronous request
 * to the pool's pending manager, as the tests exercise.
 */
package com.renreto.framework.message.rpc;

import com.renreto.framework.message.Message;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 请求消息，应答按序号(sequence)与请求对应
 */
public class RequestMessage extends Message
{
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all instances in the JVM. incrementAndGet makes the first sequence 1 and keeps
     * numbers unique across threads.
     */
    private static final AtomicLong sequenceMaker = new AtomicLong(0);

    /**
     * Assigned in the field initializer, so subclasses such as StatusCheckRequestMessage get a
     * number too. Deserialization restores the value that was sent rather than drawing a new one.
     */
    private final long sequence = sequenceMaker.incrementAndGet();
    private final long createTime = System.currentTimeMillis();
    private Object body;
    // 等待应答的时间(毫秒)，0表示使用连接池的最大活动时间
    private long pendingTTL = 0;
    private boolean pending = false;

    public RequestMessage(Object body)
    {
        this.body = body;
    }

    public Object getBody()
    {
        return body;
    }

    public long getSequence()
    {
        return sequence;
    }

    /**
     * 请求创建至今的毫秒数
     */
    public long getLiveTime()
    {
        // After deserialization createTime still holds the sender's clock value, so on the
        // receiving side this age compares the clocks of two machines.
        return System.currentTimeMillis() - createTime;
    }

    public long getPendingTTL()
    {
        return pendingTTL;
    }

    public void setPendingTTL(long pendingTTL)
    {
        this.pendingTTL = pendingTTL;
    }

    public boolean isPending()
    {
        return pending;
    }

    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    public String toString()
    {
        return getClass().getSimpleName() + "{sequence:" + sequence + ",body:" + body + "}";
    }
}
