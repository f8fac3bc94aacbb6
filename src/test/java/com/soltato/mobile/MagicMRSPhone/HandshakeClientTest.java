/*
 * Tests ServerConnection and HandshakeClient against RelayServer over loopback sockets. The relay
 * helper starts a daemon relay with no folder or console, which is enough for the handshake that
 * connect runs. The MAC test instead runs the relay's handshake on a second thread over a raw
 * socket pair, so both sides' keys are in hand and relay records can be built by hand.
 * ProtocolConstants.version is static state seen by every test, so the version-one test resets it
 * in finally.
 */
package com.soltato.mobile.MagicMRSPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class HandshakeClientTest
{
    // a record from the relay's side: the message and a MAC, SEED-encrypted with the server's key
    private static byte[] record(KeyDeriver keys, byte[] message, byte[] mac) throws Exception
    {
        CipherWrapper cipher = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
        // keys.ivB serves as the SEED key and keys.ivD as the IV, the pair RelayServer.send
        // encrypts with.
        cipher.init(2, new SeedKey("SEED", keys.ivB, keys.ivD));
        return TlsRecord.frameRecord(23, cipher.doFinal(TlsRecord.concatArrays(message, mac)));
    }

    // a relay on a loopback port, serving in the background until the port closes
    private static ServerSocket relay(int port) throws Exception
    {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new RelayServer(server, null, null));
        // Daemon, so the JVM can end while this thread still blocks in accept.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void connectRetriesAfterAFailureAndWaitsTheReadTimeoutSet() throws Exception
    {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Binding then closing yields a port on which nothing listens, so the first connect fails.
        closed.close();
        ServerConnection connection = new ServerConnection("127.0.0.1", closed.getLocalPort());
        assertEquals(ServerConnection.ERR_TMV_CONNECT, connection.connect());
        // The same connection object must succeed once a relay listens on that port.
        try (ServerSocket server = relay(closed.getLocalPort())) {
            assertEquals(MagicMRSPhone.MAGICMRSPHONE_OK, connection.connect());
            connection.setReadTimeout(200);
            long start = System.currentTimeMillis();
            // After the handshake the relay waits for READY_MOVE and sends nothing, so receive
            // returns null once 200 ms pass.
            assertNull(connection.receive());
            assertEquals(ServerConnection.ERR_TMV_RECV_TIMEOUT, connection.getLastError());
            assertTrue(System.currentTimeMillis() - start < 3000);
            connection.close();
        }
    }

    @Test
    public void handshakeRunsOnProtocolVersionOne() throws Exception
    {
        ProtocolConstants.version = 1;
        try (ServerSocket server = relay(0)) {
            ServerConnection connection = new ServerConnection("127.0.0.1", server.getLocalPort());
            assertEquals(MagicMRSPhone.MAGICMRSPHONE_OK, connection.connect());
            connection.close();
        } finally {
            ProtocolConstants.version = 2;
        }
    }

    @Test
    public void decryptRecordRefusesAWrongMac() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            RelayServer relay = new RelayServer(server, null, null);
            // Each side blocks reading the other's handshake records, so the relay side needs its
            // own thread.
            FutureTask<KeyDeriver> relaySide = new FutureTask<>(() -> relay.handshake(peer.getInputStream(), peer.getOutputStream()));
            new Thread(relaySide).start();
            HandshakeClient handshake = new HandshakeClient();
            handshake.performHandshake(client.getInputStream(), client.getOutputStream());
            KeyDeriver keys = relaySide.get();

            byte[] message = { 7, 0, 0, 0, 4, 0, 0, 0, 0 };
            MacEngine mac = MacEngine.getInstance("HmacSHA1");
            mac.init(keys.keyB);
            assertArrayEquals(message, handshake.decryptRecord(record(keys, message, mac.doFinal(message))));
            // Twenty zero bytes have the length of an HMAC-SHA1 value, so only the MAC's value is
            // wrong.
            Exception refused = assertThrows(Exception.class, () -> handshake.decryptRecord(record(keys, message, new byte[20])));
            assertEquals("Record Mac Invalid", refused.getMessage());
        }
    }
}
