/*
 * Stand-in for the desktop client, for trying the bridge without it. It is not part of the
 * bridge: it connects to 127.0.0.1:10338, prints in hex what arrives, sends each argument as one
 * message, prints the reply, then closes, which ends the bridge.
 *
 * java stubs/ElinkClient.java [hex ...]    e.g. 00 0205 0b deadbeef
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ElinkClient
{
	private static final String SERVER_IP = "127.0.0.1";
	private static final int SERVER_PORT = 10338;

	/**
	 * Prints what arrives within wait_ms, each burst on one line, until 300 ms pass quietly.
	 * Returns false once the bridge has closed the connection.
	 */
	private static boolean receive(Socket s, InputStream is, int wait_ms) throws IOException {
		byte[] data = new byte[1024];
		StringBuilder sb = new StringBuilder();
		boolean open = true;
		s.setSoTimeout(wait_ms);
		try {
			while (true) {
				int read = is.read(data);
				if (read == -1) {
					open = false;
					break;
				}
				for (int i = 0; i < read; i++)
					sb.append(String.format("%02X ", data[i] & 0xff));
				s.setSoTimeout(300);
			}
		}
		catch (SocketTimeoutException e) {
		}
		System.out.println(sb.length() == 0 ? "  (no reply)" : "< " + sb.toString().trim());
		if (!open)
			System.out.println("  bridge closed the connection");
		return open;
	}

	public static void main(String[] args) throws IOException {
		Socket s = new Socket(SERVER_IP, SERVER_PORT);
		InputStream is = s.getInputStream();
		OutputStream os = s.getOutputStream();
		System.out.println("connected to " + SERVER_IP + ":" + SERVER_PORT);
		boolean open = receive(s, is, 3000);

		for (int i = 0; i < args.length && open; i++) {
			String h = args[i].replaceAll("[^0-9a-fA-F]", "");
			byte[] msg = new byte[h.length() / 2];
			for (int j = 0; j < msg.length; j++)
				msg[j] = (byte) Integer.parseInt(h.substring(2 * j, 2 * j + 2), 16);
			System.out.println("> " + args[i]);
			os.write(msg);
			os.flush();
			open = receive(s, is, 3000);
		}
		s.close();
		System.out.println("closed");
	}
}
