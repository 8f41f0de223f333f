/*
 * UDP_ServerSearch binds a socket to the given host address, sends one datagram and collects
 * replies. It stops when m_nWaitMs has passed, when a receive times out, or when stopSearching
 * closes the socket from another thread. m_pSocket and m_bStop are volatile because they are
 * shared with stopSearching. ParseSrcResult then splits the joined text at each closing tag.
 */
package net.jaldanix.SDK;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Finds servers on the local network: broadcasts the DISCOVERY message from the host's address to
 * a search port, gathers the UniMSG replies for a bounded time, then parses each reply.
 */
public class ServerSearch {
	public static final String tag = "ServerSearch";
	// how long one UDP_ServerSearch waits for replies
	public static int m_nWaitMs = 1500;

	private SDKInterface m_pMain = null;
	private volatile DatagramSocket m_pSocket = null;
	private volatile boolean m_bStop = false;

	public void InitServerSearch(SDKInterface pMain)
	{
		m_pMain = pMain;
	}

	/** Returns the replies that came back to the broadcast, one after the other. */
	public String UDP_ServerSearch(WifiManager pWifiManager, String szHostIP, int nPort, String szMsg)
	{
		StringBuilder sbReplies = new StringBuilder();
		// Reset here, so a stop from an earlier search does not end this one.
		m_bStop = false;
		DatagramSocket sock = null;
		try {
			// Port 0 takes any free port; binding to szHostIP chooses the interface the broadcast
			// leaves from.
			sock = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(szHostIP), 0));
			// Published so stopSearching can close it and unblock receive.
			m_pSocket = sock;
			sock.setBroadcast(true);
			byte[] data = szMsg.getBytes(StandardCharsets.UTF_8);
			sock.send(new DatagramPacket(data, data.length, GetBroadcastAddress(pWifiManager), nPort));
			long lDeadline = System.currentTimeMillis() + m_nWaitMs;
			// Reusing the buffer is fine because each reply is copied into the builder before the
			// next receive; a datagram longer than 8192 bytes is cut short.
			byte[] buf = new byte[8192];
			while (!m_bStop) {
				long lLeft = lDeadline - System.currentTimeMillis();
				if (lLeft <= 0)
					break;
				// Waits only for the time left. With 1500 ms and 400 ms already used, the timeout
				// is 1100. lLeft is always above 0 here, which matters because a timeout of 0
				// would wait forever.
				sock.setSoTimeout((int) lLeft);
				DatagramPacket reply = new DatagramPacket(buf, buf.length);
				try {
					sock.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}
				sbReplies.append(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// A close from stopSearching makes receive throw; that expected case is not logged.
			if (!m_bStop)
				Log.e(tag, "search on port " + nPort + " failed: " + e);
		} finally {
			m_pSocket = null;
			if (sock != null)
				sock.close();
		}
		return sbReplies.toString();
	}

	/** Feeds every UniMSG reply in szResult to the handler on its own. */
	public void ParseSrcResult(ServerInfoContentHandler pHandler, String szResult)
	{
		String szEnd = "</UniMSG>";
		int nStart = 0;
		// "<UniMSG>a</UniMSG><UniMSG>b</UniMSG>" yields two documents; any text after the last end
		// tag is dropped.
		for (int nEnd; (nEnd = szResult.indexOf(szEnd, nStart)) >= 0; nStart = nEnd + szEnd.length()) {
			String szReply = szResult.substring(nStart, nEnd + szEnd.length()).trim();
			try {
				// A fresh parser for each reply, so a malformed reply is skipped and later replies
				// are still parsed.
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				reader.setContentHandler(pHandler);
				reader.parse(new InputSource(new StringReader(szReply)));
			} catch (Exception e) {
				Log.e(tag, "reply skipped: " + e.getMessage());
			}
		}
	}

	public void stopSearching()
	{
		m_bStop = true;
		// Reads the volatile field once, so the null check and close act on the same socket.
		DatagramSocket sock = m_pSocket;
		if (sock != null)
			sock.close();
	}

	private InetAddress GetBroadcastAddress(WifiManager pWifiManager) throws IOException
	{
		DhcpInfo dhcp = pWifiManager == null ? null : pWifiManager.getDhcpInfo();
		// Without DHCP data, the limited broadcast address is used.
		if (dhcp == null || dhcp.ipAddress == 0)
			return InetAddress.getByName("255.255.255.255");
		int nBroadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((nBroadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}
}
