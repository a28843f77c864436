/*
 * TCP server built on a MINA NioSocketAcceptor, configured through setters and then started with
 * start. start runs run on a new thread, which installs the codec filter, handler, address reuse
 * and backlog on the acceptor, then keeps trying to bind. Setters that touch the codec or filters
 * are ignored once the acceptor is active, so they must come before binding. status records INIT
 * after a successful bind, FAILED after each failed try and CLOSED after stop. getConfigInfo and
 * getStatisticsInfo read live values from the acceptor to build text reports.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.util.StringUtil;
import com.renreto.framework.util.date.DateUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class DefaultRPCServer implements Runnable
{
    private Logger log = Logger.getLogger(getClass());

    private String serviceName;
    /**
     * Empty or "*" binds the wildcard address.
     */
    private String listenAddress = "*";
    /**
     * Stays 0 unless setListenPort is called; binding port 0 lets the system pick a free port.
     */
    private int listenPort = 0;
    private int backlog = 100;
    private volatile boolean reuseAddress = true;

    /**
     * Created eagerly, so setFilterMap can add filters before start; setAcceptor can replace it.
     */
    private NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private IoHandler sessionHandler = null;
    private ProtocolCodecFactory protocolCodecFactory = Constants.newCodecFactory();
    /**
     * Collects every filter passed to setFilterMap; the same filters are added straight to the
     * acceptor's chain.
     */
    private Map<String, IoFilter> filterMap = new HashMap<String, IoFilter>();

    /**
     * 60 tries with 3000 ms between them give about 180 seconds of binding attempts.
     */
    private static final int maxTryTimes = 60;
    private static final int waitTime = 3000;

    /**
     * The Constants codes all fit in a byte.
     */
    private byte status = Constants.STATUS_UNKOWN;
    /**
     * Set only after the thread starts, so later start calls return early and never spawn a second
     * binder.
     */
    private volatile boolean inited = false;

    /*================================
     * 服务器端API实现		        
     *================================*/
    public void start()
    {
        log.info(serviceName + " start...");
        if (inited)
        {
            return;
        }
        Thread t = new Thread(this);
        t.start();
        inited = true;

    }

    public void run()
    {
        int tryTimes = 0;
        // Covers an acceptor cleared through setAcceptor(null).
        if (acceptor == null)
        {
            acceptor = new NioSocketAcceptor();

        }
        if (!acceptor.isActive())
        {
            // The codec is appended after any filters that setFilterMap already placed in the
            // chain.
            acceptor.getFilterChain().addLast(Constants.FILTER_CODEC, new ProtocolCodecFilter(protocolCodecFactory));
            acceptor.setHandler(sessionHandler);
            acceptor.setReuseAddress(reuseAddress);
            acceptor.setBacklog(backlog);
        }
        while (!acceptor.isActive() && tryTimes < maxTryTimes)
        {
            try
            {
                // A null, empty or "*" address binds all interfaces; any other value binds only
                // that host.
                if (StringUtil.isEmpty(listenAddress) || listenAddress.trim().equals("*"))
                {
                    acceptor.bind(new InetSocketAddress(listenPort));
                    log.info(serviceName + " started on 0.0.0.0:" + listenPort);

                }
                else
                {
                    acceptor.bind(new InetSocketAddress(listenAddress, listenPort));
                    log.info(serviceName + " started on " + listenAddress + ":" + listenPort);

                }
                // A bind that does not throw is treated as success here; the activity check below
                // confirms it.
                status = Constants.STATUS_INIT;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                log.error(serviceName + " started failed: " + e1);

            }
            if (acceptor != null && acceptor.isActive())
            {
                log.info(serviceName + " started on port " + listenPort);
                status = Constants.STATUS_INIT;
                return;
            }
            else
            {
                // After the last failed try the loop ends with status FAILED; nothing is thrown to
                // the caller of start.
                tryTimes++;
                log.error(serviceName + " started failed.");
                status = Constants.STATUS_FAILED;
                try
                {
                    // An interrupt only cuts the pause short; the retries go on.
                    Thread.sleep(waitTime);
                }
                catch (InterruptedException e)
                {
                }

            }
        }

    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void setListenPort(int port)
    {
        // Zero and negative ports are rejected, so the ephemeral-port case arises only from the
        // field default.
        if (port <= 0)
        {
            throw new IllegalArgumentException("port must be great than 0");
        }
        this.listenPort = port;
    }

    public void setListenAddress(String host)
    {
        this.listenAddress = host;
    }

    public void setAcceptorHandler(IoHandler handler)
    {
        this.sessionHandler = handler;
    }

    public int getListenPort()
    {
        return listenPort;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * Reads the address the acceptor is bound to, not the configured listenAddress.
     */
    public String getListenAddress()
    {
        InetSocketAddress addr = acceptor.getLocalAddress();
        return addr.getHostName();
    }

    public void stop()
    {
        acceptor.unbind();
        status = Constants.STATUS_CLOSED;
        log.info(serviceName + " closed ");
    }

    public byte getStatus()
    {
        return status;
    }

    public ProtocolCodecFactory getProtocolCodecFactory()
    {
        return protocolCodecFactory;
    }

    /**
     * Once the acceptor is active a new codec would not reach the chain, so the call is ignored.
     */
    public void setProtocolCodecFactory(ProtocolCodecFactory protocolCodecFactory)
    {
        if (acceptor.isActive())
        {
            return;
        }
        this.protocolCodecFactory = protocolCodecFactory;
    }

    public Map<String, IoFilter> getFilterMap()
    {
        return filterMap;
    }

    /**
     * Filters are appended to the chain at once, so repeated calls add more filters rather than
     * replacing them.
     */
    public void setFilterMap(Map<String, IoFilter> filterMap)
    {
        if (acceptor.isActive())
        {
            return;
        }
        this.filterMap.putAll(filterMap);
        DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
        for (Map.Entry<String, IoFilter> entry : filterMap.entrySet())
        {
            chain.addLast(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The acceptor gets its handler only in run, so this reports the configured handler only after
     * start has run.
     */
    public IoHandler getSessionHandler()
    {
        return acceptor.getHandler();
    }

    /**
     * Writes the same field as setAcceptorHandler.
     */
    public void setSessionHandler(IoHandler sessionHandler)
    {
        this.sessionHandler = sessionHandler;
    }

    /**
     * Reports the acceptor's value, which matches setBacklog only after run has applied it.
     */
    public int getBacklog()
    {
        return acceptor.getBacklog();
    }

    public void setBacklog(int backlog)
    {
        this.backlog = backlog;
    }

    public void setAcceptor(NioSocketAcceptor acceptor)
    {
        this.acceptor = acceptor;
    }

    /**
     * Like getBacklog, this reflects the acceptor, not the field, until run applies it.
     */
    public boolean isReuseAddress()
    {
        return acceptor.isReuseAddress();

    }

    public void setReuseAddress(boolean reuseAddress)
    {
        this.reuseAddress = reuseAddress;

    }

    /**
     * Clears the sender and handler attributes of every session, then requests a non-immediate
     * close so queued writes can still go out. It then disposes the acceptor and unbinds through
     * stop.
     */
    public void destroy()
    {
        for (IoSession session : acceptor.getManagedSessions().values())
        {
            session.removeAttribute(Constants.ATTR_SENDER);
            session.removeAttribute(Constants.ATTR_ACCEPTOR_HANDLER);
            session.close(false);
        }
        acceptor.dispose();
        stop();
    }

    public String getConfigInfo()
    {
        StringBuilder sb = new StringBuilder();
        // Address, backlog, reuse flag and handler come from the acceptor, so they show the values
        // actually in use.
        sb.append("{serviceName:\"").append(serviceName).append("\", listenAddress:\"").append(acceptor.getLocalAddress())
                .append("\", backlog:").append(acceptor.getBacklog()).append(", reuseAddress:")
                .append(acceptor.isReuseAddress()).append(",\n sessionHandler:\"").append(acceptor.getHandler())
                .append("\"}\n");
        return sb.toString();

    }

    public String getStatisticsInfo()
    {
        IoServiceStatistics stat = acceptor.getStatistics();
        NumberFormat nf = NumberFormat.getNumberInstance();
        // Refreshes throughput figures to the current time before the current rates are read.
        stat.updateThroughput(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        String end = "\n";

        sb.append("{sessionCount:{max:")
                .append(stat.getLargestManagedSessionCount())
                .append(",cur:")
                .append(acceptor.getManagedSessionCount())
                .append(",total:")
                .append(stat.getCumulativeManagedSessionCount())
                .append("},")
                .append("activeTime:\"")
                .append(DateUtil.formatDate(new Date(acceptor.getActivationTime()), "yyyy-MM-dd HH:mm:ss"))
                .append("\",").append(end);
        sb.append("read:{speed:{maxBps:").append(nf.format(stat.getLargestReadBytesThroughput()))
                .append(",maxMsgps:").append(nf.format(stat.getLargestReadMessagesThroughput()));
        sb.append(",curBps:").append(nf.format(stat.getReadBytesThroughput())).append(",curMsgps:")
                .append(nf.format(stat.getReadMessagesThroughput())).append("},");
        sb.append("count:{bytes:").append(stat.getReadBytes()).append(",msgs:").append(stat.getReadMessages())
                .append("}},").append(end);

        sb.append("write:{speed:{maxBps:").append(nf.format(stat.getLargestWrittenBytesThroughput()))
                .append(",maxMsgps:").append(nf.format(stat.getLargestWrittenMessagesThroughput()));

        sb.append(",curBps:").append(nf.format(stat.getWrittenBytesThroughput())).append(",curMsgps:")
                .append(nf.format(stat.getWrittenMessagesThroughput())).append("},");
        sb.append("count:{bytes:").append(stat.getWrittenBytes()).append(",msgs:").append(stat.getWrittenMessages())
                .append("}");
        sb.append(",schedule:{bytes:").append(stat.getScheduledWriteBytes()).append(",msgs:")
                .append(stat.getScheduledWriteMessages()).append("}},").append(end);
        return sb.toString();

    }

}
