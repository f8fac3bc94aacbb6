/*
 * Checked exception for a name that DigestFactory or CipherWrapper.getInstance refuses.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class UnsupportedAlgorithmException extends Exception
{

    public UnsupportedAlgorithmException(String message)
    {
        super(message);
    }
}
