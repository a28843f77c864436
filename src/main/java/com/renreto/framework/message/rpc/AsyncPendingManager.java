/*
 * Receives a pending request together with the sender that sent it.
 */
package com.renreto.framework.message.rpc;

/**
 * 由使用者实现：管理等待应答的异步请求
 */
public interface AsyncPendingManager
{
    void addRequest(RequestMessage request, MessageSender sender);
}
