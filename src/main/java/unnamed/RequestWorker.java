/*
 * Runs as a background thread that sends queued request packets to a game server by HTTP POST, one
 * at a time in queue order, and hands each reply to waiting threads. Producers add Packets to the
 * shared queue vector and notify it. The worker takes the first packet and retries until a reply
 * arrives or about 35 seconds pass. It then removes the packet and appends the reply array to the
 * results vector, notifying its waiters. A failed packet still yields a one-element array, and the
 * user is told once the queue has been emptied.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestWorker extends Thread {
	private Games games;
	/**
	 * Shared with producers; waiting and notifying on this vector is how new work is signalled.
	 */
	private Vector queue;

	/**
	 * Receives one PacketInput array per packet, in the order the packets were sent.
	 */
	private Vector results;
	private boolean connectionFailed = false;

	// -------------------------------------------------------- Constructors
	public RequestWorker(Games games, Vector q, Vector r) {
		this.games = games;
		queue = q;
		results = r;
	}

	// //////////////////////////////////////////////////////// Threading

	public final void run() {
		do {
			synchronized (queue) {
				// The loop guards against wakeups that find the queue still empty.
				while (queue.size() == 0) {
					try {
						queue.wait();
					} catch (InterruptedException ex) {
					}
				}
			}

			while (queue.size() > 0) {
				// The packet stays in the queue until its reply is stored, and is only then
				// removed.
				Packet packet = (Packet) queue.firstElement();

				PacketInput[] p = null;
				long fail = System.currentTimeMillis();
				// Retry every 5 seconds, give up after 35 seconds
				while (p == null) {
					if ((p = sendRequest(packet)) == null) {
						// More than 35 seconds since the first try ends the retries; otherwise the
						// worker sleeps 5 seconds and tries again.
						if (fail + 35 * 1000 < System.currentTimeMillis()) {
							p = new PacketInput[1];
							// A synthetic reply with id -1, no data and kind 100 stands for the
							// failed request, so threads waiting on results still get an answer.
							p[0] = PacketInput.create(-1L, new byte[0], (byte) 100);
							connectionFailed = true;
							break;
						}
						try {
							Thread.sleep(5 * 1000);
						} catch (InterruptedException e) {
						}
					}
				}

				queue.removeElement(packet);
				synchronized (results) {
					results.addElement(p);
					results.notifyAll();
				}
			}

			// The failure message is shown once per drained queue, however many packets failed.
			if (connectionFailed) {
				connectionFailed = false;
				games.showStatus("Internet connection failure.");
			}
		} while (true);
	}

	// --------------------------------------------------- Server requests

	private PacketInput[] sendRequest(Packet p) {
		// Uses the packet's own URL when it has one, otherwise the default service endpoint.
		String req = p.url != null ? p.url
				: "http://server.example/MobileService/play.game";

		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		PacketInput[] p2 = null;
		try {
			hc = (HttpConnection) Connector.open(req, Connector.READ_WRITE);

			hc.setRequestMethod(HttpConnection.POST);

			hc.setRequestProperty("Connection", "close");
			hc.setRequestProperty("Content-Type",
					"application/octet-stream");
			dos = hc.openDataOutputStream();

			// Request header: player id, game type, the major version and a constant 1, followed
			// by the packet's own bytes.
			dos.writeUTF(GameUi.getInstance().games.playerId);
			dos.writeByte(games.gameType);
			dos.writeInt(Games.getMajorVersion());
			dos.writeByte(1);
			p.writeTo(dos);
			dos.flush();
			dos.close();
			// Streams are closed and nulled in order so the finally block closes only what is
			// still open.
			dos = null;

			dis = hc.openDataInputStream();
			p2 = readResults(dis);
			dis.close();
			dis = null;
			hc.close();
		} catch (Exception ex) {
			// Any failure yields null, which run treats as a reason to retry.
			p2 = null;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch (Exception ignore) {
			}
			System.gc();
		}
		return p2;
	}

	private static PacketInput[] readResults(DataInputStream dis) throws IOException {
		// Reply layout: a count, then for each entry an id, a kind byte, a length and that many
		// bytes; a negative count or length raises IOException, which makes sendRequest return
		// null.
		int size = dis.readInt();
		if (size < 0) {
			throw new IOException();
		}
		Vector list = new Vector();
		for (int j = 0; j < size; j++) {
			long requestId = dis.readLong();
			byte kind = dis.readByte();
			int dataLen = dis.readInt();
			if (dataLen < 0) {
				throw new IOException();
			}
			byte[] data = readBytes(dis, dataLen);
			list.addElement(PacketInput.create(requestId, data, kind));
		}
		PacketInput[] results = new PacketInput[list.size()];
		list.copyInto(results);
		return results;
	}

	private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
		// read may return fewer bytes than asked, so it loops: 2500 bytes arrive in chunks of at
		// most 1024, and end of stream before len is reached throws EOFException.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 1024));
		byte[] buf = new byte[1024];
		while (len > 0) {
			int n = dis.read(buf, 0, Math.min(len, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			len -= n;
		}
		return out.toByteArray();
	}

}
