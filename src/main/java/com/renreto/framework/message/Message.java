/*
 * Abstract root type that every request, response and tick message extends.
 */
package com.renreto.framework.message;

import java.io.Serializable;

/**
 * 所有消息的基类，以对象序列化方式编解码传输
 */
public abstract class Message implements Serializable
{
    private static final long serialVersionUID = 1L;
}
