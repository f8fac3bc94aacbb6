package com.soltato.mobile;

import com.soltato.dstoolkit.DSToolkit;
import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.crypto.PublicKey;

import java.math.BigInteger;

public class DS_RSAEncrypt {
	//로그 출력 여부
	public static boolean bLog = false;
	
	public static byte[] AsymEncrypt(byte[] pri_rand2, byte[] pri_text) {
		byte[] pri_cipher = null;
		
		try {
			
			DSToolkit.init(".");
			
			// public key 구성
			PublicKey pubkey = new PublicKey("RSA", "512", pri_rand2);
			
			// 암호화 (1 = 암호화 모드)
			Cipher instance = Cipher.getInstance("RSA");
			instance.init(1, pubkey);
			pri_cipher = instance.doFinal(pri_text);
			
			if (bLog) {
				System.out.println("cipherText[" + pri_cipher.length + "] : \n" + new BigInteger(pri_cipher).toString(16));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			pri_cipher = null;
		}
		
		return pri_cipher;
	}
}
