/*
 * Runs MagicMRSPhone end to end against a RelayServer on a loopback port, started fresh for each
 * test with its own temporary folder. The pc queue stands in for the PC user's console: the relay
 * blocks in take until a test puts the auth code. A test that never puts one leaves the relay
 * waiting, as the StopAPI test needs. Each test goes through Init, SetHostInfo and SetUserInfo in
 * authCode before any transfer step. stop uninitializes the phone and closes the listening socket
 * after every test.
 */
package com.soltato.mobile.MagicMRSPhone;

import static com.soltato.mobile.MagicMRSPhone.MagicMRSPhone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagicMRSPhoneTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final MagicMRSPhone phone = new MagicMRSPhone();
    private final LinkedBlockingQueue<String> pc = new LinkedBlockingQueue<>();
    private ServerSocket relaySocket;
    private File relayFolder;

    @Before
    public void startRelay() throws Exception
    {
        // Port 0 takes any free port, which the tests read back with getLocalPort.
        relaySocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        relayFolder = temp.newFolder();
        background(new RelayServer(relaySocket, relayFolder, pc::take));
    }

    @After
    public void stop() throws Exception
    {
        phone.MagicMRSPhone_UnInit();
        relaySocket.close();
    }

    private static void background(Runnable task)
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The port is a parameter so error tests can aim the phone elsewhere; the result is null when
     * any step up to the auth code fails.
     */
    private String authCode(int port, int serviceType)
    {
        assertEquals(MAGICMRSPHONE_OK, phone.MagicMRSPhone_Init(RuntimeEnvironment.getApplication()));
        assertEquals(MAGICMRSPHONE_OK, phone.MagicMRSPhone_SetHostInfo(relaySocket.getInetAddress().getHostAddress(), port));
        assertEquals(MAGICMRSPHONE_OK, phone.MagicMRSPhone_SetUserInfo("user", "id", serviceType, "secret"));
        return phone.MagicMRSPhone_GetAuthCode();
    }

    // the auth code, typed at the relay's PC side
    private void codeTypedOnPc(int serviceType) throws Exception
    {
        String code = authCode(relaySocket.getLocalPort(), serviceType);
        // String.valueOf shows a null code as "null" in the failure message; a good code is
        // exactly 12 digits, as the relay formats it with %012d.
        assertTrue(String.valueOf(code), code != null && code.matches("[0-9]{12}"));
        pc.put(code);
    }

    @Test
    public void importsBothPairsFromThePc() throws Exception
    {
        // Each file holds its own name, so every getter can be matched to the file it must return.
        String[] names = { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key" };
        for (String name : names) {
            Files.write(new File(relayFolder, name).toPath(), name.getBytes());
        }
        codeTypedOnPc(MAGICMRSPHONE_SERVICETYPE_IMPORT);

        // Both certificate files exist, so the relay sends usage 3 (1 for sign plus 2 for km),
        // which must equal MAGICMRSPHONE_USAGE_ALL.
        assertEquals(MAGICMRSPHONE_USAGE_ALL, phone.MagicMRSPhone_GetCertUsage());
        assertArrayEquals(names[0].getBytes(), phone.MagicMRSPhone_GetSignCert());
        assertArrayEquals(names[1].getBytes(), phone.MagicMRSPhone_GetSignPri());
        assertArrayEquals(names[2].getBytes(), phone.MagicMRSPhone_GetKmCert());
        assertArrayEquals(names[3].getBytes(), phone.MagicMRSPhone_GetKmPri());
    }

    @Test
    public void importTellsThePcOfAPairThatCameIncomplete() throws Exception
    {
        // signPri.key is left out, so the relay sends the sign pair with an empty private key
        // while still counting sign in its usage.
        for (String name : new String[] { "signCert.der", "kmCert.der", "kmPri.key" }) {
            Files.write(new File(relayFolder, name).toPath(), name.getBytes());
        }
        PrintStream console = System.out;
        ByteArrayOutputStream relayLog = new ByteArrayOutputStream();
        // The relay logs through System.out, so its output is captured to read the phone's
        // IMPORT_RESULT; finally restores the console even when the step throws.
        System.setOut(new PrintStream(relayLog, true));
        try {
            codeTypedOnPc(MAGICMRSPHONE_SERVICETYPE_IMPORT);
            // GetCertUsage is where the phone takes the certificates and answers IMPORT_RESULT;
            // its return value is not checked here.
            phone.MagicMRSPhone_GetCertUsage();
        } finally {
            System.setOut(console);
        }
        // The phone answers 1 for the incomplete sign pair, and the relay prints what it receives.
        assertTrue(relayLog.toString(), relayLog.toString().contains("IMPORT_RESULT: 1"));
    }

    @Test
    public void exportLandsInThePcFolder() throws Exception
    {
        codeTypedOnPc(MAGICMRSPHONE_SERVICETYPE_EXPORT);

        // The km pair is null, so the relay gets empty fields for it and writes no km files.
        assertEquals(MAGICMRSPHONE_OK, phone.MagicMRSPhone_ExportCertificate("sc".getBytes(), "sp".getBytes(), null, null));
        assertArrayEquals("sc".getBytes(), Files.readAllBytes(new File(relayFolder, "signCert.der").toPath()));
        assertArrayEquals("sp".getBytes(), Files.readAllBytes(new File(relayFolder, "signPri.key").toPath()));
        assertFalse(new File(relayFolder, "kmCert.der").exists());
    }

    @Test
    public void stopApiCutsTheWaitForThePcShort() throws Exception
    {
        // No code is put on the pc queue, so the relay waits in take and the phone has no SERVICE
        // message to read.
        assertTrue(authCode(relaySocket.getLocalPort(), MAGICMRSPHONE_SERVICETYPE_IMPORT) != null);
        background(() -> {
            ServerConnection.sleep(1000);
            phone.MagicMRSPhone_StopAPI(0);
        });

        // After the background StopAPI, GetCertUsage returns FAIL and the error code holds
        // MAGICMRSPHONE_STOPAPI.
        assertEquals(MAGICMRSPHONE_FAIL, phone.MagicMRSPhone_GetCertUsage());
        assertEquals(MAGICMRSPHONE_STOPAPI, phone.MagicMRSPhone_GetErrCode());
    }

    @Test
    public void refusesBadInputBeforeConnecting()
    {
        // Without Init, GetAuthCode returns null with NOT_INITIALIZED, while the setters already
        // reject a null secret and a null host.
        assertNull(phone.MagicMRSPhone_GetAuthCode());
        assertEquals(MAGICMRSPHONE_NOT_INITIALIZED, phone.MagicMRSPhone_GetErrCode());
        assertEquals(MAGICMRSPHONE_INVALID_INPUT, phone.MagicMRSPhone_SetUserInfo("user", "id", MAGICMRSPHONE_SERVICETYPE_IMPORT, null));
        assertEquals(MAGICMRSPHONE_INVALID_INPUT_SET, phone.MagicMRSPhone_SetHostInfo(null, 9000));
    }

    @Test
    public void refusesAnUnknownServiceType()
    {
        // SetUserInfo accepts 20000, as authCode asserts; the unknown type is refused only by
        // GetAuthCode.
        assertNull(authCode(relaySocket.getLocalPort(), 20000));
        assertEquals(MAGICMRSPHONE_INVALID_SVC_TYPE, phone.MagicMRSPhone_GetErrCode());
    }

    @Test
    public void reportsAPortWhereNothingListens() throws Exception
    {
        // Binding then closing yields a port with no listener, which the phone reports as a
        // connect error.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertNull(authCode(closed.getLocalPort(), MAGICMRSPHONE_SERVICETYPE_IMPORT));
        assertEquals(MAGICMRS_NET_ERR_CONNECT, phone.MagicMRSPhone_GetErrCode());
    }

    @Test
    public void reportsAPeerThatIsNotARelay() throws Exception
    {
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            background(() -> {
                try (Socket socket = other.accept()) {
                    // This peer replies with HTTP text instead of a handshake record, so the phone
                    // reports a handshake error, not a connect error.
                    socket.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
                } catch (Exception e) {
                }
            });
            assertNull(authCode(other.getLocalPort(), MAGICMRSPHONE_SERVICETYPE_IMPORT));
            assertEquals(MAGICMRS_NET_ERR_TMV2_HANDSHAKE, phone.MagicMRSPhone_GetErrCode());
        }
    }

    @Test
    public void importRefusesAPcThatTakesCertificates() throws Exception
    {
        // Export type makes the relay send SERVICE 0000 (the PC takes certificates), so the import
        // step GetCertUsage fails with SERVICETYPE_PC_IMPORTCERT.
        codeTypedOnPc(MAGICMRSPHONE_SERVICETYPE_EXPORT);
        assertEquals(MAGICMRSPHONE_FAIL, phone.MagicMRSPhone_GetCertUsage());
        assertEquals(MAGICMRSPHONE_SERVICETYPE_PC_IMPORTCERT, phone.MagicMRSPhone_GetErrCode());
    }

    @Test
    public void exportRefusesAPcThatGivesCertificates() throws Exception
    {
        // Import type makes the relay send SERVICE 0001 (the PC gives certificates), so
        // ExportCertificate returns SERVICETYPE_PC_EXPORTCERT directly rather than FAIL.
        codeTypedOnPc(MAGICMRSPHONE_SERVICETYPE_IMPORT);
        assertEquals(MAGICMRSPHONE_SERVICETYPE_PC_EXPORTCERT, phone.MagicMRSPhone_ExportCertificate("sc".getBytes(), "sp".getBytes(), null, null));
    }

    @Test
    public void exportRefusesASignCertificateWithoutItsPrivateKey() throws Exception
    {
        codeTypedOnPc(MAGICMRSPHONE_SERVICETYPE_EXPORT);
        // A sign certificate without its private key is refused as INVALID_INPUT_SIGN, even after
        // the auth code step succeeded.
        assertEquals(MAGICMRSPHONE_INVALID_INPUT_SIGN, phone.MagicMRSPhone_ExportCertificate("sc".getBytes(), null, null, null));
    }
}
