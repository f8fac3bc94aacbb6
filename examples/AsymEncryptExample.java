/*
 * Takes the key file path as the first argument and the text as the second. A null result from
 * AsymEncrypt prints the failure line instead of hex; bytes that are not a key give null.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import com.soltato.mobile.DS_RSAEncrypt;

// Encrypts a text with a DER public key file (X.509 SubjectPublicKeyInfo) and prints the ciphertext in hex.
public class AsymEncryptExample
{
    public static void main(String[] args) throws Exception
    {
        byte[] cipher = DS_RSAEncrypt.AsymEncrypt(Files.readAllBytes(Paths.get(args[0])), args[1].getBytes("UTF-8"));
        System.out.println(cipher == null ? "encryption failed" : HexFormat.of().formatHex(cipher));
    }
}
