/*
 * Holds only the label that RelayServer hashes after the three handshake message hashes.
 */
package com.soltato.mobile.MagicMRSPhone;

public final class ServerRecord
{
    // the server's sender label in the Finished hash
    public static final byte[] MARKER_BYTES = "SRVR".getBytes();
}
