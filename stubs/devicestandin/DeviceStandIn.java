// Plain device stand-in: a loopback TCP peer that prints received chunks as hex ("<< 57 0d")
// and sends each standard input line read as hex bytes ("02 30 31 0d", spaces optional).
// HID mode (--hid) speaks frames instead: kind byte, payload length (2 bytes big-endian), payload.
// It prints received 'O'/'F' reports ("<< O 01 02"), 'S' string descriptor requests ("<< S 2")
// 'V' vendor/product id and 'L' report length requests ("<< V"), answers them from --string,
// --vpid and --lengths (empty = none),
// and sends each input line as an 'I' input report (">> I 01 02").
// Start: java -cp target/classes devicestandin.DeviceStandIn PORT [--hid [--string N=TEXT]... [--vpid TEXT] [--lengths IN,OUT]]
package devicestandin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens on 127.0.0.1:PORT, one connection at a time.
 */
public final class DeviceStandIn
{
    private static final String USAGE =
        "usage: java devicestandin.DeviceStandIn PORT [--hid [--string N=TEXT]... [--vpid TEXT] [--lengths IN,OUT]]";

    private static volatile Socket current;
    private static boolean hid;
    private static final Map<Integer, String> strings = new HashMap<>();
    private static String vpid = "";
    private static String lengths = "";

    public static void main(String[] args) throws IOException
    {
        int port = 0;
        try
        {
            port = Integer.parseInt(args[0]);
            for (int i = 1; i < args.length; i++)
            {
                if (args[i].equals("--hid"))
                {
                    hid = true;
                }
                else if (hid && args[i].equals("--string") && i + 1 < args.length && args[i + 1].contains("="))
                {
                    String[] kv = args[++i].split("=", 2);
                    strings.put(Integer.decode(kv[0]), kv[1]);
                }
                else if (hid && args[i].equals("--vpid") && i + 1 < args.length)
                {
                    vpid = args[++i];
                }
                else if (hid && args[i].equals("--lengths") && i + 1 < args.length)
                {
                    lengths = args[++i];
                }
                else
                {
                    throw new IllegalArgumentException(args[i]);
                }
            }
        }
        catch (RuntimeException e)
        {
            System.err.println(USAGE);
            System.exit(2);
        }
        Thread input = new Thread(DeviceStandIn::readConsole, "console");
        input.setDaemon(true);
        input.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
        {
            System.out.println("listening on 127.0.0.1:" + port + (hid ? " (HID frames)" : ""));
            while (true)
            {
                try (Socket s = server.accept())
                {
                    current = s;
                    System.out.println("connected " + s.getRemoteSocketAddress());
                    if (hid)
                    {
                        readFrames(s);
                    }
                    else
                    {
                        InputStream in = s.getInputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0)
                        {
                            System.out.println("<< " + hex(buf, n));
                        }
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

    /** HID mode: prints each received frame and answers 'S', 'V' and 'L' requests, until end of stream. */
    private static void readFrames(Socket s) throws IOException
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        int kind;
        while ((kind = in.read()) >= 0)
        {
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            if (kind == 'S' && payload.length >= 1)
            {
                int index = payload[0] & 0xff;
                System.out.println("<< S " + index);
                send(s, 'S', strings.getOrDefault(index, "").getBytes(StandardCharsets.UTF_8));
            }
            else if (kind == 'V')
            {
                System.out.println("<< V");
                send(s, 'V', vpid.getBytes(StandardCharsets.UTF_8));
            }
            else if (kind == 'L')
            {
                System.out.println("<< L");
                send(s, 'L', lengths.getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                System.out.println("<< " + (char) kind + (payload.length > 0 ? " " + hex(payload, payload.length) : ""));
            }
        }
    }

    /** Sends each standard input line, read as hex bytes, to the current peer (HID mode: as an 'I' frame). */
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
                    if (hid)
                    {
                        send(s, 'I', data);
                    }
                    else
                    {
                        OutputStream out = s.getOutputStream();
                        out.write(data);
                        out.flush();
                        System.out.println(">> " + hex(data, data.length));
                    }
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

    /** HID mode: sends one frame and prints it (texts of 'S'/'V' as text). */
    private static void send(Socket s, char kind, byte[] payload) throws IOException
    {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) kind;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        OutputStream out = s.getOutputStream();
        synchronized (out)
        {
            out.write(frame);
            out.flush();
        }
        String shown = kind == 'I' ? hex(payload, payload.length) : new String(payload, StandardCharsets.UTF_8);
        System.out.println(">> " + kind + (shown.isEmpty() ? "" : " " + shown));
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
