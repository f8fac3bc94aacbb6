/*
 * Drives a certificate move between this device and a server through a native library and a
 * ServerConnection. The caller runs Init, SetHostInfo and SetUserInfo, then GetAuthCode.
 * GetAuthCode opens the connection, sends a native "ready move" packet and reads back an auth
 * code. On that same connection, GetCertUsage imports certificates and keys, and ExportCertificate
 * sends local ones out, depending on the service type the server announces. Native code builds and
 * parses every packet, and this class only carries them over the connection. Results pass through
 * the shared errorCode field, which most public calls reset through init() and which a stop
 * request turns into STOPAPI.
 */
package com.soltato.mobile.MagicMRSPhone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class MagicMRSPhone {

  /**
   * Result codes stored in errorCode. The 71xxx and 72xxx network codes are reused by
   * ServerConnection, so its results can be passed up unchanged.
   */
  public static final int MAGICMRSPHONE_OK = 0;
  public static final int MAGICMRSPHONE_FAIL = -1;
  public static final int MAGICMRSPHONE_INVALID_INPUT = 101;
  public static final int MAGICMRSPHONE_INVALID_OUTPUT = 102;
  public static final int MAGICMRSPHONE_ALLOC_MEMORY = 103;
  public static final int MAGICMRSPHONE_STOPAPI = 104;
  public static final int MAGICMRSPHONE_ALREADY_INITIALIZED = 105;
  public static final int MAGICMRSPHONE_NOT_INITIALIZED = 106;
  public static final int MAGICMRSPHONE_TIMEOUT = 107;
  public static final int MAGICMRSPHONE_INVALID_INPUT_SET = 108;
  public static final int MAGICMRSPHONE_USAGE_NOT_CERT = 109;
  public static final int MAGICMRSPHONE_USAGE_NOT_PRI = 110;
  public static final int MAGICMRSPHONE_INVALID_INPUT_SIGN = 111;
  public static final int MAGICMRSPHONE_INVALID_INPUT_KM = 112;

  public static final int MAGICMRSPHONE_INPUT_ASN1 = 301;
  public static final int MAGICMRSPHONE_OUTPUT_ASN1 = 302;
  public static final int MAGICMRSPHONE_INVALID_OPCODE = 303;
  public static final int MAGICMRSPHONE_INVALID_HASH = 304;

  public static final int MAGICMRSPHONE_NOT_EXIST_SERVER_ERR = 305;
  public static final int MAGICMRSPHONE_PARSING_SERVER_ERR = 306;
  public static final int MAGICMRSPHONE_INVALID_APP_HASH = 307;
  public static final int MAGICMRSPHONE_EMPTY_APP_HASH = 308;
  public static final int MAGICMRSPHONE_SEND_QH9000 = 309;
  public static final int MAGICMRSPHONE_INVALID_SVC_TYPE = 310;
  public static final int MAGICMRSPHONE_INVALID_APPID = 311;
  public static final int MAGICMRSPHONE_READ_MODULE = 312;
  public static final int MAGICMRSPHONE_NOT_SUPPORT_SERVICETYPE = 313;
  public static final int MAGICMRSPHONE_SERVICETYPE_PC_IMPORTCERT = 314;
  public static final int MAGICMRSPHONE_SERVICETYPE_PC_EXPORTCERT = 315;

  public static final int MAGICMRSPHONE_NOT_SUPORTED = 999;

  public static final int MAGICMRS_NET_ERR_CONNECT = 71100; //접속 에러
  public static final int MAGICMRS_NET_ERR_CONNECT_UNKNOWNHOST = 71200; // 접속할 수 없는 원격지
  public static final int MAGICMRS_NET_ERR_SEND = 71400; //전송 에러
  public static final int MAGICMRS_NET_ERR_TIMEOUT = 71500; //수신 대기 시간 초과
  public static final int MAGICMRS_NET_ERR_TMV2_HANDSHAKE = 72100;
  public static final int MAGICMRS_NET_ERR_TMV2_ENCRYPT = 72200;
  public static final int MAGICMRS_NET_ERR_TMV2_DECRYPT = 72300;
  public static final int MAGICMRS_NET_ERR_TMV2_RECV_WRONGSIZE = 72400;

  /**
   * Usage values are additive: ExportCertificate builds ALL (3) as SIGN (1) plus KM (2).
   */
  public static final int MAGICMRSPHONE_USAGE_SIGN = 1;
  public static final int MAGICMRSPHONE_USAGE_KM = 2;
  public static final int MAGICMRSPHONE_USAGE_ALL = 3;

  public static final int MAGICMRSPHONE_SERVICETYPE_EXPORT = 10000;
  public static final int MAGICMRSPHONE_SERVICETYPE_IMPORT = 10001;
  public static final int MAGICMRSPHONE_SERVICETYPE_SIGNED = 10002;

  /**
   * Every native call except JInit and JGetInfo takes the handle returned by JInit. Calls that
   * return a packet report failure through JGetErrCode.
   */
  private native long  MagicMRSPhone_JInit(Context context);
  private native void  MagicMRSPhone_JUnInit(long nativeHandle);
  private native int   MagicMRSPhone_JGetInfo(byte[] version);
  private native byte[] MagicMRSPhone_JReadyMove(long nativeHandle, byte[] userName, byte[] userId, int userServiceType, byte[] authCode, byte[] userMac);
  private native byte[] MagicMRSPhone_JIsPrintAuthCode(long nativeHandle, byte[] inputQuery, int inputQueryLen, byte[] remainCnt, byte[] authCodeBytes, byte[] isLastCnt);
  private native int   MagicMRSPhone_JWhatKindOfService(long nativeHandle, byte[] serviceQuery, int serviceQueryLen, byte[] serviceType);
  private native int   MagicMRSPhone_JImportCertUsage(long nativeHandle);
  private native byte[] MagicMRSPhone_JImportSignCert(long nativeHandle);
  private native byte[] MagicMRSPhone_JImportSignPri(long nativeHandle);
  private native byte[] MagicMRSPhone_JImportKmCert(long nativeHandle);
  private native byte[] MagicMRSPhone_JImportKmPri(long nativeHandle);
  private native byte[] MagicMRSPhone_JImportResult(long nativeHandle, int result);
  private native byte[] MagicMRSPhone_JExportCertificate(long nativeHandle, byte[] signCert, int signCertLen, byte[] signPri, int signPriLen, byte[] kmCert, int kmCertLen, byte[] kmPri, int kmPriLen, int type);
  private native int   MagicMRSPhone_JExportResult(long nativeHandle, byte[] result, int result_len);
  private native byte[] MagicMRSPhone_JDummyPacket(long nativeHandle);
  private native int   MagicMRSPhone_JGetErrCode(long nativeHandle);

  /**
   * Zero means not initialized. Init sets the handle, UnInit clears it, and the private steps
   * check it before using the connection.
   */
  private long nativeHandle = 0;
  private Context context = null;

  private String serverHost = null;
  private int serverPort = 0;

  private String reservedString1 = null;
  private String reservedString2 = null;
  private String reservedString3 = null;
  private String reservedString4 = null;
  private String reservedString5 = null;
  private String reservedString6 = null;
  private String reservedString7 = null;

  private boolean reservedFlag = false;

  private String userName = null;
  private String userId = null;
  private int userServiceType = MAGICMRSPHONE_SERVICETYPE_IMPORT;
  private String userSecret = null;
  private String authCode = null;

  /**
   * Set by queryServiceType from the server's reply. 0 is the export service that
   * ExportCertificate requires, and 1 is the import service that GetCertUsage requires.
   */
  private int certServiceType = 1;
  private byte[] signCert = null;
  private byte[] signPrivateKey = null;
  private byte[] kmCert = null;
  private byte[] kmPrivateKey = null;
  /**
   * Filled by importCertificates from native code; the four certificate and key getters check it.
   */
  private int certUsage = 0;

  private int errorCode = 0;

  private ServerConnection connection;
  /**
   * Set by MagicMRSPhone_StopAPI and cleared by init(). While set, failure paths report STOPAPI
   * instead of their own code.
   */
  private boolean stopRequested;

  static {
    // Both libraries load when the class is first initialized, so the native methods are bound
    // before any instance can call them.
    System.loadLibrary("DSToolkitV30Jni");
    System.loadLibrary("MagicMRSPhone");
  }

  /**
   * Waits nTimeout milliseconds and then closes the socket, so a receive blocked on another thread
   * fails and its caller, seeing the flag, reports STOPAPI. Nothing happens if no connection was
   * ever opened.
   */
  public void MagicMRSPhone_StopAPI(int nTimeout) {
    if (this.connection != null) {
      this.stopRequested = true;
      ServerConnection.sleep(nTimeout);
      this.connection.close();
    }
  }

  /**
   * Called at the start of each operation so an earlier result or stop request does not leak into
   * it.
   */
  private void init() {
    this.stopRequested = false;
    this.errorCode = 0;
  }

  /**
   * The context is stored even on the ALREADY_INITIALIZED path; sendReadyMove later uses it to
   * reach the Wi-Fi service. A zero handle from native code is reported as ALLOC_MEMORY.
   */
  public int MagicMRSPhone_Init(Context context) {
    init();

    this.context = context;
    if (nativeHandle != 0)
      errorCode = MAGICMRSPHONE_ALREADY_INITIALIZED;
    else {
      nativeHandle = MagicMRSPhone_JInit(context);
      if (nativeHandle != 0) {
        errorCode = MAGICMRSPHONE_OK;
      } else
        errorCode = MAGICMRSPHONE_ALLOC_MEMORY;
    }

    return errorCode;
  }

  public void MagicMRSPhone_UnInit() {
    // The connection is closed before the native handle is released, and the handle is zeroed so
    // Init can run again.
    init();

    if (this.connection != null) {
      this.connection.close();
      this.connection = null;
    }

    MagicMRSPhone_JUnInit(nativeHandle);
    nativeHandle = 0;
  }

  public int MagicMRSPhone_GetErrCode() {
    // A pending stop request overrides whatever code the last call stored.
    if (this.stopRequested) {
      this.errorCode = MAGICMRSPHONE_STOPAPI;
    }
    return errorCode;
  }

  public void MagicMRSPhone_GetVersion(StringBuffer version)  {
    // The native call fills this fixed 11-byte buffer. All 11 bytes are decoded with the platform
    // charset and appended, including any unused trailing bytes.
    byte[] buffer = new byte[11];
    init();

    if (version == null) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT;
      return;
    }
    else {
      errorCode =  MagicMRSPhone_JGetInfo(buffer);
    }

    if(errorCode != MAGICMRSPHONE_OK) return;
    version.append(new String(buffer));
  }


  public int MagicMRSPhone_SetUserInfo(String userName, String userId, int userServiceType, String userSecret) {
    init();

    // The secret is the only required field; null name and id are stored as empty strings.
    if (userSecret == null) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT;
      return errorCode;
    }

    if (userServiceType == MAGICMRSPHONE_SERVICETYPE_SIGNED) {
      errorCode = MAGICMRSPHONE_NOT_SUPPORT_SERVICETYPE;
      return errorCode;
    }

    if (userName == null)
      this.userName = "";
    else
      this.userName = userName;

    if (userId == null)
      this.userId = "";
    else
      this.userId = userId;

    // Normalizes the service type. Values below 10000 become IMPORT (for example 0 becomes 10001).
    // 10000, 10001 and 40001 are kept. Anything else is stored as INVALID_SVC_TYPE (310), which
    // sendReadyMove still passes to native code because it only rejects negative values.
    if (userServiceType < MAGICMRSPHONE_SERVICETYPE_EXPORT) {
      this.userServiceType = MAGICMRSPHONE_SERVICETYPE_IMPORT;
    } else if (userServiceType == MAGICMRSPHONE_SERVICETYPE_EXPORT) {
      this.userServiceType = MAGICMRSPHONE_SERVICETYPE_EXPORT;
    } else if (userServiceType == MAGICMRSPHONE_SERVICETYPE_IMPORT) {
      this.userServiceType = MAGICMRSPHONE_SERVICETYPE_IMPORT;
    }
    else if (userServiceType == MAGICMRSPHONE_SERVICETYPE_SIGNED) {
      this.userServiceType = MAGICMRSPHONE_SERVICETYPE_SIGNED;
    }
    else if (userServiceType == 40001) {
      this.userServiceType = 40001;
    }
    else {
      this.userServiceType = MAGICMRSPHONE_INVALID_SVC_TYPE;
    }

    this.userSecret = userSecret;

    return errorCode;
  }

  public int MagicMRSPhone_SetHostInfo(String host, int port) {
    init();

    // Only validated and stored here; sendReadyMove opens the connection to this host and port.
    if (host == null || port <= 0) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT_SET;
      return errorCode;
    }

    this.serverHost = host;
    this.serverPort = port;

    return errorCode;
  }

  public String MagicMRSPhone_GetAuthCode() {
    init();

    // The connection that sendReadyMove opens stays open after a successful auth code, so
    // GetCertUsage or ExportCertificate can continue the same session. On failure this returns
    // null and the reason is in GetErrCode.
    this.errorCode = this.sendReadyMove();
    if (this.errorCode != MAGICMRSPHONE_OK) return null;

    this.errorCode = this.queryGetAuthCode();

    if (this.errorCode != MAGICMRSPHONE_OK) return null;
    return this.authCode;
  }

  public int MagicMRSPhone_GetCertUsage() {
    init();

    // Blocks until the server sends its service type. Only type 1 (import) goes on to
    // importCertificates. The return is the usage (1, 2 or 3), or FAIL (-1) with the reason in
    // GetErrCode.
    errorCode = queryServiceType();
    if (errorCode != MAGICMRSPHONE_OK) return MAGICMRSPHONE_FAIL;

    switch (certServiceType) {
      case 0:
        errorCode = MAGICMRSPHONE_SERVICETYPE_PC_IMPORTCERT;
        break;
      case 1:
        errorCode = importCertificates();
        break;
      default:
        errorCode = MAGICMRSPHONE_INVALID_SVC_TYPE;
    }

    if (errorCode != MAGICMRSPHONE_OK) return MAGICMRSPHONE_FAIL;
    return certUsage;
  }

  /**
   * Valid only after GetCertUsage has filled certUsage. The getters do not call init(), so
   * errorCode changes only when they refuse.
   */
  public byte[] MagicMRSPhone_GetSignCert()  {
    if (certUsage != MAGICMRSPHONE_USAGE_SIGN &&
        certUsage != MAGICMRSPHONE_USAGE_ALL) {

      errorCode = MAGICMRSPHONE_USAGE_NOT_CERT;
      return null;
    }

    return signCert;
  }

  public byte[] MagicMRSPhone_GetSignPri()  {
    if (certUsage != MAGICMRSPHONE_USAGE_SIGN &&
        certUsage != MAGICMRSPHONE_USAGE_ALL) {

      errorCode = MAGICMRSPHONE_USAGE_NOT_PRI;
      return null;
    }

    return signPrivateKey;
  }

  public byte[] MagicMRSPhone_GetKmCert()  {
    if (certUsage != MAGICMRSPHONE_USAGE_KM &&
        certUsage != MAGICMRSPHONE_USAGE_ALL) {

      errorCode = MAGICMRSPHONE_USAGE_NOT_CERT;
      return null;
    }

    return kmCert;
  }

  public byte[] MagicMRSPhone_GetKmPri()  {
    if (certUsage != MAGICMRSPHONE_USAGE_KM &&
        certUsage != MAGICMRSPHONE_USAGE_ALL) {

      errorCode = MAGICMRSPHONE_USAGE_NOT_PRI;
      return null;
    }

    return kmPrivateKey;
  }

  public int MagicMRSPhone_ExportCertificate(byte[] signCert, byte[] signPri,
      byte[] kmCert, byte[] kmPri) {
    init();

    int signCertLen = 0;
    int signPriLen = 0;
    int kmCertLen = 0;
    int kmPriLen = 0;
    int usage = 0;

    // The server must announce service type 0 (export); type 1 yields PC_EXPORTCERT.
    errorCode = queryServiceType();
    if (errorCode != MAGICMRSPHONE_OK) return errorCode;

    switch (certServiceType) {
      case 0: // export service
        break;
      case 1:
        errorCode = MAGICMRSPHONE_SERVICETYPE_PC_EXPORTCERT;
        break;
      default:
        errorCode = MAGICMRSPHONE_INVALID_SVC_TYPE;
    }

    if (errorCode != MAGICMRSPHONE_OK) return errorCode;

    // A null array counts as length 0, so null and empty arrays are treated alike.
    signCertLen = (signCert == null) ? 0 : signCert.length;
    signPriLen = (signPri == null) ? 0 : signPri.length;
    kmCertLen = (kmCert == null) ? 0 : kmCert.length;
    kmPriLen = (kmPri == null) ? 0 : kmPri.length;

    // Each certificate needs its key and the reverse. For example, a 1200-byte signCert with a
    // null signPri returns INVALID_INPUT_SIGN (111).
    if ((signCertLen <= 0) && (signPriLen > 0)) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT_SIGN;
      return errorCode;
    }
    else if ((signCertLen > 0) && (signPriLen <= 0)) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT_SIGN;
      return errorCode;
    }

    if ((kmCertLen <= 0) && (kmPriLen > 0)) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT_KM;
      return errorCode;
    }
    else if ((kmCertLen > 0) && (kmPriLen <= 0)) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT_KM;
      return errorCode;
    }

    if (signCertLen <= 0 && signPriLen <= 0 && kmCertLen <= 0 && kmPriLen <= 0) {
      errorCode = MAGICMRSPHONE_INVALID_INPUT;
      return errorCode;
    }

    // Sign only gives 1, KM only gives 2, and both give 1 + 2 = 3 (USAGE_ALL).
    if (signCertLen > 0)
      usage = MAGICMRSPHONE_USAGE_SIGN;

    if (kmCertLen > 0)
      usage += MAGICMRSPHONE_USAGE_KM;

    byte[] payload;
    payload = MagicMRSPhone_JExportCertificate(nativeHandle, signCert, signCertLen, signPri, signPriLen, kmCert, kmCertLen, kmPri, kmPriLen, usage);

    // A null packet means native code failed, and the reason comes from JGetErrCode.
    if (payload == null) {
      errorCode = MagicMRSPhone_JGetErrCode(nativeHandle);
      return errorCode;
    }

    errorCode = connection.send(payload);
    if (errorCode != MAGICMRSPHONE_OK) {
      connection.close();
      if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
      return errorCode;
    }

    boolean timeout = true;
    byte[] received = null;

    // Up to 12 reads of 5 s each, about 60 s in total. Each read timeout sends a native dummy
    // packet and waits again; any other receive error ends the call.
    connection.setReadTimeout(5 * 1000);

    for (int i = 0; i < 12; i++) {
      received = connection.receive();
      if (received == null) {
        if (connection.getLastError() == ServerConnection.ERR_TMV_RECV_TIMEOUT) {
          payload = MagicMRSPhone_JDummyPacket(nativeHandle);

          connection.send(payload);
        } else {
          errorCode = connection.getLastError();
          connection.close();
          if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
          return errorCode;
        }
      } else {
        timeout = false;
        break;
      }
    }

    if (timeout) {
      connection.close();
      errorCode = MAGICMRSPHONE_TIMEOUT;
      if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
      return errorCode;
    }

    // The server's reply is judged by native code, and its result is returned as is.
    errorCode = MagicMRSPhone_JExportResult(nativeHandle, received, received.length);

    return errorCode;
  }


  /**
   * Checks preconditions, opens and handshakes a new connection, reads the Wi-Fi MAC address, and
   * sends the native "ready move" packet. Name, id and secret become bytes in the platform default
   * charset.
   */
  private int sendReadyMove() {
    byte[] payload;
    String userMac = "";

    init();

    if (this.nativeHandle == 0)
      return MAGICMRSPHONE_NOT_INITIALIZED;

      if (this.serverHost == null || this.serverPort <= 0)
        return MAGICMRSPHONE_INVALID_INPUT_SET;

      if (this.userServiceType < 0 || userSecret == null)
        return MAGICMRSPHONE_INVALID_INPUT_SET;

      if (this.userName == null)
        this.userName = "";

      if (this.userId == null)
        this.userId = "";

      connection = new ServerConnection(this.serverHost, this.serverPort);
      errorCode = connection.connect();
      if (errorCode != MAGICMRSPHONE_OK) return errorCode;

      connection.setReadTimeout(5 * 1000);

      try {
        // If Wi-Fi is off, it is switched on only to read the MAC and switched off again. Any
        // exception is swallowed and userMac stays "". A null MAC from the system is sent to
        // native code as null rather than as empty bytes.
        WifiManager wifi;
        wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        boolean wireless = false;

        if (wifi.isWifiEnabled() == false) {
          wifi.setWifiEnabled(true);
          wireless = true;
        }

        WifiInfo wifiinfo;
        wifiinfo = wifi.getConnectionInfo();
        userMac = wifiinfo.getMacAddress();

        if (wireless)
          wifi.setWifiEnabled(false);
      } catch (Exception e) {
      }

      if (userMac == null)
        payload = MagicMRSPhone_JReadyMove(this.nativeHandle, this.userName.getBytes(), this.userId.getBytes(), this.userServiceType,
                this.userSecret.getBytes(), null);
      else
        payload = MagicMRSPhone_JReadyMove(this.nativeHandle, this.userName.getBytes(), this.userId.getBytes(), this.userServiceType,
                this.userSecret.getBytes(), userMac.getBytes());

      // Success of JReadyMove is read from JGetErrCode, not from whether the returned packet is
      // null.
      errorCode = MagicMRSPhone_JGetErrCode(nativeHandle);
      if (errorCode != MAGICMRSPHONE_OK) {
      connection.close();
      if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
      return errorCode;
    }

    errorCode = connection.send(payload);
    if (errorCode != MAGICMRSPHONE_OK) {
      connection.close();
      if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
      return errorCode;
    }

    return errorCode;

  }

  private int queryGetAuthCode() {
    // Output buffers for the native parser: a 4-byte remaining count, a 12-byte auth code and a
    // 1-byte last-count flag.
    byte[] remainCnt = new byte[4];
    byte[] payload;
    byte[] received = null;
    byte[] authCodeBytes = new byte[12];
    byte[] isLastCnt = new byte[1];

    init();

    if (this.nativeHandle != 0) {
      // The same wait as ExportCertificate: 12 reads of 5 s, with a dummy packet after each
      // timeout.
      connection.setReadTimeout(5 * 1000);

      boolean timeout = true;
      for (int i = 0; i < 12; i++) {
        received = connection.receive();
        if (received == null) {
          if (connection.getLastError() == ServerConnection.ERR_TMV_RECV_TIMEOUT) {
            payload = MagicMRSPhone_JDummyPacket(nativeHandle);

            connection.send(payload);
          } else {
            errorCode = connection.getLastError();
            connection.close();
            if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
            return errorCode;
          }
        } else {
          timeout = false;
          break;
        }
      }

      if (timeout) {
        connection.close();
        errorCode = MAGICMRSPHONE_TIMEOUT;
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }

      // Native code parses the server message, fills the three buffers, and returns a reply
      // packet. That reply is sent back before the auth code is stored.
      payload = MagicMRSPhone_JIsPrintAuthCode(this.nativeHandle, received, received.length, remainCnt, authCodeBytes, isLastCnt);

      errorCode = MagicMRSPhone_JGetErrCode(nativeHandle);
      if (errorCode != MAGICMRSPHONE_OK) {
        connection.close();
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }

      errorCode = connection.send(payload);
      if (errorCode != MAGICMRSPHONE_OK) {
        connection.close();
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }

      this.authCode = new String(authCodeBytes);
      // The count is parsed as decimal text; Integer.parseInt throws NumberFormatException if the
      // four bytes are not all digits.
      int remainCnt_int = Integer.parseInt(new String(remainCnt));
      boolean isLastCnt_bool = new String(isLastCnt).equals("1");
    } else
      errorCode = MAGICMRSPHONE_NOT_INITIALIZED;

    return errorCode;
  }

  private int queryServiceType() {
    byte[] received = null;
    // The native parser writes the service type here as text, which is parsed as a decimal number
    // below.
    byte[] serviceType = new byte[4];

    init();

    if (this.nativeHandle != 0) {
      connection.setReadTimeout(5 * 1000);
      boolean timeout = true;
      // A longer wait than the other steps: 62 reads of 5 s, about 310 s, again sending a dummy
      // packet after each timeout.
      for (int i = 0; i < 62; i++) {
        received = connection.receive();
        if (received == null) {
          if (connection.getLastError() == ServerConnection.ERR_TMV_RECV_TIMEOUT) {
            byte[] dummy = MagicMRSPhone_JDummyPacket(nativeHandle);

            connection.send(dummy);
          } else {
            errorCode = connection.getLastError();
            connection.close();
            if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
            return errorCode;
          }
        } else {
          timeout = false;
          break;
        }
      }

      if (timeout) {
        connection.close();
        errorCode = MAGICMRSPHONE_TIMEOUT;
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }

      errorCode = MagicMRSPhone_JWhatKindOfService(nativeHandle, received,
          received.length, serviceType);
      if (errorCode != MAGICMRSPHONE_OK) {
        connection.close();
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }
      // For example, bytes "0001" parse to 1 (import) and "0000" to 0 (export).
      this.certServiceType = Integer.parseInt(new String(serviceType));
    } else
      errorCode = MAGICMRSPHONE_NOT_INITIALIZED;

    return errorCode;
  }

  /**
   * Asks native code which usage the received data holds and fetches the matching certificate and
   * key pairs. It reports success (0) or failure (1) to the server, waits 2 s, and closes the
   * connection. The return value reflects only the native and send steps; a failed import shows up
   * only in the report sent to the server.
   */
  private int importCertificates() {
    byte[] payload;

    init();

    if (this.nativeHandle != 0) {
      certUsage = MagicMRSPhone_JImportCertUsage(nativeHandle);
      errorCode = MagicMRSPhone_JGetErrCode(nativeHandle);
      if (errorCode != MAGICMRSPHONE_OK) {
        connection.close();
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }

      // Stays true for any certUsage other than 1, 2 or 3, so that case reports failure.
      boolean importFailed = true;

      if (certUsage == MAGICMRSPHONE_USAGE_SIGN ||
          certUsage == MAGICMRSPHONE_USAGE_ALL) {
        importFailed = true;
        signCert = MagicMRSPhone_JImportSignCert(nativeHandle);
        signPrivateKey = MagicMRSPhone_JImportSignPri(nativeHandle);

        if (signCert != null && signPrivateKey != null) {
          importFailed = false;
        } else
          importFailed = true;
      }

      if (certUsage == MAGICMRSPHONE_USAGE_KM ||
          certUsage == MAGICMRSPHONE_USAGE_ALL) {
        // For USAGE_ALL, a good KM pair must not hide a failed sign pair. For example, a null
        // signCert with a complete KM pair still reports 1.
        boolean signFailed = importFailed && certUsage == MAGICMRSPHONE_USAGE_ALL;
        kmCert = MagicMRSPhone_JImportKmCert(nativeHandle);
        kmPrivateKey = MagicMRSPhone_JImportKmPri(nativeHandle);

        if (kmCert != null && kmPrivateKey != null) {
          importFailed = signFailed;
        } else
          importFailed = true;
      }

      payload = MagicMRSPhone_JImportResult(this.nativeHandle,
          importFailed ? 1 : 0);
      errorCode = this.connection.send(payload);
      if (errorCode != MAGICMRSPHONE_OK) {
        this.connection.close();
        if(this.stopRequested) errorCode = MAGICMRSPHONE_STOPAPI;
        return errorCode;
      }

      ServerConnection.sleep(2000); // 결과 보고 후 잠시 기다린 뒤 연결 종료

      connection.close();
    } else
      errorCode = MAGICMRSPHONE_NOT_INITIALIZED;

    return errorCode;
  }
}
