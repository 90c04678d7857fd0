/*
 * Tests MjpegInputStream, PaintVideo's video loop and MakeVideo's AVI writer against a CarStandIn
 * video port or loopback sockets the test feeds by hand. The fields copy Global's server address,
 * video port and configuration when the test object is built, and restore() puts them back after
 * each test, since startVideo overwrites all three. Error codes the loop reports from its own
 * thread gather in a CopyOnWriteArrayList, and tests wait on it through Waits so main-looper work
 * such as toasts runs meanwhile. checkAvi parses the written file byte by byte to prove its
 * header, chunks and index agree.
 */
package com.lansarix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.example.human.makevideo.MakeVideo;
import com.lansarix.config.ConfigInfo;
import com.lansarix.config.Global;
import com.lansarix.config.MjpegInputStream;
import com.lansarix.ui.PaintVideo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.CarStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final CarStandIn car = new CarStandIn(1);
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final String ip = Global.SERVER_IP;
    private final int port = Global.VIDEO_PORT;
    private final ConfigInfo config = Global.configInfo;

    @After
    public void restore() {
        car.stop();
        Global.SERVER_IP = ip;
        Global.VIDEO_PORT = port;
        Global.configInfo = config;
    }

    /**
     * An ended stream must throw SocketException within 100 reads; if frames keep coming fail
     * runs, and any other exception also fails the test.
     */
    private static void assertThrowsSocketException(MjpegInputStream in) throws Exception {
        try {
            for (int i = 0; i < 100; i++) {
                in.readMjpegFrame();
            }
            fail("no SocketException");
        } catch (SocketException expected) {
        }
    }

    @Test
    public void streamFramesAreWholeJpegsUntilTheCarDrops() throws Exception {
        car.start();
        MjpegInputStream in = MjpegInputStream.read("http://127.0.0.1:" + car.videoPort() + "/?action=stream");
        for (int i = 0; i < 3; i++) {
            byte[] f = in.readMjpegFrame();
            // Each frame starts with FF D8, ends with FF D9 and decodes to a 320-pixel-wide image.
            assertEquals("ffd8ffd9", String.format("%02x%02x%02x%02x", f[0], f[1], f[f.length - 2], f[f.length - 1]));
            assertEquals(320, ImageIO.read(new ByteArrayInputStream(f)).getWidth());
        }
        car.stop();
        assertThrowsSocketException(in);
        // Binding a port and closing it leaves a port nothing listens on, so read() returns null.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertNull(MjpegInputStream.read("http://127.0.0.1:" + closed.getLocalPort() + "/?action=stream"));
    }

    @Test
    public void partsAreCutByContentLengthElseAtEoi() throws Exception {
        // inner holds FF D9 at index 3, before its real end, so only a cut by its 8-byte length
        // returns it whole; a marker scan would stop after 5 bytes.
        byte[] inner = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9, 2, (byte) 0xFF, (byte) 0xD9};
        byte[] plain = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 3, (byte) 0xFF, (byte) 0xD9};
        String head = "--b\r\nContent-Type: image/jpeg\r\n";
        ByteBuffer s = ByteBuffer.allocate(300);
        // The upper-case header name checks that Content-Length is matched regardless of case.
        s.put((head + "CONTENT-LENGTH: 8\r\n\r\n").getBytes(ISO_8859_1)).put(inner);
        // This part has no length, so it ends at the first FF D9: plain's 6 bytes.
        s.put(("\r\n" + head + "\r\n").getBytes(ISO_8859_1)).put(plain);
        s.put(("\r\n" + head + "Content-Length: 8\r\n\r\n").getBytes(ISO_8859_1)).put(plain);
        // Only the filled part of the buffer, up to position, forms the stream.
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(s.array(), 0, s.position()));
        assertArrayEquals(inner, in.readMjpegFrame());
        assertArrayEquals(plain, in.readMjpegFrame());
        assertThrowsSocketException(in); // the last part ends short of its length
        assertThrowsSocketException(new MjpegInputStream(
                new ByteArrayInputStream((head + "\r\n").getBytes(ISO_8859_1)))); // ends before SOI
    }

    private PaintVideo startVideo(int port) {
        Global.SERVER_IP = "127.0.0.1";
        Global.VIDEO_PORT = port;
        // A fresh ConfigInfo with its video folder under the temporary root keeps recordings apart
        // from the shared config.
        Global.configInfo = new ConfigInfo();
        Global.configInfo.setVideoPath(tmp.getRoot().getPath() + "/rec/");
        PaintVideo video = new PaintVideo(Robolectric.setupActivity(Activity.class), null);
        video.setErrorCallBack(errors::add);
        video.startThread();
        return video;
    }

    /** Checks the one .avi in the video folder and returns its frame count. */
    private int checkAvi() throws Exception {
        File[] files = new File(tmp.getRoot(), "rec").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".avi"));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Checks the RIFF size, which counts all bytes after the first 8, and the fourccs at the
        // fixed offsets 8, 112, 188 and 220.
        assertEquals("RIFF" + (b.limit() - 8) + "AVI MJPGMJPGmovi", fourcc(b, 0) + b.getInt(4)
                + fourcc(b, 8) + fourcc(b, 112) + fourcc(b, 188) + fourcc(b, 220));
        int total = b.getInt(48); // avih total frames
        assertEquals("320x240", b.getInt(64) + "x" + b.getInt(68));
        assertEquals(total, b.getInt(140)); // strh length
        int idx = 224;
        for (int i = 0; i < total; i++) {
            assertEquals("00dc", fourcc(b, idx));
            // Each chunk is an 8-byte header plus its data, unpadded: a 1000-byte frame at 224
            // puts the next chunk at 1232.
            idx += 8 + b.getInt(idx + 4);
        }
        // The LIST size counts from the 'movi' fourcc at 220 to the end of the last chunk.
        assertEquals(idx - 220, b.getInt(216)); // movi LIST size
        assertEquals("idx1", fourcc(b, idx));
        assertEquals(16 * total, b.getInt(idx + 4));
        // idx1 holds 16 bytes per frame and ends the file.
        assertEquals(b.limit(), idx + 8 + 16 * total);
        // Walks index entries and chunks side by side; each entry gives its chunk's offset from
        // 'movi' and its data size.
        for (int e = idx + 8, chunk = 224; chunk < idx; e += 16, chunk += 8 + b.getInt(chunk + 4)) {
            assertEquals("00dc", fourcc(b, e));
            assertEquals(chunk - 220, b.getInt(e + 8)); // from the 'movi' fourcc: 4 for the first
            assertEquals(b.getInt(chunk + 4), b.getInt(e + 12));
        }
        return total;
    }

    private static String fourcc(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, ISO_8859_1);
    }

    @Test
    public void recordingWritesAnAviWhoseIndexMatchesItsChunks() throws Exception {
        car.start();
        PaintVideo video = startVideo(car.videoPort());
        video.startMakeVideo();
        Waits.pause(1500);
        video.stopMakeVideo();
        Waits.pause(100);
        String toast = ShadowToast.getTextOfLatestToast();
        // Taken before the video path changes, so it names the folder the first file went to.
        String where = Global.configInfo.getVideoPath() + new File(tmp.getRoot(), "rec").list()[0];
        // tmp.newFile creates a regular file, so no folder can be made under it; the second
        // recording fails with a toast and rec keeps one file.
        Global.configInfo.setVideoPath(tmp.newFile().getPath() + "/"); // a file, no folder
        video.startMakeVideo();
        Waits.pause(300);
        video.stopMakeVideo();
        Waits.pause(100);
        assertEquals("Saving the video failed", ShadowToast.getTextOfLatestToast());
        // stopThread ends the loop: a drop afterwards reports nothing
        video.stopThread();
        Waits.pause(500);
        car.stop();
        Waits.pause(500);
        // Nothing is reported because the car drops only after stopThread.
        assertEquals(0, errors.size());
        assertTrue(checkAvi() >= 5);
        // the tip names the file where it went
        assertTrue(toast, toast.endsWith(where));
    }

    @Test
    public void framesStillQueuedAtFinishAreWritten() throws Exception {
        car.start();
        MjpegInputStream in = MjpegInputStream.read("http://127.0.0.1:" + car.videoPort() + "/?action=stream");
        byte[][] frames = {in.readMjpegFrame(), in.readMjpegFrame(), in.readMjpegFrame()};
        new File(tmp.getRoot(), "rec").mkdirs();
        MakeVideo video = new MakeVideo(tmp.getRoot() + "/rec/", "q.avi", 15);
        video.startMakeVideo();
        for (int i = 0; i < 30; i++) {
            video.addImageArrays(frames[i % 3]);
        }
        // finish returns 0 and the file holds all 30 frames added before it.
        assertEquals(0, video.finish());
        assertEquals(30, checkAvi());
    }

    @Test
    public void aDroppedStreamReportsCode1OnceAndFinishesTheRecording() throws Exception {
        car.start();
        startVideo(car.videoPort()).startMakeVideo();
        Waits.pause(1000);
        car.stop();
        Waits.waitFor("error code 1", () -> errors.size() > 0);
        Waits.pause(300);
        // The drop is reported once with code 1, still once 300 milliseconds later, and the frames
        // so far form a valid AVI.
        assertEquals(List.of(1), errors);
        assertTrue(checkAvi() >= 3);
    }

    /**
     * A multipart reply head with boundary b, ending with the first boundary line, so the loop
     * next reads a part's headers.
     */
    private static final byte[] HEAD = ("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;"
            + "boundary=b\r\n\r\n--b\r\n").getBytes(ISO_8859_1);

    @Test
    public void aStalledOrUnopenedStreamReportsCode1() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            startVideo(server.getLocalPort());
            try (Socket s = server.accept()) {
                s.getOutputStream().write(HEAD);
                // the car goes silent with the link open: the read timeout must count as a drop
                Waits.waitFor("error code 1", () -> errors.size() > 0);
                assertEquals(List.of(1), errors);
            } // closing it ends the loop in any case
            server.close();
            // The port was released when server closed, so this connection is refused.
            startVideo(server.getLocalPort()); // nothing listens: the stream can't be opened
            Waits.waitFor("error code 1 again", () -> errors.size() > 1);
            assertEquals(List.of(1, 1), errors);
        }
    }

    @Test
    public void aStoppedLoopClosesItsStream() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PaintVideo video = startVideo(server.getLocalPort());
            try (Socket s = server.accept()) {
                byte[] part = "\r\n\r\n\u00ff\u00d8\u00ff\u00d9\r\n--b\r\n".getBytes(ISO_8859_1);
                s.getOutputStream().write(HEAD);
                s.getOutputStream().write(part);
                video.stopThread();
                s.getOutputStream().write(part); // the loop passes once more, then ends
                // If the loop never closes its socket, the read times out and the test fails
                // rather than hanging.
                s.setSoTimeout(5000);
                // The loop's request bytes come first; -1 means it closed the connection.
                while (s.getInputStream().read() != -1) {
                    // the request, then the end of the link
                }
            }
        }
    }
}
