/*
 * Shared keys and codes for the MINA RPC layer: session attribute names, the codec filter name,
 * status codes for servers and pooled sessions, and statistics levels that act as bit flags. Those
 * flags can be combined, so 0x01 | 0x04 = 5 asks for session and pool statistics.
 */
package com.renreto.framework.message.rpc.mina;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;

public class Constants
{
    /**
     * Keys under which senders, the last sent message, the awaited response and the owning
     * PooledSession are stored as IoSession attributes.
     */
    public static final String ATTR_ACCEPTOR_HANDLER = "AcceptorHandler";
    public static final String ATTR_SENDER = "sender";
    public static final String ATTR_LAST_MESSAGE = "message";
    public static final String ATTR_RESPONSE_MESSAGE = "responseMessage";
    public static final String ATTR_POOLED_SESSION = "pooledSession";
    public static final String FILTER_CODEC = "codec";

    /**
     * Non-negative codes are live states; the negative ones mark failure, closing and destruction.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_UNKOWN = 1;
    public static final int STATUS_IDLE = 2;
    public static final int STATUS_BUSY = 3;
    public static final int STATUS_WAITFORRESPONSE = 4;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_CLOSED = -2;
    public static final int STATUS_DESTROIED = -3;

    /**不进行统计*/
    public static final int STAT_LEVEL_NONE = 0x00;
    /**统计客户端和服务器的流量*/
    public static final int STAT_LEVEL_SESSION = 0x01;
    /**统计到Client的连接FACTORY*/
    public static final int STAT_LEVEL_FACTORY = 0x02;
    /**统计到CLIENT的连接池*/
    public static final int STAT_LEVEL_POOL = 0x04;

    /**
     * 对象序列化编解码器。MINA 2.1.10起解码只接受列出的类：本框架的消息和java.*类型的消息体，
     * 其他消息体类型需通过setProtocolCodecFactory设置自己的编解码器
     */
    public static ProtocolCodecFactory newCodecFactory()
    {
        ObjectSerializationCodecFactory factory = new ObjectSerializationCodecFactory();
        // Decoding accepts only classes matching these patterns; any other body type needs its own
        // codec factory.
        factory.accept("com.renreto.framework.*", "java.*");
        return factory;
    }
}
