// Stand-in for the native Hermes P2P relay proxy (a library that can't be had). It listens on its
// local port: a CmdType 4 login is answered with a Status (100 = OK, 101 = refused), any other
// UniMSG request is relayed to the UA server whose address the static m_strRelayHost/m_nRelayPort
// give, and the server's reply goes back to the caller.
package net.jaldanix.SDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class libHermesProxy {
	public static String m_strRelayHost = "127.0.0.1";
	public static int m_nRelayPort = 8013;

	private ServerSocket m_pServer = null;

	public int StartServer(String szConfigPath, String szLogPath, String szLocalIP, int nListenPort) {
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(szLocalIP, nListenPort));
			m_pServer = server;
		} catch (IOException e) {
			return -1;
		}
		Thread accept = new Thread(() -> {
			while (!m_pServer.isClosed()) {
				try {
					Socket client = m_pServer.accept();
					new Thread(() -> Serve(client), "HermesProxy-client").start();
				} catch (IOException e) {
					// closed by StopServer
				}
			}
		}, "HermesProxy");
		accept.setDaemon(true);
		accept.start();
		return 0;
	}

	public int StopServer() {
		try {
			if (m_pServer != null)
				m_pServer.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	private void Serve(Socket client) {
		try (Socket c = client) {
			byte[] request = ReadMessage(c.getInputStream());
			String text = new String(request, StandardCharsets.ISO_8859_1);
			byte[] reply;
			if ("4".equals(Field(text, "CmdType"))) {
				boolean ok = !Field(text, "RoleID").isEmpty() && !Field(text, "RoleName").isEmpty()
						&& !Field(text, "Pwd").isEmpty();
				reply = ("<UniMSG><Status>" + (ok ? 100 : 101) + "</Status></UniMSG>").getBytes(StandardCharsets.ISO_8859_1);
			} else {
				try (Socket server = new Socket(m_strRelayHost, m_nRelayPort)) {
					server.getOutputStream().write(request);
					server.shutdownOutput();
					reply = server.getInputStream().readAllBytes();
				}
			}
			c.getOutputStream().write(reply);
		} catch (IOException e) {
			// the caller sees the connection close
		}
	}

	/** One UniMSG: read until its end tag has arrived or the caller shuts its side. */
	static byte[] ReadMessage(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			all.write(buf, 0, n);
			if (all.toString(StandardCharsets.ISO_8859_1).trim().endsWith("</UniMSG>"))
				break;
		}
		return all.toByteArray();
	}

	private static String Field(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
