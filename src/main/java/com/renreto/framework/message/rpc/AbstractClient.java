/*
 * Empty abstract class implementing Client that leaves all three of its methods to subclasses.
 */
package com.renreto.framework.message.rpc;

public abstract class AbstractClient implements Client
{
}
