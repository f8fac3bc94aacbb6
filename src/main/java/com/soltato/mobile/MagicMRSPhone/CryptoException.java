/*
 * Checked exception that carries only a message string.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class CryptoException extends Exception
{

    public CryptoException(String message)
    {
        super(message);
    }
}
