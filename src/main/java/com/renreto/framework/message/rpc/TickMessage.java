/*
 * Message subtype with no fields; it carries no data and expects no response.
 */
package com.renreto.framework.message.rpc;

import com.renreto.framework.message.Message;

/**
 * 空闲连接的心跳消息，接收方忽略
 */
public class TickMessage extends Message
{
    private static final long serialVersionUID = 1L;
}
