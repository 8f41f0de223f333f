/*
 * Registers this device with a local proxy over TCP. LoginProxy sends one UniMSG login message
 * built from the SDK's ID, device name, password hash and static port. It collects the XML reply
 * and turns its Status into 0 for success or -1 otherwise. The proxy port is read once in the
 * constructor. Each LoginProxy call opens and closes its own socket and replaces g_strRecvMsg with
 * the full reply text.
 */
package net.jaldanix.SDK;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.jaldanix.IOTcontrol.Common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HMLoginThread {
	private String tag = "HMLoginThread";
	private Socket sock = null;
	private boolean isConnect = false;
	private String m_strLocalHost = "127.0.0.1";
	private int m_nPort ;
	private SDKInterface m_pMain = null;
	private OutputStream out = null;
	private InputStream in = null;
	public String g_strRecvMsg = "";
	
	public HMLoginThread(SDKInterface pMain) {
		m_pMain = pMain;
		// parseInt throws NumberFormatException when the configured port string is not a number,
		// and then the object is not created.
		m_nPort = Integer.parseInt(Common.m_pSDK.m_szLocalProxyPort);
	}

	/**
	 * Blocks on the connect and on each read until the reply ends. A failed connection or I/O
	 * error skips the parse and leaves the result at -1.
	 */
	public int LoginProxy() {
		String strSendMsg = "<UniMSG><CmdType>4</CmdType><"
				+ "RoleID>" + m_pMain.g_strHermesID+ "</RoleID><"
				+ "RoleName>" + m_pMain.g_strDeviceName + "</RoleName><"
				+ "Pwd>" + m_pMain.g_strHermesPwdMD5 + "</Pwd><"
				+ "StaticPort>" + m_pMain.g_strStaticPort + "</StaticPort><"
				+ "LocalPort>0</LocalPort><"
				+ "LBInfo></LBInfo>"
				+ "</UniMSG>" ;
		int HMInit = -1;
		g_strRecvMsg = "";
		try {
			sock = new Socket(m_strLocalHost, m_nPort);
			out=sock.getOutputStream();
			in=sock.getInputStream();
			if(sock.isConnected())
			{
				out.write(strSendMsg.getBytes());
				byte[] buffer = new byte[4096];
				int read = in.read(buffer,0,4096);
				// A reply that comes as a 4096-byte chunk without the end tag, then a shorter
				// chunk with it, takes two reads. A read returning -1 ends the loop at once.
				while (read != -1) {
					byte[] tempdata = new byte[read];
					System.arraycopy(buffer, 0, tempdata, 0, read);
					String recvString = new String(tempdata);
					Log.i(tag, "DATA" + recvString);
					g_strRecvMsg = g_strRecvMsg + recvString;
					// Reads go on while bytes are buffered or the reply's end tag has not come yet;
					// the reply is complete at its end tag or when the proxy closes.
					if (in.available()>0 || !g_strRecvMsg.contains("</UniMSG>")) 
						read = in.read(buffer,0,4096);
					else
						break;
				}
			}
			sock.close();
			out.close();
			in.close();
			Log.i(tag, g_strRecvMsg);
			//解析回應狀態碼，只有等於100時回傳0
			HMInit = RegisterStatus(g_strRecvMsg);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the socket on the exception path too, where the close inside the try was
			// skipped; closing an already closed socket has no effect.
			try {
				if (sock != null)
					sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return HMInit;
	}
	
	/**
	 * Only the first Status element is read. 100 gives 0, while 101, 102 and any other value give
	 * -1, as do parse errors such as an empty reply.
	 */
	private int RegisterStatus(String strRecvMsg) {

		/*建立DocumenBuilderFactory*/
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		/*禁止DOCTYPE，避免外部實體*/
		try {
			// If the parser lacks this feature, the error is logged and parsing continues without
			// it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.e(tag, "Error: " + e.getMessage());
		}
		try
		{
			/*建立documentBuilder*/
	        DocumentBuilder db = dbf.newDocumentBuilder(); 
	        
	        /*解析回應狀態*/
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(strRecvMsg));
	        Document doc = db.parse(is);
	        NodeList nl = doc.getElementsByTagName("Status");
	        Element el = (Element) nl.item(0);
	        String szStatus = el.getFirstChild().getNodeValue();
	        if (szStatus.compareTo("100") == 0) {
	        	Log.i(tag, "Direct HermesInit OK");
				return 0;
			}else if (szStatus.compareTo("101") == 0) {
				Log.i(tag, " Direct HermesInit Failed");
				return -1;//Failed
			}else if (szStatus.compareTo("102") == 0) {
				Log.i(tag, "Direct Connect try to re-initialization");
				return -1;//Failed
			}
		}catch (ParserConfigurationException e) {
		       Log.e(tag, "Error: " + e.getMessage());
		       return -1;
		} catch (SAXException e) {
		 		 Log.e(tag, "Error: " + e.getMessage());
				  return -1;
		} catch (IOException e) {
		 		 Log.e(tag, "Error: " + e.getMessage());
				  return -1;
		}	   
		return -1;
	}	

}
