// Stands in for the HermesDDS account web service (the SOAP 1.1 Service_Process.asmx that the app
// reaches as http://ap.service.example and http://ap.iotservice.example; stubs/hosts maps both to
// this machine). It keeps its own store: accounts (MD5 of the password, nickname), their
// devices, invitations between accounts (an accepted one shares the inviter's devices), and
// answers each method in <Method>Response/<Method>Result with an errorCode and its data.
package net.jaldanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HermesWebService {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private static class Member {
		String md5, nickName, clientIp;
		final List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	}

	private static class Invitation {
		int oid;
		String from, to;
		boolean accepted;
	}

	private final Map<String, Member> members = new HashMap<String, Member>();
	private final List<Invitation> invitations = new ArrayList<Invitation>();
	private int nextOid = 1;
	private HttpServer server;

	public synchronized void addAccount(String account, String password, String nickName) {
		Member member = new Member();
		member.md5 = md5(password);
		member.nickName = nickName;
		members.put(account, member);
	}

	/** Adds a device to an account; returns its oid. */
	public synchronized int addDevice(String account, int roleType, String roleId, String roleName, String nickName,
			String specialId, String specialIndex, boolean online) {
		Map<String, String> device = new LinkedHashMap<String, String>();
		device.put("roleType", String.valueOf(roleType));
		device.put("roleId", roleId);
		device.put("roleName", roleName);
		device.put("deviceStatus", online ? "1" : "0");
		device.put("oid", String.valueOf(nextOid));
		device.put("nickName", nickName);
		device.put("specialId", specialId);
		device.put("specialIndex", specialIndex);
		members.get(account).devices.add(device);
		return nextOid++;
	}

	/** Account from invites account to to share its devices; returns the invitation's oid. */
	public synchronized int invite(String from, String to) {
		Invitation invitation = new Invitation();
		invitation.oid = nextOid++;
		invitation.from = from;
		invitation.to = to;
		invitations.add(invitation);
		return invitation.oid;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Service_Process.asmx", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			Element method = firstChild((Element) request.getElementsByTagNameNS(ENV, "Body").item(0));
			Map<String, String> parameters = new HashMap<String, String>();
			NodeList all = method.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++)
				if (firstChild((Element) all.item(i)) == null)
					parameters.put(all.item(i).getLocalName(), all.item(i).getTextContent());
			String name = method.getLocalName();
			String result;
			synchronized (this) {
				result = answer(name, parameters);
			}
			reply = "<" + name + "Response xmlns=\"" + method.getNamespaceURI() + "\"><" + name + "Result>" + result
					+ "</" + name + "Result></" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, Map<String, String> p) {
		String account = p.containsKey("account") ? p.get("account") : "";
		Member member = members.get(account);
		if (method.equals("Member_App_Action")) {
			if (member != null)
				return code("W00016");
			member = new Member();
			members.put(account, member);
			update(member, p);
			return code("I00005");
		}
		if (member == null)
			return code("E00001");
		StringBuilder sb = new StringBuilder();
		switch (method) {
		case "Member_App_Up":
			update(member, p);
			return code("I00013");
		case "Member_Device_List":
			if (!member.md5.equalsIgnoreCase(String.valueOf(p.get("password"))))
				return code("E00002");
			sb.append(code("I00014")).append(element("memberNickName", member.nickName));
			for (Map<String, String> device : member.devices)
				sb.append(memberElement(device));
			return sb.toString();
		case "Member_OtherDevice_List":
			if (!member.md5.equalsIgnoreCase(String.valueOf(p.get("password"))))
				return code("E00002");
			sb.append(code("I00015"));
			for (Invitation invitation : invitations)
				if (invitation.accepted && invitation.to.equals(account))
					for (Map<String, String> device : members.get(invitation.from).devices) {
						Map<String, String> shared = new LinkedHashMap<String, String>(device);
						shared.put("memberNickName", members.get(invitation.from).nickName);
						sb.append(memberElement(shared));
					}
			return sb.toString();
		case "Member_Invite_List":
			sb.append(code("I00016"));
			for (Invitation invitation : invitations)
				if (!invitation.accepted && invitation.to.equals(account)) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					row.put("oid", String.valueOf(invitation.oid));
					row.put("roleId", invitation.from);
					row.put("nickName", members.get(invitation.from).nickName);
					sb.append(memberElement(row));
				}
			return sb.toString();
		case "Member_Invite_Accept":
		case "Member_Invite_Refuse":
			for (Invitation invitation : invitations)
				if (!invitation.accepted && invitation.to.equals(account)
						&& String.valueOf(invitation.oid).equals(p.get("roleOid"))) {
					if (method.equals("Member_Invite_Refuse")) {
						invitations.remove(invitation);
						return code("I00018");
					}
					invitation.accepted = true;
					return code("I00017");
				}
			return code("E00005");
		default:
			throw new IllegalArgumentException("no method " + method);
		}
	}

	private static void update(Member member, Map<String, String> p) {
		member.md5 = p.get("password");
		member.nickName = p.get("nickName");
		member.clientIp = p.get("clientIp");
	}

	private static String code(String code) {
		return element("errorCode", code);
	}

	private static String memberElement(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("<member>");
		for (Map.Entry<String, String> field : fields.entrySet())
			sb.append(element(field.getKey(), field.getValue()));
		return sb.append("</member>").toString();
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstChild(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
