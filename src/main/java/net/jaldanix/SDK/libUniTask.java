package net.jaldanix.SDK;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.jaldanix.IOTcontrol.Common;

/**
 * The UniTask client of the SDK. Each request is one TCP connection to the UA server: the UniMSG
 * text goes out in Common.m_strEncodetype, the sending side is shut, and the reply is read until
 * the server closes. Requests for "HERMES", or for a server whose address is an XML document (the
 * HermesDDS login's RoleID/RoleName/LoginRoleID/LoginPwd), go to the local Hermes proxy, which
 * relays them.
 */
public class libUniTask {
	public static final String tag = "libUniTask";
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 15000;

	// Where SubmitRequest sends, and the account it logs in with
	public static String m_strServerIP = "";
	public static int m_nPort = 8000;
	public static String m_strUser = "";
	public static String m_strPwd = "";
	// true until the first request of this SDK run got a reply
	public static boolean m_bFirst = true;

	// Every request opens and closes its own connection: the task holds nothing to create or release.
	public int CreateUniTask(int nMode)
	{
		return 0;
	}

	public void ReleaseUniTask()
	{
	}

	public void Release()
	{
		ReleaseUniTask();
	}

	public String EncodeMD5(String szText)
	{
		return new libUniMD5().EncodeMD5(szText);
	}

	public String Submit(String szServerIP, String szMsg, int nPort)
	{
		return Decode(Exchange(szServerIP, nPort, null, szMsg), Common.m_strEncodetype);
	}

	public String SubmitMsg(String szServerIP, String szMsg, int nPort)
	{
		return Submit(szServerIP, szMsg, nPort);
	}

	/** The relayed form: szServerIP "HERMES" goes through the local proxy listening on szProxyPort. */
	public String SubmitMsg(String szServerIP, String szMsg, int nPort, String szHermesID, String szHermesPwdMD5,
			String szRoleID, String szRoleName, String szProxyPort)
	{
		Log.i(tag, "SubmitMsg via " + szServerIP + " for " + szRoleID + "/" + szRoleName + " as " + szHermesID);
		return Decode(Exchange(szServerIP, nPort, szProxyPort, szMsg), Common.m_strEncodetype);
	}

	/** Sends szCommand with the fields of szXML (a UniMSG document) to m_strServerIP:m_nPort. */
	public String SubmitRequest(String szCommand, String szXML)
	{
		String szHead = "<UniMSG><MsgType>" + szCommand + "</MsgType>";
		String szMsg;
		if (szXML.startsWith("<UniMSG>"))
			szMsg = szHead + szXML.substring("<UniMSG>".length());
		else if (szXML.startsWith("<UniMSG/>"))
			szMsg = szHead + "</UniMSG>";
		else
			szMsg = szHead + szXML + "</UniMSG>";
		return Submit(m_strServerIP, szMsg, m_nPort);
	}

	/** The reply's bytes one to one as ISO-8859-1 characters, for the caller to decode. */
	public String SubmitRequest2(String szServerIP, String szMsg, int nPort)
	{
		return Decode(Exchange(szServerIP, nPort, null, szMsg), "ISO-8859-1");
	}

	private static boolean IsRelayed(String szServerIP)
	{
		return szServerIP.equals("HERMES") || szServerIP.trim().startsWith("<");
	}

	private byte[] Exchange(String szServerIP, int nPort, String szProxyPort, String szMsg)
	{
		String szHost = szServerIP;
		if (IsRelayed(szServerIP)) {
			szHost = Common.m_pSDK.m_szLocalProxyIP;
			nPort = Integer.parseInt(szProxyPort != null ? szProxyPort : Common.m_pSDK.m_szLocalProxyPort);
		}
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(szHost, nPort), CONNECT_TIMEOUT);
			sock.setSoTimeout(READ_TIMEOUT);
			sock.getOutputStream().write(szMsg.getBytes(Common.m_strEncodetype));
			sock.shutdownOutput();
			InputStream in = sock.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; )
				reply.write(buf, 0, n);
			m_bFirst = false;
			return reply.toByteArray();
		} catch (IOException e) {
			Log.e(tag, "request to " + szHost + ":" + nPort + " failed: " + e);
			return new byte[0];
		} finally {
			try { sock.close(); } catch (IOException e) { }
		}
	}

	private static String Decode(byte[] data, String szCharset)
	{
		try {
			return new String(data, szCharset);
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}
}
