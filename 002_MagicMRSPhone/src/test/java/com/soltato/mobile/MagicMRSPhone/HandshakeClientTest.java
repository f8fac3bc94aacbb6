package com.soltato.mobile.MagicMRSPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
        cipher.init(2, new SeedKey("SEED", keys.ivB, keys.ivD));
        return TlsRecord.frameRecord(23, cipher.doFinal(TlsRecord.concatArrays(message, mac)));
    }

    @Test
    public void decryptRecordRefusesAWrongMac() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            RelayServer relay = new RelayServer(server, null, null);
            FutureTask<KeyDeriver> relaySide = new FutureTask<>(() -> relay.handshake(peer.getInputStream(), peer.getOutputStream()));
            new Thread(relaySide).start();
            HandshakeClient handshake = new HandshakeClient();
            handshake.performHandshake(client.getInputStream(), client.getOutputStream());
            KeyDeriver keys = relaySide.get();

            byte[] message = { 7, 0, 0, 0, 4, 0, 0, 0, 0 };
            MacEngine mac = MacEngine.getInstance("HmacSHA1");
            mac.init(keys.keyB);
            assertArrayEquals(message, handshake.decryptRecord(record(keys, message, mac.doFinal(message))));
            Exception refused = assertThrows(Exception.class, () -> handshake.decryptRecord(record(keys, message, new byte[20])));
            assertEquals("Record Mac Invalid", refused.getMessage());
        }
    }
}
