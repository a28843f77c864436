/*
 * The receiver replies only to requests, with the body upper-cased followed by its length, so abc
 * gives ABC (3 chars); other messages get no reply. After the requests, the example prints the
 * client status check, the pool status and the server's configuration and statistics. It then
 * destroys the client before the server.
 */
package com.renreto.framework.message.rpc.mina;

import com.renreto.framework.message.Message;
import com.renreto.framework.message.rpc.MessageReceiver;
import com.renreto.framework.message.rpc.MessageSender;
import com.renreto.framework.message.rpc.RequestMessage;

/**
 * 示例：在 spring.rpc.mina.client.xml 指向的 localhost:2100 启动服务端，把每个命令行参数作为同步请求发送并打印应答
 */
public class RPCExample
{
    public static void main(String[] args) throws Exception
    {
        SessionHandlerAdaptor handler = new SessionHandlerAdaptor();
        handler.setMessageReceiver(new MessageReceiver()
        {
            public void onReceived(Message msg, MessageSender sender)
            {
                if (msg instanceof RequestMessage)
                {
                    String body = String.valueOf(((RequestMessage) msg).getBody());
                    sender.sendResponse((RequestMessage) msg, body.toUpperCase() + " (" + body.length() + " chars)");
                }
            }
        });
        DefaultRPCServer server = new DefaultRPCServer();
        server.setServiceName("exampleServer");
        server.setListenAddress("localhost");
        server.setListenPort(2100);
        server.setSessionHandler(handler);
        server.start();
        // Polls up to 100 times at 50 ms, about five seconds, for STATUS_INIT. The loop falls
        // through without error if that status never arrives.
        for (int i = 0; i < 100 && server.getStatus() != Constants.STATUS_INIT; i++)
        {
            Thread.sleep(50);
        }

        // The pool named sessionPool comes from the Spring client file, whose factory key
        // localhost is the one getSender uses below.
        ClientSpringSupport client = ClientSpringSupport.getInstance("sessionPool");
        for (String arg : args)
        {
            MessageSender sender = client.getSender("localhost");
            System.out.println(arg + " -> " + sender.syncSendRequest(new RequestMessage(arg)));
            // Returns the pooled session so the next argument can borrow it.
            sender.close();
        }
        System.out.println("checkStatus: " + client.checkStatus());
        System.out.println(client.getSessionPool().getStatusInfo(false));
        System.out.println(server.getConfigInfo());
        System.out.println(server.getStatisticsInfo());

        ClientSpringSupport.destroy();
        server.destroy();
    }
}
