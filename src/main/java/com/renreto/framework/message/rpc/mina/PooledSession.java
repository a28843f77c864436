/*
 * Tracks one IoSession inside a pool, together with its SessionFactory, an id within that factory,
 * a status code and the time it was last marked busy. Marking it BUSY refreshes that time and
 * close returns it to IDLE, which drives the active-timeout and keep-alive checks. destroy and
 * close both go through the factory for pool bookkeeping. Equality uses factory identity plus id,
 * and ordering uses factory priority and then id.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.rpc.TickMessage;
import com.renreto.framework.util.date.DateUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.session.IoSession;

public class PooledSession implements Comparable<PooledSession>
{

    /**
     * Package-level so the factory and MessageSenderAdaptor can read the raw session.
     */
    IoSession session = null;
    SessionFactory factory = null;
    int id = 0;
    private AtomicInteger status = new AtomicInteger(Constants.STATUS_INIT);
    /**
     * Refreshed only when the status becomes BUSY and when close returns the session to IDLE.
     */
    private AtomicLong useStamp = new AtomicLong(System.currentTimeMillis());

    public boolean isValid()
    {
        // A session counts as usable only if it is neither closed nor destroyed, is still
        // connected and has a factory.
        if (isStatus(Constants.STATUS_CLOSED) || isStatus(Constants.STATUS_DESTROIED)
                || session == null || !session.isConnected() || factory == null)
        {
            return false;
        }
        return true;
    }

    public boolean isActive()
    {
        return isStatus(Constants.STATUS_BUSY) || isStatus(Constants.STATUS_WAITFORRESPONSE);
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer("{name:");
        ret.append(getName()).append(",status:").append(status.get());
        // Traffic details are added only when the factory's statistics level includes the session
        // flag.
        if (factory.isStatisticLevel(Constants.STAT_LEVEL_SESSION))
        {
            ret.append(",").append(getStatisticsInfo());

        }

        ret.append("}");
        return ret.toString();
    }

    public String getStatisticsInfo()
    {
        StringBuffer sb = new StringBuffer();
        String end = "\n";
        // Forces a throughput update just past the current time so the current rates below are
        // fresh.
        session.updateThroughput(System.currentTimeMillis() + 1, true);

        sb.append("createTime:")
                .append(DateUtil.formatDate(new Date(session.getCreationTime()), "yyyy-MM-dd HH:mm:ss"))
                .append(",idleTime :")
                .append(DateUtil.formatDate(new Date(session.getLastIoTime()), "yyyy-MM-dd HH:mm:ss"))
                .append(",").append(end);
        sb.append("read:{speed:{curBps:").append(SessionFactory.nf.format(session.getReadBytesThroughput()))
                .append(",curMps:").append(SessionFactory.nf.format(session.getReadMessagesThroughput())).append("},");
        sb.append("count:{bytes:").append(session.getReadBytes()).append(",msgs:").append(session.getReadMessages())
                .append("}},").append(end);

        sb.append("write:{speed:curBps:").append(SessionFactory.nf.format(session.getWrittenBytesThroughput()))
                .append(",curMps:").append(SessionFactory.nf.format(session.getWrittenMessagesThroughput()))
                .append("},");
        sb.append("count:{bytes:").append(session.getWrittenBytes()).append(",msgs:")
                .append(session.getWrittenMessages()).append("}");
        sb.append(",schedule:{bytes:").append(session.getScheduledWriteBytes()).append(",msgs:")
                .append(session.getScheduledWriteMessages()).append("}}").append(end);
        return sb.toString();

    }

    /**
     * Only busy or waiting sessions can time out; for example, with maxActiveTime 10000 a session
     * marked busy 10001 ms ago returns true.
     */
    public boolean isActiveTimeout()
    {
        if (isActive())
        {
            return getIdleTime() > factory.sessionPool.maxActiveTime;
        }
        return false;
    }

    public long getMaxActiveTime()
    {
        return factory.sessionPool.maxActiveTime;
    }

    public SessionPool getSessionPool()
    {
        return factory.sessionPool;
    }

    public String getName()
    {
        return factory.getName() + "-" + id;
    }

    public long getIdleTime()
    {
        return System.currentTimeMillis() - useStamp.get();
    }

    public int hashCode()
    {
        // Uses the name, which is the factory name plus "-" plus id, matching the fields compared
        // in equals.
        return getName().hashCode();
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        PooledSession other = (PooledSession) obj;
        return (factory == other.factory && id == other.id);
    }

    public void tick()
    {
        // A TickMessage goes out only when tickIntervalSecond is positive, the session is IDLE and
        // its idle time exceeds that value.
        if (factory.tickIntervalSecond > 0 && getIdleTime() > factory.tickIntervalSecond
                && isStatus(Constants.STATUS_IDLE))
        {
            session.write(new TickMessage());
        }
    }

    synchronized boolean isStatus(int status)
    {
        return this.status.get() == status;
    }

    synchronized void setStatus(int status)
    {
        this.status.set(status);
        // Only the move to BUSY restarts the active-time clock.
        if (status == Constants.STATUS_BUSY)
        {
            useStamp.set(System.currentTimeMillis());
        }

    }

    public synchronized void close()
    {
        // The session is handed back to the factory on every call, even when it is already idle.
        // The early return below then only avoids resetting the use stamp.
        factory.putPool(this);
        if (isStatus(Constants.STATUS_IDLE) || isStatus(Constants.STATUS_INIT))
        {
            return;
        }
        useStamp.set(System.currentTimeMillis());
        status.set(Constants.STATUS_IDLE);

    }

    public synchronized void destroy()
    {
        if (isStatus(Constants.STATUS_DESTROIED))
        {
            return;
        }
        // A session already marked CLOSED is only removed from the pool, and its IoSession is not
        // closed here.
        if (isStatus(Constants.STATUS_CLOSED))
        {
            factory.removeFromPool(this);
            return;
        }
        status.set(Constants.STATUS_DESTROIED);
        // Marks the session destroyed before closing, so repeated calls return early. It then
        // blocks until MINA finishes the non-immediate close.
        session.close(false).awaitUninterruptibly();
    }

    public int compareTo(PooledSession s)
    {
        // Higher factory priority sorts later; equal priorities fall back to id, so ids 3 and 5
        // give -2.
        if (s == null)
            return 1;
        if (factory.priority > s.factory.priority)
            return 1;
        if (factory.priority < s.factory.priority)
            return -1;
        return id - s.id;
    }

}
