/*
 * Stand-in for the relay server and the PC at its far end, which can't be had. It listens on loopback and speaks
 * the server side of the channel as HandshakeClient reads and writes it; the PC's user types the phone's auth code
 * on its console. An export (service type 10000) lands in the folder as signCert.der, signPri.key, kmCert.der and
 * kmPri.key; any other service type is sent those of the files that the folder holds.
 * Run: RelayServer PORT FOLDER
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public final class RelayServer implements Runnable
{
    private static final int DUMMY = 0, READY_MOVE = 1, AUTH_CODE = 2, AUTH_CODE_OK = 3, SERVICE = 4, IMPORT_RESULT = 5,
            EXPORT = 6, EXPORT_RESULT = 7;
    private static final String[] FILES = { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key" };

    private final ServerSocket server;
    private final File folder;
    private final Callable<String> console;
    private final KeyPair keyPair;
    private final byte[] certificate;
    private KeyDeriver keys;

    public RelayServer(ServerSocket server, File folder, Callable<String> console) throws Exception
    {
        this.server = server;
        this.folder = folder;
        this.console = console;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
        this.certificate = selfSigned(keyPair);
    }

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        File folder = new File(args[1]);
        folder.mkdirs();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        say("listening on " + server.getLocalSocketAddress() + ", folder " + folder);
        new RelayServer(server, folder, console::readLine).run();
    }

    public void run()
    {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                say("phone connected from " + socket.getRemoteSocketAddress());
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (Exception e) {
                say("connection ended: " + e);
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws Exception
    {
        keys = handshake(in, out);
        say("handshake done");
        byte[][] ready = fields(receive(in), READY_MOVE, 5);
        int serviceType = MacEngine.readInt(ready[2], 0, 4);
        say("READY_MOVE: name " + new String(ready[0]) + ", id " + new String(ready[1]) + ", service type " + serviceType);
        String code = String.format("%012d", new BigInteger(64, new SecureRandom()).mod(BigInteger.TEN.pow(12)));
        send(out, message(AUTH_CODE, code.getBytes(), "0003".getBytes(), "0".getBytes()));
        say("AUTH_CODE sent: " + code);
        fields(receive(in), AUTH_CODE_OK, 0);
        say("AUTH_CODE_OK: type the code that the phone shows");
        for (int tries = 3; !code.equals(Objects.requireNonNull(console.call(), "console closed").trim()); ) {
            if (--tries == 0) {
                say("three wrong codes: connection ended");
                return;
            }
            say("wrong code, " + tries + " tries left");
        }
        say("code accepted");
        if (serviceType == MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_EXPORT) {
            send(out, message(SERVICE, "0000".getBytes()));
            say("SERVICE 0000 sent: the PC takes the certificates");
            byte[][] export = fields(receive(in), EXPORT, 5);
            say("EXPORT: usage " + MacEngine.readInt(export[0], 0, 4));
            for (int i = 0; i < FILES.length; i++) {
                if (export[i + 1].length > 0) {
                    Files.write(new File(folder, FILES[i]).toPath(), export[i + 1]);
                    say("wrote " + FILES[i] + " (" + export[i + 1].length + " bytes)");
                }
            }
            send(out, message(EXPORT_RESULT, MacEngine.intToBytes(0)));
            say("EXPORT_RESULT 0 sent");
        } else {
            byte[][] certs = new byte[FILES.length][];
            for (int i = 0; i < FILES.length; i++) {
                File file = new File(folder, FILES[i]);
                certs[i] = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            }
            int usage = (certs[0].length > 0 ? 1 : 0) + (certs[2].length > 0 ? 2 : 0);
            send(out, message(SERVICE, "0001".getBytes(), MacEngine.intToBytes(usage), certs[0], certs[1], certs[2], certs[3]));
            say("SERVICE 0001 sent: the PC gives the certificates, usage " + usage);
            say("IMPORT_RESULT: " + MacEngine.readInt(fields(receive(in), IMPORT_RESULT, 1)[0], 0, 4));
        }
    }

    // server side of HandshakeClient.performHandshake
    KeyDeriver handshake(InputStream in, OutputStream out) throws Exception
    {
        byte[] clientHello = TlsRecord.readRecord(in);
        byte[] nonce = RandomSource.generateSeededBlock(20);
        byte[] body = TlsRecord.concatArrays(nonce, RandomSource.generateSeededBlock(20));
        body = TlsRecord.concatArrays(body, new byte[] { (byte)(certificate.length >> 8), (byte)certificate.length });
        body = TlsRecord.concatArrays(TlsRecord.concatArrays(body, certificate), new byte[2]);
        byte[] serverHello = TlsRecord.frameRecord(22, TlsRecord.frameShortRecord(2, body));
        out.write(serverHello);
        out.flush();

        byte[] keyExchange = TlsRecord.readRecord(in);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] premaster = rsa.doFinal(keyExchange, 32, keyExchange.length - 32);
        KeyDeriver derived = new KeyDeriver();
        derived.deriveKeys(Arrays.copyOfRange(clientHello, 12, 32), nonce, premaster);

        byte[] hash = derived.material;
        for (byte[] message : new byte[][] { clientHello, serverHello, keyExchange }) {
            hash = TlsRecord.concatArrays(hash, Sha1Digest.hash(message));
        }
        hash = Sha1Digest.hash(TlsRecord.concatArrays(hash, ServerRecord.MARKER_BYTES));
        byte[] finished = seed(2, derived.ivB, derived.ivD, TlsRecord.concatArrays(hash, mac(derived.keyB, hash)));
        out.write(TlsRecord.frameRecord(22, TlsRecord.frameShortRecord(20, finished)));
        out.flush();
        return derived;
    }

    // a record as HandshakeClient.decryptRecord reads it
    private void send(OutputStream out, byte[] message) throws Exception
    {
        byte[] body = seed(2, keys.ivB, keys.ivD, TlsRecord.concatArrays(message, mac(keys.keyB, message)));
        out.write(TlsRecord.frameRecord(23, body));
        out.flush();
    }

    // the next message but DUMMY, from a record as HandshakeClient.encryptRecord makes it
    private byte[] receive(InputStream in) throws Exception
    {
        while (true) {
            byte[] record = TlsRecord.readRecord(in);
            byte[] plain = seed(1, keys.ivA, keys.ivC, Arrays.copyOfRange(record, 7 + 20, record.length));
            byte[] message = Arrays.copyOf(plain, plain.length - 20);
            if (!TlsRecord.arraysEqual(mac(keys.keyA, message), Arrays.copyOfRange(plain, plain.length - 20, plain.length))) {
                throw new IOException("record MAC is wrong");
            }
            if (message.length > 0 && message[0] != DUMMY) {
                return message;
            }
            say("DUMMY ignored");
        }
    }

    private static byte[] message(int opcode, byte[]... fields)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(opcode);
        for (byte[] field : fields) {
            out.writeBytes(MacEngine.intToBytes(field.length));
            out.writeBytes(field);
        }
        return out.toByteArray();
    }

    private static byte[][] fields(byte[] message, int opcode, int count) throws IOException
    {
        if (message[0] != opcode) {
            throw new IOException("opcode " + message[0] + " where " + opcode + " was due");
        }
        byte[][] fields = new byte[count][];
        for (int i = 0, p = 1; i < count; i++) {
            int length = MacEngine.readInt(message, p, 4);
            fields[i] = Arrays.copyOfRange(message, p + 4, p + 4 + length);
            p += 4 + length;
        }
        return fields;
    }

    private static byte[] seed(int mode, byte[] key, byte[] iv, byte[] data) throws Exception
    {
        CipherWrapper cipher = CipherWrapper.getInstance("SEED/CBC/PKCS5Padding");
        cipher.init(mode, new SeedKey("SEED", key, iv));
        return cipher.doFinal(data);
    }

    private static byte[] mac(byte[] key, byte[] data) throws Exception
    {
        MacEngine mac = MacEngine.getInstance("HmacSHA1");
        mac.init(key);
        return mac.doFinal(data);
    }

    private static byte[] selfSigned(KeyPair pair) throws Exception
    {
        X500Name name = new X500Name("CN=relay");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date()));
        generator.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        generator.setSignature(algorithm);
        TBSCertificate body = generator.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(body.getEncoded());
        return new DERSequence(new ASN1Encodable[] { body, algorithm, new DERBitString(signer.sign()) }).getEncoded();
    }

    private static void say(String text)
    {
        System.out.println("relay: " + text);
    }
}
