/*
 * Request subtype with no body, used to probe whether the remote side answers.
 */
package com.renreto.framework.message.rpc;

/**
 * 状态检查请求，服务端自动应答true
 */
public class StatusCheckRequestMessage extends RequestMessage
{
    private static final long serialVersionUID = 1L;

    public StatusCheckRequestMessage()
    {
        super(null);
    }
}
