package printer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ESC/POS network printer, a device that is not here. It listens on 127.0.0.1
 * port 9100, takes one connection after another and keeps each job: all the bytes that one
 * connection sent until it was closed. It prints nothing and answers nothing.
 */
public class StandInPrinter implements Closeable {

    public static final int PORT = 9100;

    private final ServerSocket server = new ServerSocket();
    private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    public StandInPrinter() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread acceptThread = new Thread(new Runnable() {
            public void run() {
                receiveJobs();
            }
        }, "stand-in printer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void receiveJobs() {
        while (!server.isClosed()) {
            try (Socket connection = server.accept(); InputStream in = connection.getInputStream()) {
                jobs.add(in.readAllBytes());
            } catch (IOException e) {
                // closed, or the connection broke: that job is lost, as on a real printer
            }
        }
    }

    /** The next finished job's bytes, or null when none has finished within the timeout. */
    public byte[] nextJob(long timeoutMillis) throws InterruptedException {
        return jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
