/*
 * Wraps one of two cipher engines behind a small Cipher-like API. getInstance parses an
 * "algorithm/mode/padding" string, accepts only RSA with NONE/NoPadding or SEED with
 * CBC/PKCS5Padding, and builds the matching engine. init then loads the key into that engine and
 * stores the mode. doFinal picks the engine call from the stored mode and the key type, so init
 * must run before doFinal.
 */
package com.soltato.mobile.MagicMRSPhone;

public class CipherWrapper 
{
	/**
	 * Starts at 0 and is set by init; doFinal treats 1 as decrypt and 2 as encrypt, and returns
	 * null for any other value.
	 */
	private int mode;
	private CipherKey key;
	private Object engine;
	
	/**
	 * 생성자
	 */
	private CipherWrapper(String algorithm)
	{
		mode = 0;
		key = null;
		engine = null;

		// The engine is chosen by an exact, case-sensitive name match, and any other name leaves
		// it null; getInstance only ever passes "RSA" or "SEED".
		if(algorithm.equals("RSA"))
		{
			engine = new RsaEncryptor();
		}
		else if(algorithm.equals("SEED"))
		{
			engine = new SeedCipher();
		}
	}
	
	/** 
     * 전달 받은 Algorithm으로 Cipher 인스턴스를 생성 
     * @param transformation  지원되는 전달 문자열에는 "RSA/NONE/NoPadding" 또는 "SEED/CBC/PKCS5Padding" 값을 지원  
     * @return 인스턴스
     */  
	public static CipherWrapper getInstance(String transformation) throws UnsupportedAlgorithmException, EncryptionException, CryptoException, IllegalArgumentException
	{
		String algorithm = null;
		String mode = null;
		String padding = null;
		int firstIndex = -1;
		int secondIndex = -1;
        
        //split algorithm/mode/padding
        //seed/cbc/pkcs5Padding
        int size = transformation.length();
        
        // Only the positions of the first two slashes are kept, so "SEED/CBC/PKCS5Padding/X" gives
        // padding "PKCS5Padding/X", which then fails the padding check.
        for(int i=0;i<size;i++)
        {
            char c = transformation.charAt(i);
            if(c == '/')
            {
                if(firstIndex == -1)
                    firstIndex = i;
                else if(secondIndex == -1)
                	secondIndex = i;
            }
        }
        
        // Both slashes are required: "RSA/NONE" has one and ends in IllegalArgumentException.
        // Matching is case-sensitive, so "seed/cbc/pkcs5padding" fails as an unsupported
        // algorithm.
        if(!(firstIndex == -1) && !(secondIndex == -1))
        {
    		algorithm = transformation.substring(0, firstIndex);
    		mode = transformation.substring(firstIndex + 1, secondIndex);
    		padding = transformation.substring(secondIndex + 1);

    		// A wrong mode raises CryptoException and a wrong padding raises EncryptionException.
    		// The mode is checked first, so "RSA/CBC/PKCS5Padding" reports the mode.
    		if(algorithm.equals("RSA"))
    		{
    			if(mode.equals("NONE") == false)
    			{
    				throw new CryptoException("The " + mode + " mode is not works.");
    			}
    			else
    			{
    				if(padding.equals("NoPadding") == false)
    				{
    					throw new EncryptionException("The " + padding + " padding is not works.");
    				}
    			}
    		}
    		else if(algorithm.equals("SEED"))
    		{
    			if(mode.equals("CBC") == false)
    			{
    				throw new CryptoException("The " + mode + " mode is not works.");
    			}
    			else
    			{
    				if(padding.equals("PKCS5Padding") == false)
    				{
    					throw new EncryptionException("The " + padding + " padding is not works.");
    				}
    			}
    		}
    		else
    			throw new UnsupportedAlgorithmException("The " + algorithm + " algorithm is not works.");
    		
    		return new CipherWrapper(algorithm);
        }
        else
        {
        	throw new IllegalArgumentException("The " + transformation + " is wrong format. You must input \"algorithm/mode/padding\" format.");
        }
	}
	
	/** 
     * Cipher를 복호화(1) 또는 암호화(2) 모드로 초기화 
     * @param 
     *    mode - 복호화(1) 또는 암호화(2) 값을 입력받음
     *    key - 인증서를 전달받거나 인증서의 개인키 값  
     * @return 없음
     */	
	public final void init(int mode, CipherKey key) throws IllegalArgumentException, DigestStateException
	{
		// With the RSA engine, the key must report "RSA", and its encoded bytes are parsed only
		// when it is an RsaKey. A SeedKey loads its session key and IV only into a SEED engine.
		if(engine instanceof RsaEncryptor)
		{
			if(key.getAlgorithm().equals("RSA") == false) throw new IllegalArgumentException("The key is not for rsa algorithm.");
			
			if(key instanceof RsaKey)
				((RsaEncryptor)engine).parseKey(key.getEncoded());
		}
		else if(key instanceof SeedKey)
		{
			if(engine instanceof SeedCipher)
			{
				if(key.getAlgorithm().equals("SEED") == false) throw new IllegalArgumentException("The key is not for SEED algorithm.");
				
				((SeedCipher)engine).setSessionKey(((SeedKey)key).keyData);
				((SeedCipher)engine).setIv(((SeedKey)key).iv);
			}
		}
		
		// Mode and key are stored even when no branch above configured the engine, for example a
		// SEED engine given a key that is not a SeedKey.
		this.mode = mode;
		this.key = key;
	}
	
	/** 
     * Encrypt or Decrypt
     * @param 
     *    inbuf - 원문 or 암호문
     * @return 
     *    Encypt시 암호문 반환, Decrypt시 원문 반환
     */
	public final byte[] doFinal(byte[] inbuf) throws DigestStateException
	{
		byte[] value = null;
		
		// A SeedKey always routes to the SEED engine. Any other key can only encrypt, through the
		// RSA engine; RSA decryption throws DigestStateException.
		if(mode == 1) // decrypt
		{
			if(key instanceof SeedKey)
			{
				if(key.getAlgorithm().equals("SEED") == false)
				{
					throw new DigestStateException("Support SEED Algorithm only");
				}
				else
				{
					value = ((SeedCipher)engine).decrypt(inbuf);
				}
			}
			else
			{
				throw new DigestStateException("not support rsa decrpyt");
			}
		}
		else if(mode == 2) // encrypt
		{
			if(key instanceof SeedKey)
			{
				if(key.getAlgorithm().equals("SEED") == false)
				{
					throw new DigestStateException("Support SEED Algorithm only");
				}
				else
				{
					value = ((SeedCipher)engine).encrypt(inbuf);
				}
			}
			else
			{
				value = ((RsaEncryptor)engine).encrypt(inbuf);
			}
		}
		
		return value;
	}

	/**
	 * Leaves the engine null and the mode 0, so doFinal returns null. Only getInstance selects an
	 * engine.
	 */
	public CipherWrapper()
	{
	}
}
