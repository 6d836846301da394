// Plain device stand-in: a loopback TCP peer that prints received chunks as hex ("<< 57 0d")
// and sends each standard input line read as hex bytes ("02 30 31 0d", spaces optional).
// Start: java -cp target/classes devicestandin.DeviceStandIn PORT
package devicestandin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on 127.0.0.1:PORT, one connection at a time.
 */
public final class DeviceStandIn
{
    private static volatile Socket current;

    public static void main(String[] args) throws IOException
    {
        if (args.length != 1)
        {
            System.err.println("usage: java devicestandin.DeviceStandIn PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Thread input = new Thread(DeviceStandIn::readConsole, "console");
        input.setDaemon(true);
        input.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
        {
            System.out.println("listening on 127.0.0.1:" + port);
            while (true)
            {
                try (Socket s = server.accept())
                {
                    current = s;
                    System.out.println("connected " + s.getRemoteSocketAddress());
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0)
                    {
                        System.out.println("<< " + hex(buf, n));
                    }
                }
                catch (IOException e)
                {
                    System.out.println("connection error: " + e.getMessage());
                }
                current = null;
                System.out.println("disconnected, waiting for the next connection");
            }
        }
    }

    /** Sends each standard input line, read as hex bytes, to the current peer. */
    private static void readConsole()
    {
        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = r.readLine()) != null)
            {
                String digits = line.replaceAll("\\s", "");
                if (digits.isEmpty())
                {
                    continue;
                }
                if (digits.length() % 2 != 0 || !digits.matches("[0-9a-fA-F]*"))
                {
                    System.out.println("not hex bytes: " + line);
                    continue;
                }
                byte[] data = new byte[digits.length() / 2];
                for (int i = 0; i < data.length; i++)
                {
                    data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
                }
                Socket s = current;
                if (s == null)
                {
                    System.out.println("no connection, not sent");
                    continue;
                }
                try
                {
                    OutputStream out = s.getOutputStream();
                    out.write(data);
                    out.flush();
                    System.out.println(">> " + hex(data, data.length));
                }
                catch (IOException e)
                {
                    System.out.println("send error: " + e.getMessage());
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("console error: " + e.getMessage());
        }
    }

    private static String hex(byte[] data, int length)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
