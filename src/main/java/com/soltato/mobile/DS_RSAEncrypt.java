/*
 * Encrypts bytes with an RSA public key given in DER form through the DSToolkit library; returns
 * the ciphertext, or null on any failure.
 */
package com.soltato.mobile;

import com.soltato.dstoolkit.DSToolkit;
import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.crypto.PublicKey;

import java.math.BigInteger;

public class DS_RSAEncrypt {
	//로그 출력 여부
	public static boolean bLog = false;
	
	public static byte[] AsymEncrypt(byte[] publicKeyDer, byte[] plainText) {
		byte[] cipherText = null;
		
		try {
			
			// Runs on every call, before the key is built.
			DSToolkit.init(".");
			
			// public key 구성
			PublicKey pubkey = new PublicKey("RSA", "512", publicKeyDer);
			
			// 암호화 (1 = 암호화 모드)
			Cipher instance = Cipher.getInstance("RSA");
			instance.init(1, pubkey);
			cipherText = instance.doFinal(plainText);
			
			if (bLog) {
				// BigInteger reads the bytes as signed, so a leading byte of 0x80 or above prints
				// with a minus sign, and leading zero bytes are dropped.
				System.out.println("cipherText[" + cipherText.length + "] : \n" + new BigInteger(cipherText).toString(16));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Callers must check for null.
			cipherText = null;
		}
		
		return cipherText;
	}
}
