/*
 * Callback run for each incoming message, with a sender that can be used to reply.
 */
package com.renreto.framework.message.rpc;

import com.renreto.framework.message.Message;

/**
 * 由使用者实现：处理收到的消息，可通过sender回复
 */
public interface MessageReceiver
{
    void onReceived(Message msg, MessageSender sender);
}
