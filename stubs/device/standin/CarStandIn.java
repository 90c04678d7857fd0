package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi car and its camera, on 127.0.0.1 (not part of the app). The control TCP
 * port answers each connection with {"version":N}, prints every command (version 1 as text lines,
 * version 2 as byte numbers) and keeps all received bytes. The HTTP port serves
 * GET /?action=snapshot (one JPEG) and GET /?action=stream (MJPEG, about 10 fps) of frames it
 * draws: a counter. stop() closes the servers and every open connection, so a stream drops.
 */
public class CarStandIn {
    private static final String BOUNDARY = "frameboundary";
    private static final int WIDTH = 320, HEIGHT = 240;

    private final int version;
    private final int wantedControlPort, wantedVideoPort;
    private ServerSocket controlServer, videoServer;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean running;
    private int frameCount;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    public CarStandIn(int version) {
        this(version, 0, 0);
    }

    /** Ports 0 are ephemeral. */
    public CarStandIn(int version, int controlPort, int videoPort) {
        this.version = version;
        wantedControlPort = controlPort;
        wantedVideoPort = videoPort;
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        controlServer = new ServerSocket(wantedControlPort, 50, local);
        videoServer = new ServerSocket(wantedVideoPort, 50, local);
        running = true;
        accept(controlServer, true);
        accept(videoServer, false);
        System.out.println("car stand-in: version " + version + ", control port " + controlPort()
                + ", video port " + videoPort());
    }

    public int controlPort() {
        return controlServer.getLocalPort();
    }

    public int videoPort() {
        return videoServer.getLocalPort();
    }

    /** Every byte received on the control port so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void stop() {
        running = false;
        close(controlServer);
        close(videoServer);
        for (Socket s : connections) {
            close(s);
        }
        connections.clear();
    }

    private void accept(final ServerSocket server, final boolean control) {
        daemon(() -> {
            while (running) {
                try {
                    final Socket s = server.accept();
                    if (!running) {
                        close(s);
                        break;
                    }
                    connections.add(s);
                    daemon(() -> {
                        try {
                            if (control) {
                                serveControl(s);
                            } else {
                                serveVideo(s);
                            }
                        } catch (IOException e) {
                            // connection dropped
                        } finally {
                            close(s);
                            connections.remove(s);
                        }
                    });
                } catch (IOException e) {
                    // server closed
                }
            }
        });
    }

    private void serveControl(Socket s) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("{\"version\":" + version + "}").getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = s.getInputStream();
        StringBuilder line = new StringBuilder();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            synchronized (received) {
                received.write(buf, 0, n);
            }
            if (version == 2) {
                // version 2: bytes as unsigned numbers
                StringBuilder bytes = new StringBuilder("control:");
                for (int i = 0; i < n; i++) {
                    bytes.append(' ').append(buf[i] & 0xFF);
                }
                System.out.println(bytes);
                continue;
            }
            // version 1: text lines, blank ones skipped
            for (int i = 0; i < n; i++) {
                char c = (char) (buf[i] & 0xFF);
                if (c == '\r' || c == '\n') {
                    if (line.toString().trim().length() > 0) {
                        System.out.println("control: " + line);
                    }
                    line.setLength(0);
                } else {
                    line.append(c);
                }
            }
        }
    }

    private void serveVideo(Socket s) throws IOException {
        // request line, then headers up to the blank line
        InputStream in = s.getInputStream();
        String request = readLine(in);
        while (readLine(in).length() > 0) {
        }
        System.out.println("video: " + request);
        OutputStream out = s.getOutputStream();
        if (request.contains("action=snapshot")) {
            byte[] jpeg = frame();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: "
                    + jpeg.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
        } else if (request.contains("action=stream")) {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary="
                    + BOUNDARY + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            while (running) {
                byte[] jpeg = frame();
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } else {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
        }
        out.flush();
    }

    // a JPEG with the next counter value drawn on it
    private byte[] frame() throws IOException {
        int count;
        synchronized (this) {
            count = ++frameCount;
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 60, 120));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(String.valueOf(count), 40, 150);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c < 0 && line.length() == 0) {
            throw new IOException("request ended");
        }
        return line.toString();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Args: version (default 1), control port, video port (default 0: ephemeral). */
    public static void main(String[] args) throws Exception {
        int version = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        int controlPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int videoPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        new CarStandIn(version, controlPort, videoPort).start();
        Thread.currentThread().join();
    }
}
