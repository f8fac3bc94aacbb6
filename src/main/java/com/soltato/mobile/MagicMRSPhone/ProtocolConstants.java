/*
 * Holds a mutable static version value that KeyDeriver compares against its mode.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class ProtocolConstants extends TlsRecord
{
    public static int version = 2;
}
