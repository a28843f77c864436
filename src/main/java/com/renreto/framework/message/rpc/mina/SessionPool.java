/*
 * Hands out socket sessions drawn from several SessionFactory instances and runs a background
 * thread that periodically tops each factory up to its minimum and closes idle or overlong
 * sessions. Callers must call setFactoryMap before init, because init fills missing factory ids,
 * links each factory back to this pool, builds the ordered factorySet and starts the keep-alive
 * thread. getSession asks the factories directly while the shared idle queue is empty; otherwise
 * it takes from that queue, waiting on this pool's monitor when needed. destroy stops the thread
 * and then destroys every factory.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.rpc.AsyncPendingManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

public class SessionPool implements Runnable {
	
	

	private Logger log = Logger.getLogger(getClass());

	/**
	 * Bit mask checked by isStatisticLevel; volatile so a new level set at runtime is seen by
	 * other threads.
	 */
	volatile int statisticLevel = 0;
	AtomicInteger sessionIdMaker = new AtomicInteger(0);

	ProtocolCodecFactory protocolCodecFactory = Constants.newCodecFactory();
	Map<String, IoFilter> filterMap = new HashMap<String, IoFilter>();
	IoHandler sessionHandler = new SessionHandlerAdaptor();

	AsyncPendingManager asyncPendingManager = null;

	/**
	 * Idle sessions from all factories, ordered by PooledSession's natural ordering; a session
	 * here may also sit in its own factory's idleSessions queue, which getSession cleans up.
	 */
	BlockingQueue<PooledSession> idleSessions = new PriorityBlockingQueue<PooledSession>();

	private Map<String, SessionFactory> factoryMap = new HashMap<String, SessionFactory>();
	/**
	 * Ordered by SessionFactory's own comparison; it fixes the order in which getSession tries
	 * factories and in which statistics are listed, and it is only filled by init.
	 */
	private Set<SessionFactory> factorySet = new TreeSet<SessionFactory>();
	// 等待空闲Socket连接的时间默认是阻塞10秒
	long waitSessionTime = 10 * 1000;
	/**
	 * These times are in milliseconds, while the setters take seconds and multiply by 1000, e.g.
	 * setMaxIdleSecond(30) gives 30000.
	 */
	long maxIdleTime = 120 * 1000;
	long maxActiveTime = 120 * 1000;
	long checkIntervalTime = 10 * 1000;

	/**
	 * Makes a second init call a no-op, so factories are not re-registered and no second
	 * keep-alive thread is started.
	 */
	private volatile boolean inited = false;
	/**
	 * Volatile so the keep-alive thread sees the stop request made by destroy.
	 */
	private volatile boolean keepAliveRun = true;
	private Thread keepAliveThread = null;

	String poolName = null;

	public String toString() {
		return poolName + " pool (size:" + getSize() + ")";
	}

	/**
	 * Returns a session marked busy, or throws NullPointerException when none became available
	 * within waitSessionTime.
	 */
	public PooledSession getSession() {
		PooledSession session = null;

		// Fast path: with no pooled idle session, each factory in factorySet order is asked via
		// getPooledSession(false) and the first non-null result is returned as is.
		if (idleSessions.isEmpty()) {
			Iterator<SessionFactory> iter = factorySet.iterator();
			while (iter.hasNext()) {
				SessionFactory factory = iter.next();
				session = factory.getPooledSession(false);
				if (session != null) {
					if (log.isDebugEnabled())
						log.debug("getSession:" + session);
					return session;
				}
			}
		}

		// The monitor is required for wait; it is the same monitor stopAliveThread locks.
		synchronized (this) {
			session = idleSessions.poll();
			if (session == null) {

				try {
					// Wakes on notify or after waitSessionTime ms; with setWaitSessionSecond(0)
					// this is wait(0), which blocks until notified with no timeout.
					wait(waitSessionTime);
					session = idleSessions.poll();
				} catch (InterruptedException e) {
					log.error(e);
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
			if (session != null) {
				// Removes the session from its factory's own idle queue as well, so it is no
				// longer counted as idle there once handed out.
				if (session.factory.idleSessions.contains(session)) {
					if (!session.factory.idleSessions.remove(session)) {
						log.error(session.factory.getName()
								+ " factory no idle Session:" + session.id);
						throw new IllegalStateException(session.factory.getName()
								+ " factory no idle Session:" + session.id);
					}
				}
			}
		}

		if (session != null) {
			session.setStatus(Constants.STATUS_BUSY);
		}

		if (session != null) {
			if (log.isDebugEnabled())
				log.debug("getSession:" + session);
			return session;
		} else {
			log.error(poolName + " no idle Session. idleSize:" + getIdleSize());
			// Signals exhaustion by throwing rather than returning null, so callers never get a
			// null session.
			throw new NullPointerException(poolName
					+ " no idle Session, return null.");
		}

	}

	/**
	 * A null or blank id falls back to any factory; an unknown id throws; otherwise only that
	 * factory is asked, via getPooledSession(true).
	 */
	public PooledSession getSession(String factoryId) {
		if (factoryId == null || factoryId.trim().length() == 0)
			return getSession();

		SessionFactory factory = factoryMap.get(factoryId);
		if (factory == null)
			throw new NullPointerException(poolName + " pool no factory:" + factoryId);

		PooledSession session = factory.getPooledSession(true);
		if (session != null) {
			return session;
		} else {
			log.error(factory.getName() + " factory no idle Session. idleSize:"
					+ factory.getIdleSize());
			throw new NullPointerException(factory.getName()
					+ " factory no idle Session.");
		}

	}

	public void destroy() {

		// The flag must be cleared before the interrupt: run breaks out of its sleep only when
		// keepAliveRun is already false, otherwise it just continues looping.
		stopAliveThread();
		// close keepAlive Thread
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();

			try {
				// Waits for the current check pass to finish before factories are destroyed under
				// it; an interrupt of this join is ignored.
				keepAliveThread.join();
			} catch (InterruptedException e) {

			}
		}

		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			factory.destroy();
		}

		idleSessions.clear();

		log.info(poolName + " pool destroied.");

	}

	/**
	 * Iterates over a copy because the loop puts new keys into factoryMap, which would make
	 * iterating its own entrySet throw ConcurrentModificationException. A factory with its own
	 * factoryId is also stored under that id, e.g. key "a" with factoryId "b" leaves entries for
	 * both "a" and "b".
	 */
	public void init() {
		if (inited)
			return;
		Iterator<Map.Entry<String, SessionFactory>> iter = new HashMap<String, SessionFactory>(
				factoryMap).entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SessionFactory> entry = iter.next();
			SessionFactory factory = entry.getValue();
			if (factory.factoryId == null)
				factory.factoryId = entry.getKey();
			if (factory.sessionPool == null)
				factory.setSessionPool(this);
			factoryMap.put(factory.factoryId, factory);
		}

		factorySet.addAll(factoryMap.values());

		keepAliveThread = new Thread(this);
		keepAliveThread.start();
		inited = true;
		log.info(poolName + " pool inited. poolSize:" + getSize());
	}

	private void keepMinSessions() {

		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			factory.keepMinSessions();
		}
		if (log.isDebugEnabled())
			log.debug(this.toString() + " keepMinSessions.");
	}

	private void clearSessions() {
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			factory.clearIdleSessions();
			factory.closeTimeoutActiveSessions();
			if (log.isDebugEnabled()) {
				log.debug("factory:" + factory.factoryId + ",statistics:"
						+ factory.getStatisticsInfo());
			}
		}
		if (log.isDebugEnabled())
			log.debug(toString() + " clearIdleSessions.");
	}

	/**
	 * Stops at the first factory reporting false; exceptions from a factory propagate to the
	 * caller.
	 */
	public boolean checkStatus() throws Exception {
		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			if (!factory.checkStatus())
				return false;
		}
		return true;
	}

	public String getStatusInfo() {
		return getStatusInfo(false);
	}

	/**
	 * Builds an HTML table of config, totals and per-factory info; checkStatus is passed through
	 * to each factory's own status report.
	 */
	public String getStatusInfo(boolean checkStatus) {
		StringBuffer sb = new StringBuffer();

		sb.append("<table width=\"100%\"   border=0 cellpadding=0 cellspacing=0 class='conListV' ><tr><td colspan=2 bgcolor='#CCCCCC'>"
				+ poolName + "</td></tr>");
		sb.append("<tr><td valign='top' >config</td><td>");
		sb.append(" <table width=\"100%\"  border=0 cellpadding=0 cellspacing=0 class='conListV'><tr><td width=\"25%\" nowrap=\"nowrap\">service name</td><td>"
				+ poolName + "</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max Active Time</td><td>"
				+ maxActiveTime / 1000 + "s</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max Idle Time</td><td>"
				+ maxIdleTime / 1000 + "s</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">max wait Session Time</td><td>"
				+ waitSessionTime / 1000 + "s</td></tr>");
		sb.append(" <tr><td width=\"25%\" nowrap=\"nowrap\">check Interval Time</td><td>"
				+ checkIntervalTime / 1000 + "s</td></tr>");
		sb.append(" <tr><td>min connections</td><td>" + getMinSession()
				+ "</td></tr>");

		sb.append(" <tr><td>max connections</td><td>" + getMaxSession()
				+ "</td></tr></table>");
		sb.append("</td></tr>");

		sb.append("<tr><td valign='top' >status</td><td>");
		sb.append(" <table width=\"100%\"  border=0 cellpadding=0 cellspacing=0 class='conListV'>");

		sb.append(" <tr><td>total connections</td><td>" + getSize() + "</td></tr>");

		sb.append(" <tr><td>idle connections</td><td>" + getIdleSize() + " :: "
				+ idleSessions.toString() + "</td></tr></table>");

		sb.append("</td></tr>");
		sb.append("<tr><td valign='top' nowrap=\"nowrap\" >groups info</td><td>");
		for (String key : factoryMap.keySet()) {
			SessionFactory factory = factoryMap.get(key);
			sb.append("<h5> " + key + " </h5>");
			sb.append(factory.getStatusInfo(checkStatus));
		}
		sb.append("</td></tr></table>");

		return sb.toString();
	}

	/**
	 * One line per factory in factorySet order, each ended by a newline.
	 */
	public String getAllStatisticsInfo() {
		StringBuffer sb = new StringBuffer();
		String end = "\n";
		Iterator<SessionFactory> iter = factorySet.iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			sb.append(factory.getName()).append(":")
					.append(factory.getAllStatisticsInfo()).append(end);
		}
		return sb.toString();
	}

	public String getStatisticsInfo() {
		return getAllStatisticsInfo();
	}

	/**
	 * Totals are summed over factoryMap values on each call, not cached.
	 */
	public int getSize() {
		int result = 0;

		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			result += factory.getSize();
		}
		return result;
	}

	public int getMinSession() {
		int result = 0;

		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			result += factory.minSession;
		}
		return result;
	}

	public int getMaxSession() {
		int result = 0;

		Iterator<SessionFactory> iter = factoryMap.values().iterator();
		while (iter.hasNext()) {
			SessionFactory factory = iter.next();
			result += factory.maxSession;
		}
		return result;
	}

	public int getIdleSize() {

		return idleSessions.size();
	}

	/**
	 * Keep-alive loop: one pass tops up minimums and then clears idle and timed-out sessions; any
	 * exception is logged so the thread keeps running, then it sleeps checkIntervalTime.
	 */
	public void run() {

		while (keepAliveRun) {

			try {
				keepMinSessions();
				clearSessions();
			} catch (Exception e) {
				log.error("keepAlive error:" + e);
				e.printStackTrace();
			}

			try {
				Thread.sleep(checkIntervalTime);
			} catch (InterruptedException ie) {
				// An interrupt while still running starts the next pass at once instead of
				// finishing the sleep.
				if (keepAliveRun) {
					continue;
				} else {
					break;
				}
			}
		}
	}

	private synchronized void stopAliveThread() {
		keepAliveRun = false;
	}

	public ProtocolCodecFactory getProtocolCodecFactory() {
		return protocolCodecFactory;
	}

	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		this.protocolCodecFactory = protocolCodecFactory;
	}

	/**
	 * Merges into the existing map rather than replacing it.
	 */
	public void setFilterMap(Map<String, IoFilter> filterMap) {
		this.filterMap.putAll(filterMap);
	}

	public void setSessionHandler(IoHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	/**
	 * Read-only views backed by the live map, so they reflect later changes.
	 */
	public Map<String, SessionFactory> getFactoryMap() {
		return Collections.unmodifiableMap(factoryMap);
	}

	public Set<String> getFactoryIdSet() {
		return Collections.unmodifiableSet(factoryMap.keySet());
	}

	/**
	 * A null or empty map is ignored; entries are merged and only get ids and back-links when init
	 * runs.
	 */
	public void setFactoryMap(Map<String, SessionFactory> factoryMap) {
		if (factoryMap == null || factoryMap.size() == 0)
			return;
		this.factoryMap.putAll(factoryMap);
	}

	public void setMaxActiveSecond(long maxActiveSecond) {
		this.maxActiveTime = maxActiveSecond * 1000;
	}

	public void setMaxIdleSecond(long maxIdleSecond) {
		this.maxIdleTime = maxIdleSecond * 1000;
	}

	public void setCheckIntervaSecond(long seconds) {
		this.checkIntervalTime = seconds * 1000;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public void setWaitSessionSecond(long waitSessionSecond) {
		this.waitSessionTime = waitSessionSecond * 1000;
	}

	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}

	/**
	 * True when every bit of level is set, e.g. statisticLevel 6 with level 2 gives 6&2=2, true,
	 * while level 3 gives 6&3=2, false.
	 */
	public boolean isStatisticLevel(int level) {
		return (statisticLevel & level) == level;
	}

	public void setStatisticLevel(int statisticLevel) {
		this.statisticLevel = statisticLevel;
	}

}
