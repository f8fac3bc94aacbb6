/*
 * A checked exception that carries only a message string and adds no fields or behaviour.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class EncryptionException extends Exception
{
    public EncryptionException(String message)
    {
        super(message);
    }
}
