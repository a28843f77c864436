/*
 * Handles MINA events for RPC connections: it keeps one MessageSender per session in a session
 * attribute, answers status checks itself, hands other messages to a MessageReceiver, and wakes
 * threads waiting synchronously for a reply. Ticks are dropped early, and a closed session
 * destroys the PooledSession attached to it.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.Message;
import com.renreto.framework.message.rpc.MessageReceiver;
import com.renreto.framework.message.rpc.MessageSender;
import com.renreto.framework.message.rpc.RequestMessage;
import com.renreto.framework.message.rpc.ResponseMessage;
import com.renreto.framework.message.rpc.StatusCheckRequestMessage;
import com.renreto.framework.message.rpc.TickMessage;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;

/**
 * 
 * 可扩展自己的事件侦听器
 * 
 */
public class SessionHandlerAdaptor extends IoHandlerAdapter {
	protected Logger log = Logger.getLogger(getClass());

	MessageReceiver messageReceiver = null;

	public SessionHandlerAdaptor() {
	}

	@Override
	public void sessionCreated(IoSession session) {
		if (log.isDebugEnabled()) {
			log.info("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " started.");
		}

		// Storing the sender at creation lets messageReceived and other code reuse it instead of
		// building one per message.
		session.setAttribute(Constants.ATTR_SENDER, getSender(session));

		// Enable SSL session notifications
		session.setAttribute(SslFilter.USE_NOTIFICATION);
	}

	protected MessageSender getSender(IoSession session) {
		MessageSender sender = (MessageSender) session.getAttribute(Constants.ATTR_SENDER);
		if (sender == null) {
			sender = new MessageSenderAdaptor(session);
			session.setAttribute(Constants.ATTR_SENDER, sender);
		}
		return sender;
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " closed.");
		}
		// Attributes are dropped before destroy, and the status becomes closed unless the wrapper
		// was already destroyed.
		PooledSession pSession = (PooledSession) session
				.getAttribute(Constants.ATTR_POOLED_SESSION);
		if (pSession != null) {
			session.removeAttribute(Constants.ATTR_POOLED_SESSION);
			session.removeAttribute(Constants.ATTR_SENDER);
			session.removeAttribute(Constants.ATTR_LAST_MESSAGE);

			if (!pSession.isStatus(Constants.STATUS_DESTROIED)) {
				pSession.setStatus(Constants.STATUS_CLOSED);
			}
			pSession.destroy();
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " OPENED.");
		}
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		// Idle events are only logged, so nothing is done here unless debug logging is on.
		if(!log.isDebugEnabled()){
			return;
		}
		PooledSession s = (PooledSession) session
				.getAttribute(Constants.ATTR_POOLED_SESSION);
		log.debug("*** sessionId:" + session.getId() + " IDLE #"
				+ session.getIdleCount(IdleStatus.BOTH_IDLE) + ":" + s);

	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		// The last sent message is logged to show which request the failure belongs to.
		Message message = (Message) session.getAttribute(Constants.ATTR_LAST_MESSAGE);
		log.error("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + ", exception: " + cause
				+ ",last message:" + message);
		cause.printStackTrace();
	}

	public void messageReceived(IoSession session, Object msg) throws Exception {

		// Ticks never reach the receiver or the response matching below.
		if (msg instanceof TickMessage) {
			if (log.isDebugEnabled()) {
				log.debug("session received tick:" + msg);
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " messageReceived." + msg);
		}

		/** 设置sender,这些消息如果要回复具体消息，可以设置 */
		MessageSender sender = (MessageSender) session.getAttribute(Constants.ATTR_SENDER);
		if (sender == null) {
			sender = new MessageSenderAdaptor(session);
			session.setAttribute(Constants.ATTR_SENDER, sender);
		}
		/**
		 * 自动处理状态检查消息
		 */
		if ((msg instanceof StatusCheckRequestMessage)) {
			if (log.isInfoEnabled()) {
				log.info("received a StatusCheck:" + msg + " from "
						+ session.getRemoteAddress());
			}
			// Replies true bound to the request, which SessionFactory.checkStatus on the sending
			// side casts to Boolean.
			sender.send(new ResponseMessage(new Boolean(true),
					(StatusCheckRequestMessage) msg));
			return;
		}
		try {
			if (messageReceiver != null) {
				messageReceiver.onReceived((Message) msg, sender);
			}
		} finally {
			/**
			 * 唤醒等待该请求应答的同步发送线程
			 */
			if (msg instanceof ResponseMessage) {
				// Runs even if the receiver throws, so a synchronous sender is still woken; only a
				// response whose sequence equals the last sent request's is stored under
				// ATTR_RESPONSE_MESSAGE before notifyAll on that request object.
				ResponseMessage response = (ResponseMessage) msg;
				RequestMessage request = (RequestMessage) session
						.getAttribute(Constants.ATTR_LAST_MESSAGE);

				if ((request != null)
						&& (request.getSequence() == response.getSequence())) {
					synchronized (request) {
						session.setAttribute(Constants.ATTR_RESPONSE_MESSAGE, response);
						request.notifyAll();
					}
				}
			}
		}
	}

	public void messageSent(IoSession session, Object message) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + "," + "messageSent:"
					+ message);
		}
	}

	/**
	 * With no receiver set, ordinary messages are used only to wake waiting senders.
	 */
	public void setMessageReceiver(MessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
	}

	public MessageReceiver getMessageReceiver() {
		return messageReceiver;
	}
}
