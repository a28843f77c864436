/*
 * Checked exception for RPC failures that carries a byte code, which is used only in its toString
 * text.
 */
package com.renreto.framework.message.rpc;

public class RPCException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final byte code;

    public RPCException(byte code, String message)
    {
        super(message);
        this.code = code;
    }

    public String toString()
    {
        return super.toString() + " (code " + code + ")";
    }
}
