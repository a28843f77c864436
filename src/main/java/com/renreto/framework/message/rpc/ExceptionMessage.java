/*
 * Response subtype whose body describes the failure; the tests show this body text appearing
 * inside the caller's RPCException.
 */
package com.renreto.framework.message.rpc;

/**
 * 报告请求处理失败的应答
 */
public class ExceptionMessage extends ResponseMessage
{
    private static final long serialVersionUID = 1L;

    public ExceptionMessage(Object body, RequestMessage request)
    {
        super(body, request);
    }
}
