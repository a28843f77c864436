/*
 * Keeps a pool of MINA client connections to one remote host and port, wrapping each IoSession in
 * a PooledSession that lives in a list of all sessions and, while free, in a priority queue of
 * idle ones. Borrowers call getSession, which may first open a connection and then polls the idle
 * queue, waiting up to waitSessionTime for putPool to notify. Once a SessionPool is attached, its
 * monitor replaces this object's for every wait and notify, and each idle session is mirrored in
 * the pool's own idle queue, so both queues must change together under that lock. Upkeep is split
 * over keepMinSessions, closeTimeoutActiveSessions and clearIdleSessions, and status text is read
 * from the connector's statistics.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.rpc.AsyncPendingManager;
import com.renreto.framework.message.rpc.RPCException;
import com.renreto.framework.message.rpc.RequestMessage;
import com.renreto.framework.message.rpc.StatusCheckRequestMessage;
import com.renreto.framework.util.date.DateUtil;

import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 会话工厂，创建Session，并管理其对应的连接池
 * 
 */
public class SessionFactory implements Comparable<SessionFactory> {

	private Logger log = Logger.getLogger(getClass());

	/**
	 * Bit mask tested by isStatisticLevel; it is written by setStatisticLevel and setSessionPool
	 * and read from other threads.
	 */
	volatile int statisticLevel = 0;
	// 定时处理间隔
	int tickIntervalSecond = 0;// 单位：ms
	// 优先级
	int priority = 0;

	// 最少，最大会话数
	int minSession = 0;
	/**
	 * Upper bound on getSize() checked in createPooledSession; the setters keep maxSession above
	 * zero and minSession between zero and maxSession.
	 */
	int maxSession = 5;

	// 目标服务器的地址和端口
	private int remotePort = 2100;
	/**
	 * Null until setRemoteAddress is called; every connect uses it with remotePort.
	 */
	private String remoteAddress = null;

	// 等待可用会话时间 millisecond
	long waitSessionTime = 10000L;

	// id生成器
	AtomicInteger sessionIdMaker = new AtomicInteger(0);

	// 协议编解码器
	private ProtocolCodecFactory protocolCodecFactory = Constants.newCodecFactory();
	// 护链控制器
	private Map<String, IoFilter> filterMap = new HashMap<String, IoFilter>();

	// 应答消息处理管理器
	AsyncPendingManager asyncPendingManager = null;

	// 连接池，如果为null表示自己管理
	SessionPool sessionPool = null;
	// 工厂ID
	String factoryId = null;
	// 空闲会话集合
	BlockingQueue<PooledSession> idleSessions = new PriorityBlockingQueue<PooledSession>();
	// 所有会话集合
	List<PooledSession> sessionList = new CopyOnWriteArrayList<PooledSession>();

	// mina客户端会话连接器
	NioSocketConnector connector = new NioSocketConnector();

	/**
	 * Shared formatter for the throughput figures; with at most one fraction digit, 1234.56 prints
	 * as 1234.6 plus any grouping the default locale adds.
	 */
	static NumberFormat nf = NumberFormat.getInstance();
	static {
		nf.setMaximumFractionDigits(1);
	}

	public SessionFactory() {
	}

	/**
	 * 从连接池中取一个连接
	 */
	public PooledSession getSession() {
		// Always waits for a free session; when none turns up, a NullPointerException carrying the
		// factory name is thrown instead of returning null.
		PooledSession psession = getPooledSession(true);

		if (psession == null) {
			log.error(getName() + " factory no idle Session. idleSize:"
					+ getIdleSize());
			throw new NullPointerException(getName()
					+ " factory no idle Session.");
		}
		return psession;
	}

	/**
	 * 内部使用：从mina会话池中取一个连接
	 */
	PooledSession getPooledSession(boolean wait) {
		// Tries to grow the pool before polling: createPooledSession(false) connects only when no
		// session is idle and the size is below maxSession, and a failed connect is logged and
		// swallowed so the borrower still gets any idle session.
		PooledSession session = null;

		// 创建新连接
		try {
			createPooledSession(false);
		} catch (RPCException e) {
			log.error(e);
			e.printStackTrace();
		}

		// Without a pool this factory's own monitor guards the queue and is what putPool notifies;
		// there is one timed wait and one more poll, so another borrower can take the freed
		// session and null is still returned.
		if (sessionPool == null) {
			synchronized (this) {
				try {
					session = idleSessions.poll();// 获取一个空闲会话
					if (session == null && wait) {// 如果没有空闲会话
						wait(waitSessionTime);
						session = idleSessions.poll();
					}
				} catch (InterruptedException e) {
					log.error(e);
					e.printStackTrace();
					// Restores the interrupt flag so the caller can see it; the session stays
					// null.
					Thread.currentThread().interrupt();
				}
			}
		} else {
			// Locks the shared pool monitor, since putPool notifies on it and the pool's idle
			// queue is changed under it.
			synchronized (sessionPool) {
				try {
					session = idleSessions.poll();
					if (session == null && wait) {
						sessionPool.wait(waitSessionTime);
						session = idleSessions.poll();
					}
				} catch (InterruptedException e) {
					log.error(e);
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}

				if (session != null) {
					// A session taken from this factory's queue must also leave the pool's queue;
					// if it is not there, the two queues disagree and an IllegalStateException is
					// thrown after the session has already left this factory's queue.
					if (!sessionPool.idleSessions.remove(session)) {
						log.error(sessionPool.poolName
								+ " pool no idle Session:" + session.getName());
						throw new IllegalStateException(sessionPool.poolName
								+ " pool no idle Session:" + session.getName());
					}
				}
			}

		}

		if (session != null) {
			// Busy status keeps closeTimeoutActiveSessions from putting the borrowed session back
			// into the idle queues.
			session.setStatus(Constants.STATUS_BUSY);
			if (log.isDebugEnabled()) {
				log.debug("getSession:" + session);
			}
		}

		return session;

	}

	/**
	 * 销毁
	 */
	public void destroy() {
		// Each session is destroyed before both collections are cleared and the connector is
		// disposed.
		Iterator<PooledSession> iter = sessionList.iterator();
		while (iter.hasNext()) {
			PooledSession pooledSession = iter.next();
			pooledSession.destroy();
		}
		sessionList.clear();
		idleSessions.clear();
		connector.dispose();
		log.info(getName() + " destroied.");
	}

	/**
	 * 放入连接池
	 * 
	 * @param pooledSession
	 */
	void putPool(PooledSession pooledSession) {
		// The contains checks keep a session from being queued twice, as a PriorityBlockingQueue
		// accepts duplicates; notify wakes only one thread waiting in getPooledSession.
		if (sessionPool == null) {
			log.debug("no pool: put to factory's pool:" + pooledSession);
			synchronized (this) {
				try {
					if (!idleSessions.contains(pooledSession)) {
						idleSessions.put(pooledSession);
					}
					notify();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			synchronized (sessionPool) {
				try {
					if (!idleSessions.contains(pooledSession)) {
						// The session goes into this factory's queue first and then into the
						// pool's, matching the order getPooledSession removes them.
						idleSessions.add(pooledSession);
					}
					if (!(sessionPool.idleSessions.contains(pooledSession))) {
						sessionPool.idleSessions.put(pooledSession);
					}
					sessionPool.notify();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 从池中移除
	 * 
	 * @param pooledSession
	 */
	void removeFromPool(PooledSession pooledSession) {
		// Detaches the session from every collection under the same monitor getPooledSession uses,
		// so a borrower cannot poll it halfway; closing or destroying it is left to the caller.
		if (log.isDebugEnabled()) {
			log.debug("removeFromPool:" + pooledSession);
		}
		if (sessionPool == null) {
			log.debug("no pool: remove from factory:" + pooledSession);
			synchronized (this) {
				idleSessions.remove(pooledSession);
				sessionList.remove(pooledSession);
			}
			return;
		}
		synchronized (sessionPool) {
			idleSessions.remove(pooledSession);
			sessionList.remove(pooledSession);
			sessionPool.idleSessions.remove(pooledSession);
		}
	}

	/**
	 * 保证最小连接
	 */
	void keepMinSessions() {
		// The loop bound is taken from getSize() once, so minSession 3 and size 1 give two connect
		// attempts; since the catch is outside the loop, the first failed connect ends the
		// remaining attempts.
		try {
			for (int i = getSize(); i < minSession; i++) {
				createPooledSession(true);
			}
		} catch (RPCException e) {
			log.error(e);
			e.printStackTrace();
		}

		if (log.isDebugEnabled()) {
			log.debug(getName() + ": maintain. size:" + getSize());
		}
	}

	/**
	 * 关闭超时的连接
	 */
	void closeTimeoutActiveSessions() {
		// Iterates a snapshot of the copy-on-write list, so sessions destroyed during the loop
		// cause no error; init and idle sessions are re-queued and putPool's checks make that
		// harmless, while busy ones are destroyed when invalid or closed when active too long.
		Iterator<PooledSession> iter = sessionList.iterator();
		while (iter.hasNext()) {
			PooledSession session = iter.next();
			if (session.isStatus(Constants.STATUS_INIT)
					|| session.isStatus(Constants.STATUS_IDLE)) {
				putPool(session);
				continue;
			}
			if (!session.isValid()) {
				log.debug("destroy invalid session:" + session);
				session.destroy();
			} else {

				if (session.isActiveTimeout()) {
					log.debug("close timeouted active session:" + session);
					session.close();
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(getName() + ": closeTimeoutActiveSessions. size:"
					+ getSize() + ",idleSize:" + getIdleSize());
		}
	}

	/**
	 * 释放超时的连接
	 */
	void clearIdleSessions() {
		// Nothing is trimmed at or below minSession or when nothing is idle.
		if (getSize() <= minSession || getIdleSize() <= 0) {
			return;
		}
		// Copies the idle queue under the guarding monitor, then works on the copy without holding
		// it.
		ArrayList<PooledSession> list = new ArrayList<PooledSession>();
		if (sessionPool == null) {
			synchronized (this) {
				list.addAll(idleSessions);
			}
		} else {
			synchronized (sessionPool) {
				list.addAll(idleSessions);
			}
		}
		// At most three sessions go per call and never below minSession: size 8 with minSession 2
		// gives 3, size 4 with minSession 2 gives 2.
		int kill = (getSize() - minSession) > 3 ? 3 : (getSize() - minSession);
		Iterator<PooledSession> iter = list.iterator();
		while (iter.hasNext()) {
			PooledSession session = iter.next();
			if (session == null) {
				log.error("invalid idle session:" + session + " removed.");
				idleSessions.remove(session);
			} else {
				// Destruction needs a pool, because the idle limit is sessionPool.maxIdleTime;
				// sessions not destroyed get tick() instead.
				if (kill > 0
						&& sessionPool != null && (session.getIdleTime() > sessionPool.maxIdleTime)) {
					log.debug("idle session:" + session + " destroied.");
					removeFromPool(session);
					session.destroy();
					kill--;
				} else {
					session.tick();
				}
			}

		}
		if (log.isDebugEnabled()) {
			log.debug(getName() + ": clearIdleSessions. size:" + getSize()
					+ ",idleSize:" + getIdleSize());
		}
	}

	/**
	 * Name depends on both sessionPool and factoryId and drives equals and hashCode: pool "p1"
	 * with id "a" gives "p1-a", no pool gives "factory-a".
	 */
	public String getName() {
		if (sessionPool != null) {
			return sessionPool.poolName + "-" + factoryId;
		}
		return "factory-" + factoryId;
	}

	/**
	 * 获取连接池状态
	 */
	public String getStatusInfo(boolean checkStatus) {

		// Builds nested HTML tables of configuration and state; passing true sends a live status
		// check that borrows a session and can wait up to waitSessionTime.
		StringBuffer sb = new StringBuffer();
		sb.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append("<tr><td valign='top' >config</td><td>");
		sb
				.append(" <table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">Remote Server Address</td><td>")
				.append(remoteAddress).append("</td></tr>");
		sb.append(" <tr><td>Remote Server port</td><td>").append(remotePort)
				.append("</td></tr>");

		sb.append(" <tr><td>min connections</td><td>").append(minSession)
				.append("</td></tr>");
		sb.append(" <tr><td>max connections</td><td>").append(maxSession)
				.append("</td></tr>");
		sb.append(" <tr><td>priority</td><td>").append(priority).append(
				"</td></tr>");
		// Milliseconds are divided as integers, so 10000 shows as 10s and 1500 as 1s.
		sb.append(" <tr><td>wait Session Second</td><td>").append(
				waitSessionTime / 1000).append("s</td></tr>");
		// getTickIntervalSecond turns the stored milliseconds back into seconds.
		sb.append(" <tr><td>tickIntervalSecond</td><td>").append(
				getTickIntervalSecond()).append("s</td></tr>");
		sb.append("</table>");

		sb.append("</td></tr>");

		sb.append("<tr><td valign='top' >status</td><td>");
		sb
				.append(" <table width=\"100%\" border=0 cellpadding=0 cellspacing=0 class='conListV'>");
		if (checkStatus) {
			sb.append(" <tr><td>active status</td><td>").append(
					getCheckStatusString()).append("</td></tr>");
		}
		if (isStatisticLevel(Constants.STAT_LEVEL_FACTORY)) {
			sb
					.append(" <tr><td valign='top' nowrap=\"nowrap\">statistic info</td><td>");
			sb.append(getStatisticsInfo());
			sb.append("</td></tr>");
		}

		sb.append("<tr><td width=\"25%\" nowrap=\"nowrap\">total connections</td><td>"
				+ getSize() + " :: " + sessionList.toString() + "</td></tr>");

		sb.append(" <tr><td>idle connections</td><td>" + getIdleSize()
				+ " :: " + idleSessions.toString() + "</td></tr>");
		sb.append("</table>");

		sb.append("</td></tr>");
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Per-session lines appear only when a pool is attached and its level includes
	 * STAT_LEVEL_SESSION.
	 */
	public String getAllStatisticsInfo() {
		StringBuffer sb = new StringBuffer();
		final String end = "\n";
		sb.append("summary:").append(getStatisticsInfo()).append(end);

		if (sessionPool != null
				&& sessionPool
						.isStatisticLevel(Constants.STAT_LEVEL_SESSION)) {
			sb.append("sessionList:");
			for (PooledSession s : sessionList) {
				sb.append(s.getName()).append(":").append(s.getStatisticsInfo())
						.append(end);
			}
		}
		return sb.toString();
	}

	public String getStatisticsInfo() {
		IoServiceStatistics stat = connector.getStatistics();
		// Throughput is recomputed for the current time before the rates below are read.
		stat.updateThroughput(System.currentTimeMillis());

		StringBuffer sb = new StringBuffer();
		final String end = "\n";
		sb.append("{sessionCount:{max:").append(
				stat.getLargestManagedSessionCount()).append(",cur:").append(
				connector.getManagedSessionCount()).append(",total:").append(
				stat.getCumulativeManagedSessionCount()).append("},").append(
				"activeTime:").append(
				DateUtil.formatDate(new Date(connector.getActivationTime()),
						"yyyy-MM-dd HH:mm:ss")).append(",").append(end);

		sb.append("read:{speed:{maxBps:").append(
				nf.format(stat.getLargestReadBytesThroughput())).append(
				",maxMps:").append(
				nf.format(stat.getLargestReadMessagesThroughput()));
		sb.append(",curBps:").append(
				nf.format(stat.getReadBytesThroughput())).append(",curMps:")
				.append(nf.format(stat.getReadMessagesThroughput())).append(
						"},");
		sb.append("count:{bytes:").append(stat.getReadBytes()).append(",msgs:")
				.append(stat.getReadMessages()).append("}},").append(end);

		sb.append("write:{speed:{maxBps:").append(
				nf.format(stat.getLargestWrittenBytesThroughput())).append(
				",maxMps:").append(
				nf.format(stat.getLargestWrittenMessagesThroughput()));
		sb.append(",curBps:").append(
				nf.format(stat.getWrittenBytesThroughput())).append(",curMps:")
				.append(nf.format(stat.getWrittenMessagesThroughput())).append(
						"},");
		sb.append("count:{bytes:").append(stat.getWrittenBytes()).append(",msgs:").append(
				stat.getWrittenMessages()).append("}");
		sb.append(",schedule:{bytes:").append(stat.getScheduledWriteBytes()).append(
				",msgs:").append(stat.getScheduledWriteMessages()).append("}},").append(end);

		return sb.toString();
	}

	/**
	 * 获取状态检查的返回信息
	 */
	private String getCheckStatusString() {
		// A failed check is shown as the exception's text instead of aborting the whole status
		// page.
		try {
			return String.valueOf(checkStatus());
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	/**
	 * 创建会话
	 * 
	 * @param keepMin
	 * @throws RPCException
	 */
	private synchronized PooledSession createPooledSession(boolean keepMin)
			throws RPCException {
		// Limits come first: at maxSession nothing is created; with keepMin a connect happens only
		// while size is at most minSession, otherwise only when no session is idle, so maxSession
		// 5, size 3 and no idle sessions leads to a connect.
		synchronized (this) {
			if (getSize() >= maxSession) {
				return null;
			}
			if ((keepMin && getSize() > minSession)
					|| (getIdleSize() > 0 && !keepMin)) {

				return null;
			}

			// 设置编解码过滤器
			if (connector.getFilterChain().get(Constants.FILTER_CODEC) == null) {
				connector.getFilterChain().addLast(Constants.FILTER_CODEC,
						new ProtocolCodecFilter(protocolCodecFactory));
				
			}

		}

		ConnectFuture future = connector.connect(new InetSocketAddress(
				remoteAddress, remotePort));
		// Blocks until the connect succeeds or fails while the method still holds this factory's
		// monitor, so other callers synchronized on this factory wait meanwhile.
		future.awaitUninterruptibly();

		// 检查是否连接成功
		if (!future.isConnected()) {
			String error = "session with host " + remoteAddress + ":"
					+ remotePort + " start failed. ";
			log.error(error);
			// A failed connect creates nothing and reaches the caller as an RPCException.
			throw new RPCException((byte) 2, error);
		}
		// 创建会话
		IoSession session = future.getSession();

		PooledSession pooledSession = new PooledSession();
		pooledSession.session = session;
		// Ids come from a counter that setSessionPool replaces with the pool's, making them unique
		// across all factories of that pool.
		pooledSession.id = sessionIdMaker.getAndIncrement();
		pooledSession.setStatus(Constants.STATUS_INIT);
		pooledSession.factory = this;
		// This attribute is how SessionHandlerAdaptor.sessionClosed finds the wrapper to destroy
		// it.
		session.setAttribute(Constants.ATTR_POOLED_SESSION, pooledSession);
		sessionList.add(pooledSession);
		// The session is counted in sessionList before putPool makes it idle and wakes a waiting
		// borrower.
		putPool(pooledSession);

		if (log.isInfoEnabled()) {
			log.info("Session created:" + pooledSession + ","
					+ remoteAddress + ":" + remotePort);
		}
		return pooledSession;

	}

	/**
	 * 检查是否存活，使用request/response同步方式
	 * 
	 * @throws Exception
	 */
	public boolean checkStatus() throws Exception {
		// Borrows a session with waiting, sends a status check request and casts the reply to
		// Boolean; the sender is always closed in finally, and any failure is printed and
		// rethrown.
		MessageSenderAdaptor sender = null;
		try {
			sender = new MessageSenderAdaptor(getPooledSession(true));
			RequestMessage request = new StatusCheckRequestMessage();
			return (Boolean) sender.syncSendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sender != null) {
				sender.close();
			}
		}
	}

	public synchronized int getIdleSize() {
		return idleSessions.size();
	}

	/**
	 * @return Returns the size.
	 */
	public int getSize() {
		return sessionList.size();
	}

	/**
	 * @return Returns the factoryId.
	 */
	public String getFactoryId() {
		return factoryId;
	}

	/**
	 * @param factoryId
	 *            The factoryId to set.
	 */
	public void setFactoryId(String factoryId) {
		this.factoryId = factoryId;
	}

	/**
	 * @return Returns the maxSessiones.
	 */
	public int getMaxSession() {
		return maxSession;
	}

	/**
	 * @param maxSession
	 *            The maxSession to set.
	 */
	public void setMaxSession(int maxSession) {
		// Invalid values are ignored silently, so minSession 3 with setMaxSession(2) leaves the
		// maximum unchanged.
		if (maxSession <= 0 || minSession > maxSession) {
			return;
		}
		this.maxSession = maxSession;
	}

	/**
	 * @return Returns the minSession.
	 */
	public int getMinSession() {
		return minSession;
	}

	/**
	 * @param minSession
	 *            The minSession to set.
	 */
	public void setMinSession(int minSession) {
		// Because of this check, moving from the defaults 0 and 5 to 6 and 10 needs
		// setMaxSession(10) first, or setMinSession(6) is ignored.
		if (minSession < 0 || minSession > maxSession) {
			return;
		}
		this.minSession = minSession;
	}

	/**
	 * @return Returns the priority.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            The priority to set.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return Returns the remoteAddress.
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @param remoteAddress
	 *            The remoteAddress to set.
	 */
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * @return Returns the remotePort.
	 */
	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * @param remotePort
	 *            The remotePort to set.
	 */
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	/**
	 * @return Returns the tickIntervalSecond.
	 */
	public int getTickIntervalSecond() {
		// Stored in milliseconds: setting 30 stores 30000, which reads back as 30.
		return tickIntervalSecond / 1000;
	}

	/**
	 * @param tickIntervalSecond
	 *            The tickIntervalSecond to set.
	 */
	public void setTickIntervalSecond(int tickIntervalSecond) {
		this.tickIntervalSecond = tickIntervalSecond * 1000;
	}

	/**
	 * @param asyncPendingManager
	 *            The asyncPendingManager to set.
	 */
	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}

	public ProtocolCodecFactory getProtocolCodecFactory() {
		return protocolCodecFactory;
	}

	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		// The codec cannot be changed once the connector is active.
		if (connector.isActive()) {
			return;
		}
		this.protocolCodecFactory = protocolCodecFactory;
	}

	/**
	 * 添加过滤器
	 * 
	 * @param filterMap
	 */
	public void setFilterMap(Map<String, IoFilter> filterMap) {
		// Ignored once the connector is active; each filter is appended to the end of the
		// connector's chain, ahead of the codec filter added at the first connect.
		if (connector.isActive()) {
			return;
		}

		this.filterMap.putAll(filterMap);

		DefaultIoFilterChainBuilder chain = connector.getFilterChain();
		for (Map.Entry<String, IoFilter> entry : filterMap.entrySet()) {
			chain.addLast(entry.getKey(), entry.getValue());
		}
	}

	public void setSessionHandler(IoHandler sessionHandler) {
		connector.setHandler(sessionHandler);
	}

	public IoHandler getSessionHandler() {
		return connector.getHandler();
	}

	/**
	 * 设置所属连接池,自动同步配置
	 * 
	 * @param sessionPool
	 *            The sessionPool to set.
	 */
	public synchronized void setSessionPool(SessionPool sessionPool) {
		// Copies the pool's handler, pending manager, id counter, wait time, statistic level,
		// codec and filters, and must come before the first connect for the codec and filters to
		// apply; it also changes getName, and so equals and hashCode.
		if (sessionPool == null) {
			return;
		}
		this.sessionPool = sessionPool;

		connector.setHandler(sessionPool.sessionHandler);
		// 设置异步处理池
		this.asyncPendingManager = sessionPool.asyncPendingManager;
		this.sessionIdMaker = sessionPool.sessionIdMaker;
		// 设置等待可用会话时间
		this.waitSessionTime = sessionPool.waitSessionTime;
		statisticLevel = sessionPool.statisticLevel;

		setProtocolCodecFactory(sessionPool.protocolCodecFactory);
		setFilterMap(sessionPool.filterMap);
	}

	/**
	 * Lower priority sorts first, and ties are ordered by factoryId.
	 */
	public int compareTo(SessionFactory f) {
		if (f == null) {
			return 1;
		}
		if (priority > f.priority) {
			return 1;
		}
		if (priority < f.priority) {
			return -1;
		}
		if (factoryId == null) {
			return -1;
		}

		return factoryId.compareTo(f.factoryId);
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		// Names are compared ignoring case, which is why hashCode lowercases the name.
		return ((SessionFactory) obj).getName().equalsIgnoreCase(getName());
	}

	public int hashCode() {
		return getName().toLowerCase().hashCode();
	}

	public boolean isStatisticLevel(int level) {
		// Every bit of level must be set: level 3 against mask 1 is false, against mask 7 true.
		return (statisticLevel & level) == level;
	}

	public void setStatisticLevel(int statisticLevel) {
		this.statisticLevel = statisticLevel;
	}
}
