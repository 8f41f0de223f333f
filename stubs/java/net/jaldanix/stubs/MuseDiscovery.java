// Stands in for the IO device's discovery responder: the device answers the settings screens'
// "JALDANIX_UDP|DISCOVERY" broadcast on UDP 8010 with a '|'-separated reply carrying its IP
// (field 2), TCP port (field 4) and name (field 9); fields nobody reads are left empty.
package net.jaldanix.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class MuseDiscovery {
	public static final int PORT = 8010;
	private static DatagramSocket socket;
	private static Thread thread;

	/** Answers discovery requests on UDP 8010 as the device called name, reachable on TCP port. */
	public static synchronized void start(final String name, final int port) throws IOException, InterruptedException {
		stop();
		final DatagramSocket s = new DatagramSocket(PORT);
		socket = s;
		Thread t = thread = new Thread("MuseDiscovery") {
			public void run() {
				byte[] buf = new byte[2048];
				while (!s.isClosed()) {
					try {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						s.receive(in);
						String req = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
						if (!req.equals("JALDANIX_UDP|DISCOVERY")) continue;
						String reply = "JALDANIX_UDP|DISCOVERY|" + ownAddressFor(in) + "||" + port + "|||||" + name;
						byte[] out = reply.getBytes(StandardCharsets.UTF_8);
						s.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
					} catch (IOException e) {
						// closed by stop(), or one bad round: keep answering while open
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** The address of this machine that the asker reaches it on (the route back to the asker). */
	private static String ownAddressFor(DatagramPacket in) throws IOException {
		try (DatagramSocket probe = new DatagramSocket()) {
			probe.connect(in.getSocketAddress());
			return probe.getLocalAddress().getHostAddress();
		}
	}

	/** Closes the socket; the port is free once the answering thread has left its receive. */
	public static synchronized void stop() throws InterruptedException {
		if (socket != null) socket.close();
		if (thread != null) thread.join();
		socket = null;
		thread = null;
	}
}
