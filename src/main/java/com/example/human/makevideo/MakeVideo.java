/*
 * Records a stream of frames as an AVI-style file: a native routine writes the header, and the
 * frame data and index are appended from Java. Callers queue frame bytes with addImageArrays, and
 * a single worker thread started by startMakeVideo drains the queue. Each frame goes out as a
 * "00dc" chunk, and its offset and size are kept in two parallel lists. finish stops the worker,
 * waits for it, writes the idx1 index from those lists, closes the stream and has native code
 * patch the length fields from the running totals.
 */
package com.example.human.makevideo;

import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MakeVideo {
    private FileOutputStream out;
    /**
     * Parallel lists where entry i holds frame i's offset and byte size; writeIndex reads them
     * back in frame order.
     */
    private ArrayList<Integer> dwOffsets;
    private ArrayList<Integer> dwSizes;
    /**
     * Running frame count and sum of frame payload bytes, excluding chunk headers; finish passes
     * both to the native writeLength.
     */
    private int totalFrame = 0;
    private int totalSize = 0;
    private int frameRate = 15;
    private Queue<byte[]> queue = null;
    private volatile boolean runFlag = false;
    private String path;
    private String fullName;
    private String fileName;
    /**
     * A Thread can be started only once, so one MakeVideo records one file.
     */
    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            writeAVIHeader();
            // after finish the frames still queued are written before the thread ends
            while (runFlag || !queue.isEmpty()) {
                // When the queue is empty this check fails and the loop spins without sleeping
                // until a frame arrives or recording stops.
                if (queue!= null && queue.size() != 0 && queue.peek() != null) {
                    long startTime = System.currentTimeMillis();
                    writeFrame(queue.poll());
                    Log.d(MakeVideo.class.getSimpleName(), "" + (System.currentTimeMillis() - startTime));
                }
            }
        }
    });

    static {
        // The native writeAVIHeader and writeLength methods need this library loaded before any
        // instance is used.
        System.loadLibrary("makevideo-lib");
    }

    public MakeVideo(String path, String fileName, int fps) {
        this.path = path;
        this.fileName = fileName;
        fullName = path + fileName;
        frameRate = fps;
        init();
    }

    public void init() {
        queue = new ConcurrentLinkedQueue<>();
        dwOffsets = new ArrayList<>();
        dwSizes = new ArrayList<>();
        try {
            // Opened in append mode, so frames follow whatever the native header wrote to the same
            // file. If opening fails, out stays null and finish returns -1.
            out = new FileOutputStream(fullName , true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addImageArrays(byte[] arrays) {
        queue.offer(arrays);

    }

    public void startMakeVideo() {
        runFlag = true;
        thread.start();
    }

    public void writeAVIHeader() {
        writeAVIHeader(fullName, frameRate);
    }

    public int writeLength() {
        return writeLength(fullName, totalFrame, totalSize);
    }

    /**
     * Little-endian order, as the index and chunk sizes need: 0x10 becomes {0x10, 0, 0, 0}.
     */
    public byte[] intToByteArrays(int i) {
        return new byte[]{
                (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)
        };
    }

    /**
     * Synchronized with writeIndex, so the index cannot be written while a frame and its list
     * entries are half recorded.
     */
    public synchronized void writeFrame(byte[] bytes) {
        try {
            out.write(new byte[]{'0', '0', 'd', 'c'});

            int size = bytes.length;
            totalSize += size;
            // Each offset is the previous offset plus its size plus the 8-byte tag and length
            // header. With frames of 100 and 50 bytes, the offsets are 4 and 4 + 100 + 8 = 112.
            if (totalFrame == 0) {
                dwOffsets.add(4);
            } else {
                dwOffsets.add(dwOffsets.get(totalFrame - 1) + dwSizes.get(totalFrame - 1) + 8);
            }
            dwSizes.add(size);
            byte[] sizeArrays = intToByteArrays(size);
            totalFrame++;
            out.write(sizeArrays);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeIndex() {
        byte[] idx = new byte[4];
        idx[0] = 0x30;
        idx[1] = 0x30;
        idx[2] = 0x64;
        idx[3] = 0x63;
        try {
            out.write(new byte[]{'i', 'd', 'x', '1'});

            // The chunk length is 16 bytes per entry, so 3 frames give 48.
            out.write(intToByteArrays(totalFrame * 16));
            if (totalFrame > 0) {
                out.write(idx);
                // Only the first entry carries flag 0x10; the loop below writes flag 0 for every
                // later frame.
                out.write(intToByteArrays(0x10));
                out.write(intToByteArrays(dwOffsets.get(0)));
                out.write(intToByteArrays(dwSizes.get(0)));
            }

            for (int i = 1; i < totalFrame; i++) {
                out.write(idx);
                out.write(intToByteArrays(0));
                out.write(intToByteArrays(dwOffsets.get(i)));
                out.write(intToByteArrays(dwSizes.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 once the file is complete, -1 when it could not be written.
     */
    public int finish() {
        try {
            // Clearing the flag lets the worker drain the queue and exit, and join waits for that.
            // This keeps the index from being written while frames are still going out.
            runFlag = false;
            thread.interrupt();
            thread.join();
            writeIndex();
            // writeIndex has already closed the stream; the native call works on the file by name.
            return out == null ? -1 : writeLength();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private native String writeAVIHeader(String fullName, int fps);

    private native int writeLength(String fileName, int total, int size);
}
