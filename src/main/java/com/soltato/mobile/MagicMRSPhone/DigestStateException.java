/*
 * Checked exception thrown by Sha1Digest.update once digest() has finalized.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class DigestStateException extends Exception
{

    public DigestStateException(String message)
    {
        super(message);
    }
}
