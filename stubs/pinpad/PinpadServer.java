package pinpad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a pinpad (a device): a small TCP server on this machine that PinpadUtils talks to.
 * A message is "key = value" lines up to the "999-999" line. The pinpad acknowledges each message
 * with its 000-000 and 001-000 fields and "009-000 = 0"; a message other than the ATV handshake
 * is a transaction, whose result ("009-000 = 0", "030-000 = TRANSACAO APROVADA" and the 003-000
 * amount) follows the acknowledgement as a second reply.
 * Started by the start's "@pinpad port" or with: java -cp target/classes pinpad.PinpadServer port
 */
public class PinpadServer implements Runnable {
    private final ServerSocket server;

    public PinpadServer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public static PinpadServer start(int port) throws IOException {
        PinpadServer pinpad = new PinpadServer(port);
        Thread thread = new Thread(pinpad, "pinpad");
        thread.setDaemon(true);
        thread.start();
        return pinpad;
    }

    public static void main(String[] args) throws IOException {
        new PinpadServer(Integer.parseInt(args[0])).run();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                serve(new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1")),
                        new PrintWriter(client.getOutputStream(), true));
            } catch (IOException e) {
                // the client went away, or the pinpad was closed
            }
        }
    }

    private void serve(BufferedReader in, PrintWriter out) throws IOException {
        Map<String, String> message = new LinkedHashMap<>();
        String line;
        while ((line = in.readLine()) != null) {
            String[] field = line.split("=", 2);
            if (field.length == 2) {
                message.put(field[0].trim(), field[1].trim());
            }
            if (!line.startsWith("999-999")) {
                continue;
            }
            String command = message.getOrDefault("000-000", "");
            out.print("000-000 = " + command + "\r\n001-000 = " + message.getOrDefault("001-000", "") + "\r\n009-000 = 0\r\n999-999 = 0\r\n");
            if (!command.equals("ATV")) {
                out.print("000-000 = " + command + "\r\n001-000 = " + message.getOrDefault("001-000", "")
                        + "\r\n003-000 = " + message.getOrDefault("003-000", "") + "\r\n009-000 = 0\r\n030-000 = TRANSACAO APROVADA\r\n999-999 = 0\r\n");
            }
            out.flush();
            message.clear();
        }
    }
}
