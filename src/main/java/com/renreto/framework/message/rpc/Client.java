/*
 * Hands out message senders by host key, probes remote status and lists the known hosts.
 */
package com.renreto.framework.message.rpc;

import java.util.Set;

public interface Client
{
    MessageSender getSender(String host);

    boolean checkStatus() throws Exception;

    Set<String> getHostSet();
}
