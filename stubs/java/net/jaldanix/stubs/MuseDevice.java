// Stands in for the IO device (the "Muse") and for its relay server (MRS): a TCP server speaking the
// UniMSG protocol the way MuseNetworkService1 writes and reads it. It takes the login ("user" and
// the device password, or "hid:hname" and the HermesDDS password through the relay), answers
// <QueryDITI> with its DI/TI values and stamps, applies DO and TO messages to its state, and pushes
// a change of one of its DI or TI (made with setDI / setTI) to the logged-in clients as an alarm.
package net.jaldanix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MuseDevice {
	public static final int PORT = 8021;
	private static final String ALARM = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>Muse</AlarmSource><TagID></TagID><TagName></TagName><Type></Type>"
			+ "<Description>[STD]|T=%s|C=W|A=%d|L=%d|DA=%s</Description><Time>%s</Time><Value></Value></UniMSG>";

	/** The device's own settings: its password, the relay's account for it, its name and COM port state ("OK", "offline", "NG"). */
	public volatile String password = "1234", hid = "", hname = "", hpw = "";
	public volatile String ned = "Muse", comPortStatus = "OK";
	public final String[] diNames, doNames, tiNames, toNames;
	private final int[] di, dO;
	private final String[] ti, to, diStamp, tiStamp;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>(), loggedIn = new CopyOnWriteArrayList<Socket>();
	private ServerSocket server;
	private Thread acceptor;

	public MuseDevice(int nDI, int nDO, int nTI, int nTO) {
		diNames = names("Input ", nDI); doNames = names("Output ", nDO);
		tiNames = names("Text in ", nTI); toNames = names("Text out ", nTO);
		di = new int[nDI]; dO = new int[nDO];
		ti = new String[nTI]; to = new String[nTO];
		diStamp = new String[nDI]; tiStamp = new String[nTI];
		String now = stamp("yyyyMMddHHmmss");
		for (int i = 0; i < nDI; i++) diStamp[i] = now;
		for (int i = 0; i < nTI; i++) { ti[i] = ""; tiStamp[i] = now; }
		for (int i = 0; i < nTO; i++) to[i] = "";
	}

	private static String[] names(String prefix, int n) {
		String[] a = new String[n];
		for (int i = 0; i < n; i++) a[i] = prefix + (i + 1);
		return a;
	}

	private static String stamp(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public synchronized MuseDevice start(int port) throws IOException {
		final ServerSocket s = new ServerSocket(port);
		server = s;
		acceptor = daemon(new Runnable() {
			public void run() {
				while (!s.isClosed()) {
					try {
						final Socket c = s.accept();
						daemon(new Runnable() { public void run() { serve(c); } });
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		});
		return this;
	}

	/** Stops listening; returns once the port is free. */
	public synchronized void stop() {
		try { if (server != null) server.close(); } catch (IOException e) { }
		dropClients();
		try { if (acceptor != null) acceptor.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** Closes every client connection, as a lost network would; the server keeps listening. */
	public void dropClients() {
		for (Socket c : clients) { try { c.close(); } catch (IOException e) { } }
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "MuseDevice");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void serve(Socket c) {
		StringBuilder in = new StringBuilder();
		byte[] buf = new byte[4096];
		clients.add(c);
		try {
			InputStream is = c.getInputStream();
			for (int n; (n = is.read(buf)) != -1;) {
				in.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				for (int end; (end = in.indexOf("</UniMSG>")) >= 0;) {
					String msg = in.substring(0, end + "</UniMSG>".length());
					in.delete(0, msg.length());
					handle(c, msg);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(c);
			loggedIn.remove(c);
			try { c.close(); } catch (IOException e) { }
		}
	}

	private void handle(Socket c, String msg) throws IOException {
		if (msg.contains("<Account>")) {
			String account = value(msg, "Account"), pw = value(msg, "Password");
			boolean direct = account.equals("user") && pw.equals(password);
			boolean relayed = !hid.equals("") && account.equals(hid.toLowerCase() + ":" + hname) && pw.equals(hpw);
			if (!direct && !relayed) {
				send(c, "<UniMSG><Result>NG</Result></UniMSG>");
				return;
			}
			StringBuilder r = new StringBuilder("<UniMSG><Result>OK</Result><NED>" + ned + "</NED><COMPortStatus>" + comPortStatus
					+ "</COMPortStatus><IOList>DI=" + di.length + "|DO=" + dO.length + "|TI=" + ti.length + "|TO=" + to.length + "</IOList>");
			tags(r, "DI", diNames); tags(r, "DO", doNames); tags(r, "TI", tiNames); tags(r, "TO", toNames);
			send(c, r.append("</UniMSG>").toString());
			if (comPortStatus.equalsIgnoreCase("OK")) loggedIn.add(c);
		} else if (!loggedIn.contains(c)) {
			return;
		} else if (msg.contains("<QueryDITI>")) {
			StringBuilder r = new StringBuilder("<UniMSG><QueryDITI></QueryDITI>");
			synchronized (this) {
				for (int i = 0; i < di.length; i++) r.append(tag("DI" + (i + 1), "" + di[i])).append(tag("LastUpdateDI" + (i + 1), diStamp[i]));
				for (int i = 0; i < ti.length; i++) r.append(tag("TI" + (i + 1), ti[i])).append(tag("LastUpdateTI" + (i + 1), tiStamp[i]));
			}
			send(c, r.append("</UniMSG>").toString());
		} else if (msg.contains("<Description>[STD]|")) {
			// [STD]|T=DO|C=W|A=<0-based port>|L=<length>|DA=<value>
			String[] f = value(msg, "Description").split("\\|", 6);
			int a = Integer.parseInt(f[3].substring(2));
			String da = f[5].substring(3);
			synchronized (this) {
				if (f[1].equals("T=DO") && a < dO.length) dO[a] = Integer.parseInt(da);
				else if (f[1].equals("T=TO") && a < to.length) to[a] = da;
			}
		}
	}

	private static void tags(StringBuilder r, String kind, String[] names) {
		for (int i = 0; i < names.length; i++) r.append(tag(kind + (i + 1), names[i]));
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String value(String msg, String name) {
		int i = msg.indexOf("<" + name + ">"), j = msg.indexOf("</" + name + ">");
		return i < 0 || j < i ? "" : msg.substring(i + name.length() + 2, j);
	}

	private static void send(Socket c, String msg) throws IOException {
		OutputStream os = c.getOutputStream();
		synchronized (c) {
			os.write(msg.getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
	}

	/** The device's own control: sets DI i (0-based) and pushes the change to the logged-in clients. */
	public void setDI(int i, int v) {
		synchronized (this) { di[i] = v; diStamp[i] = stamp("yyyyMMddHHmmss"); }
		push("DI", i, "" + v);
	}

	/** The device's own control: sets TI i (0-based) and pushes the change to the logged-in clients. */
	public void setTI(int i, String text) {
		synchronized (this) { ti[i] = text; tiStamp[i] = stamp("yyyyMMddHHmmss"); }
		push("TI", i, text);
	}

	private void push(String kind, int i, String v) {
		String msg = String.format(ALARM, kind, i, v.length(), v, stamp("yyyy-MM-dd HH:mm:ss"));
		for (Socket c : loggedIn) {
			try { send(c, msg); } catch (IOException e) { loggedIn.remove(c); }
		}
	}

	public synchronized int getDO(int i) { return dO[i]; }
	public synchronized String getTO(int i) { return to[i]; }
}
