// Stand-in for the UA server, the video/IO server at the other end of the SDK's UniTask (TCP, one
// UniMSG request per connection, BIG5 text, the reply read until the server closes). From a small
// state of its own (users, cameras, DI/DO ports) it answers Login, the LoadVideo and LoadIO jobs,
// ExecIO (SetDO), ExecParameter (PTZ) and the AllNode query, and it answers the SDK's UDP
// DISCOVERY on its search port with its IP, Port, Name and ProductType.
package net.jaldanix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Answers UniMSG XML requests from an in-memory set of users, cameras and DI/DO ports. start binds
 * the TCP listener, and its accept loop hands each connection to its own daemon thread. serve
 * reads until the text ends with </UniMSG>, passes it to answer, and writes the reply in BIG5
 * before the socket closes. answer treats Login (or APP UARGBASIC) as a login that returns a
 * random session ID; every other request must carry AuthUser and AuthPass. authorize accepts
 * either the stored password or its MD5 hex in any letter case, and refuses expired users with a
 * separate error number. SetDO changes the on flag only of DevicePort 3 ports, AllNode later
 * reports that flag as Status, and PTZ commands for known cameras are appended to ptzCommands.
 * When searchPort is positive, a UDP loop answers DISCOVERY requests whose ProductType is empty or
 * matches with the local address routed toward the asker and the bound TCP port.
 */
public class UaServer {
	public static final Charset WIRE = Charset.forName("BIG5");

	/** One port of the IO device: DevicePort 2 is a DI, 3 a DO. */
	public static class Port {
		public final String oid, name, devicePort, node;
		public volatile boolean on;
		Port(String oid, String name, String devicePort, String node) {
			this.oid = oid; this.name = name; this.devicePort = devicePort; this.node = node;
		}
	}

	// the state
	public final Map<String, String> users = new LinkedHashMap<>();           // user -> password
	public final Set<String> expiredUsers = Collections.synchronizedSet(new HashSet<>());
	public final Map<String, String> cameras = new LinkedHashMap<>();         // OID -> name
	public final Map<String, Port> ports = new LinkedHashMap<>();             // OID -> port
	public final List<String> ptzCommands = Collections.synchronizedList(new ArrayList<>());
	public String name = "UA Server", productType = "2", productOID = "UA-0001", version = "3.1";
	public String ioDeviceOID = "IODEV1";

	private ServerSocket tcp;
	private DatagramSocket udp;
	private int port;

	public UaServer() {
		users.put("admin", "admin123");
		users.put("user", "user123");
		users.put("guest", "guest123");
		expiredUsers.add("guest");
		cameras.put("CAM1", "Front door");
		cameras.put("CAM2", "Yard");
		for (Port p : new Port[] { new Port("DI1", "Door sensor", "2", "1"), new Port("DI2", "Window sensor", "2", "2"),
				new Port("DO1", "Light", "3", "1"), new Port("DO2", "Siren", "3", "2") })
			ports.put(p.oid, p);
	}

	/** Listens on TCP port (the UniTask requests) and UDP searchPort (DISCOVERY); 0 skips the search. */
	public UaServer start(int port, int searchPort) throws IOException {
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(port));
		this.port = tcp.getLocalPort();
		daemon(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket c = tcp.accept();
					daemon(() -> serve(c));
				} catch (IOException e) { /* stopped */ }
			}
		});
		if (searchPort > 0) {
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(searchPort));
			daemon(this::answerSearches);
		}
		return this;
	}

	public void stop() {
		try { if (tcp != null) tcp.close(); } catch (IOException e) { }
		if (udp != null) udp.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "UaServer");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		try (Socket c = socket) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				req.write(buf, 0, n);
				if (req.toString(WIRE).trim().endsWith("</UniMSG>")) break;
			}
			c.getOutputStream().write(answer(req.toString(WIRE)).getBytes(WIRE));
		} catch (Exception e) { /* the client sees the connection close */ }
	}

	String answer(String request) throws Exception {
		Element msg = parse(request);
		String type = text(msg, "MsgType");
		if ("Login".equals(type) || "UARGBASIC".equals(text(msg, "APP")))
			return login(text(msg, "UserID"), text(msg, "Pass").isEmpty() ? text(msg, "Pwd") : text(msg, "Pass"));
		String refused = authorize(text(msg, "AuthUser"), text(msg, "AuthPass"));
		if (refused != null)
			return refused;
		if ("1".equals(msg.getAttribute("AllNode")))
			return allNodes();
		if ("RunOnlineJob".equals(type) && "LoadVideo".equals(text(msg, "JobCommand")))
			return loadVideo();
		if ("RunOnlineJob".equals(type) && "LoadIO".equals(text(msg, "JobCommand")))
			return loadIO();
		if ("ExecIO".equals(type) && "SetDO".equals(text(msg, "Command")))
			return setDO(text(msg, "NodeKey"), text(msg, "OnOff"));
		if ("ExecParameter".equals(type))
			return ptz(parse(text(msg, "Parameter")));
		return error("9999");
	}

	private String login(String user, String pass) {
		String refused = authorize(user, pass);
		if (refused != null)
			return refused;
		String session = UUID.randomUUID().toString();
		return "<UniMSG><LOGIN>OK</LOGIN><SessionID>" + session + "</SessionID><ProductName>" + name
				+ "</ProductName><ProductOID>" + productOID + "</ProductOID><Version>" + version + "</Version></UniMSG>";
	}

	/** null when user and password (as sent, or its MD5) match; else the error reply. */
	private String authorize(String user, String pass) {
		String known = users.get(user);
		if (known == null || !(known.equals(pass) || md5(known).equalsIgnoreCase(pass)))
			return error("9901");
		if (expiredUsers.contains(user))
			return error("0516");
		return null;
	}

	private static String error(String msgno) {
		return "<UniMSG msgtype=\"E\" msgno=\"" + msgno + "\"></UniMSG>";
	}

	private String loadVideo() {
		StringBuilder sb = new StringBuilder("<UniMSG>");
		int n = 0;
		for (Map.Entry<String, String> cam : cameras.entrySet())
			sb.append("<Video><OID>").append(cam.getKey()).append("</OID><DeviceName>").append(cam.getValue())
					.append("</DeviceName><NetworkIP>127.0.0.1</NetworkIP><NetworkPort>").append(port)
					.append("</NetworkPort><DeviceAccount>admin</DeviceAccount><DevicePassword>cam</DevicePassword>")
					.append("<DeviceLib>UAVideo</DeviceLib><DeviceKey>").append(100 + n++)
					.append("</DeviceKey><ParentDeviceKey>UA</ParentDeviceKey><DeviceOID>").append(cam.getKey())
					.append("</DeviceOID><DetailXML>&lt;ZoomEnabled&gt;Y&lt;/ZoomEnabled&gt;</DetailXML></Video>");
		return sb.append("</UniMSG>").toString();
	}

	private String loadIO() {
		StringBuilder sb = new StringBuilder("<UniMSG>");
		for (Port p : ports.values())
			sb.append("<IO><OID>").append(p.oid).append("</OID><DeviceName>").append(p.name)
					.append("</DeviceName><DevicePort>").append(p.devicePort).append("</DevicePort><DeviceNode>")
					.append(p.node).append("</DeviceNode><DeviceOID>").append(ioDeviceOID)
					.append("</DeviceOID><ServiceID>IO</ServiceID><NetworkIP>127.0.0.1</NetworkIP></IO>");
		return sb.append("</UniMSG>").toString();
	}

	private String setDO(String oid, String onOff) {
		Port p = ports.get(oid);
		if (p == null || !"3".equals(p.devicePort))
			return error("9903");
		p.on = "1".equals(onOff);
		return "<UniMSG><Result>OK</Result><NodeKey>" + oid + "</NodeKey><OnOff>" + (p.on ? 1 : 0) + "</OnOff></UniMSG>";
	}

	private String ptz(Element parameter) {
		String camera = text(parameter, "NodeKey");
		if (!cameras.containsKey(camera))
			return error("9903");
		ptzCommands.add(camera + " " + text(parameter, "Command") + " " + text(parameter, "Degree"));
		return "<UniMSG><Result>OK</Result></UniMSG>";
	}

	private String allNodes() {
		StringBuilder sb = new StringBuilder("<UniMSG>");
		for (Port p : ports.values())
			sb.append("<Node><OID>").append(p.oid).append("</OID><DevicePort>").append(p.devicePort)
					.append("</DevicePort><Status>").append(p.on ? 1 : 0).append("</Status></Node>");
		return sb.append("</UniMSG>").toString();
	}

	private void answerSearches() {
		byte[] buf = new byte[4096];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				Element msg = parse(new String(p.getData(), 0, p.getLength(), "UTF-8"));
				String wanted = text(msg, "ProductType");
				if (!"DISCOVERY".equals(text(msg, "MsgType")) || !(wanted.isEmpty() || wanted.equals(productType)))
					continue;
				String ip;
				try (DatagramSocket route = new DatagramSocket()) {   // our address as the asker sees it
					route.connect(p.getSocketAddress());
					ip = route.getLocalAddress().getHostAddress();
				}
				byte[] reply = ("<UniMSG><MsgType>DISCOVERY</MsgType><Name>" + name + "</Name><ProductType>" + productType
						+ "</ProductType><IP>" + ip + "</IP><Port>" + port + "</Port></UniMSG>").getBytes("UTF-8");
				udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (Exception e) { /* closed, or not a UniMSG */ }
		}
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
