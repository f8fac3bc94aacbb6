/*
 * Runs a TCP client to the relay server. connect opens the socket with a 20 s timeout and performs
 * a HandshakeClient handshake. send and receive then encrypt and decrypt each record with that
 * handshake. Failures come back as codes shared with MagicMRSPhone: directly from connect and
 * send, and through lastError from receive. connect must succeed before send or receive, and close
 * releases the socket and streams.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ServerConnection
{
	private String host = null;
	private int port = 0;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private HandshakeClient handshake;
	private int readTimeout;
	private int lastError;
	
	/**
	 * Aliases of MagicMRSPhone's codes, so results pass through unchanged. Read timeout is 71500.
	 */
	public static final int ERR_TMV_CONNECT = MagicMRSPhone.MAGICMRS_NET_ERR_CONNECT;
	public static final int ERR_TMV_CONNECT_UNKNOWN_HOST = MagicMRSPhone.MAGICMRS_NET_ERR_CONNECT_UNKNOWNHOST;
	public static final int ERR_TMV_HANDSHAKE = MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_HANDSHAKE;
	public static final int ERR_TMV_ENCRYPT = MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_ENCRYPT;
	public static final int ERR_TMV_DECRYPT = MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_DECRYPT;
	public static final int ERR_TMV_SEND = MagicMRSPhone.MAGICMRS_NET_ERR_SEND;
	public static final int ERR_TMV_RECV_WRONGDATA = MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_RECV_WRONGSIZE;
	public static final int ERR_TMV_RECV_TIMEOUT = MagicMRSPhone.MAGICMRS_NET_ERR_TIMEOUT;

	public ServerConnection()
	{
	}
	
	public ServerConnection(String host, int port)
	{
		this.host = null;
		this.port = 0;
		this.host = host;
		this.port = port;
		
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		this.handshake = null;

		// Default read timeout; MagicMRSPhone lowers it to 5 s before its receive loops.
		this.readTimeout = 30 * 1000; // 30 second
	}
	
	public void setReadTimeout(int nTimeout)
	{
		// In milliseconds, applied through setSoTimeout at the next send or receive.
		this.readTimeout = nTimeout;
	}
	
	//타임아웃 TMV 접속 실패 처리. 
	public int connect()
	{
		try 
		{	
			// An existing socket is reused without reconnecting, but a new handshake is still run
			// over its streams.
			if (socket == null)
			  {       
			    try
        		{
				  InetAddress serverAddr = InetAddress.getByName(host);
				  InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, port);
				
				  socket = new Socket();
			  	socket.connect(sockaddr, 20 * 1000);
        		}	  		  			  	
        		catch (UnknownHostException e)
        		{
        			// The socket is not created yet here, so nothing needs closing.
        			return ERR_TMV_CONNECT_UNKNOWN_HOST;
        		}	
				
			    inputStream = socket.getInputStream();
			    outputStream = socket.getOutputStream();
			  } 

		} 
		catch (Exception e)
		{			
			close();
			socket = null;
			return ERR_TMV_CONNECT;
		}
		
		handshake = new HandshakeClient();
		
		try
		{
			handshake.performHandshake(inputStream, outputStream);
			// Makes a missing server certificate fail inside the try block, so it is reported as a
			// handshake error. The socket stays open on that path.
			handshake.getCpCertificate().getEncoded();
		} 
		catch (Exception e)
		{
			return ERR_TMV_HANDSHAKE;
		}
		
		return MagicMRSPhone.MAGICMRSPHONE_OK;
	}
	public void close()
	{
		// Each resource is closed in its own try block so one failure does not skip the rest. The
		// references are kept, so a closed instance is not reopened by connect, and MagicMRSPhone
		// creates a new instance for each session.
		try 
		{
			if (outputStream != null)
				outputStream.close();
		} 
		catch (Exception e) 
		{}
		
		try 
		{
			if (inputStream != null)
				inputStream.close();
		} 
		catch (Exception e) 
		{}
		
		try 
		{
			if (socket != null)
				socket.close();
		} 
		catch (Exception e) 
		{}
	}
	
	public static void sleep(int nTimeout)
	{
		try
		{
			// Interruption is swallowed and the sleep may end early.
			Thread.sleep(nTimeout);		
		}
		catch (Exception e)
		{}
	}

	public int send(byte[] payload)
	{
		byte[] record = null;

		try		
		{
			record = handshake.encryptRecord(payload);
		}
        catch (Exception e) 
        {
        	return ERR_TMV_ENCRYPT; // TMV 암호화 오류
        }
			
		try 
		{
			// The socket timeout limits reads, not this write. Any InterruptedIOException from the
			// write is still mapped to the receive-timeout code.
			socket.setSoTimeout(readTimeout);	
			outputStream.write(record, 0, record.length);
			outputStream.flush();
		} 
		catch (InterruptedIOException e)
		{
			return ERR_TMV_RECV_TIMEOUT; // 수신 대기 시간 초과
		}
		catch (Exception e) 
		{
			return ERR_TMV_SEND;
		}
		
		return MagicMRSPhone.MAGICMRSPHONE_OK;
	}
	
	public byte[] receive()
	{
		byte[] record = null;
		byte[] message = null;
		
		try
		{
			// A timeout sets 71500, which MagicMRSPhone's loops treat as "send a dummy packet and
			// retry". Any other read failure sets 72400. A decrypt failure returns null with
			// 72300.
			socket.setSoTimeout(readTimeout);
			
			record = TlsRecord.readRecord(inputStream);
		}
		catch (InterruptedIOException e)
		{
			lastError = ERR_TMV_RECV_TIMEOUT;
			
			return null;
		}
		catch (Exception e)
		{
			lastError = ERR_TMV_RECV_WRONGDATA;
			
			return null;
		}
		
		try
		{
			message = handshake.decryptRecord(record);
			lastError = MagicMRSPhone.MAGICMRSPHONE_OK;
		}
		catch (Exception e)
		{
			lastError = ERR_TMV_DECRYPT;
		}
		
		return message;
	}
	public int getLastError()
	{
		return lastError;
	}
}
