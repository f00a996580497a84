// Stand-in for the collection server that ConnectClient reports to, which can't be had here.
// Run it by itself with `java stubs/collection/CollectionServer.java PORT DEVKEY...`, or start it
// in-process on a free port (port 0). It decodes each message as ConnectClient writes it, prints a
// line with the decoded fields, and answers with the 9-byte reply: result 0 for a base message
// whose app id is one of its keys and for an event on a connection whose base it accepted.
package collection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class CollectionServer {
    static final int MAGIC = 77718965;
    static final int VERSION = 2065;
    static final int RESULT_UNKNOWN_KEY = 1;
    static final int RESULT_NO_BASE = 2;
    static final int RESULT_BAD_HEADER = 3;

    private final Set<String> keys;
    private final ServerSocket serverSocket;
    private final AtomicInteger connections = new AtomicInteger();
    /** Every line printed, in order, for tests to read. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    public CollectionServer(int port, String... keys) throws IOException {
        this.keys = new HashSet<String>(Arrays.asList(keys));
        serverSocket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CollectionServer server = new CollectionServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("collection server listening on port " + server.getPort());
        server.start();
        // Its threads are daemons, so the main thread keeps it running until it is killed.
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        Thread handler = new Thread(new Runnable() {
                            public void run() {
                                serve(socket, connections.incrementAndGet());
                            }
                        });
                        handler.setDaemon(true);
                        handler.start();
                    }
                } catch (IOException e) {
                    // The server socket was closed.
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    private void serve(Socket socket, int clientId) {
        boolean accepted = false;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Buffered, so that each reply leaves in one write.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int magic;
                try {
                    magic = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                // Past a wrong magic the length can't be trusted, so nothing more is read.
                byte[] rest = new byte[magic == MAGIC ? in.readInt() : 0];
                in.readFully(rest);
                ByteArrayInputStream body = new ByteArrayInputStream(rest);
                int version = readShortLittleEndian(body);
                int type = body.read();
                int result;
                if (magic != MAGIC || version != VERSION || (type != 0 && type != 1)) {
                    result = RESULT_BAD_HEADER;
                    print("bad client=" + clientId + " magic=" + magic + " version=" + version
                            + " type=" + type + " result=" + result);
                } else if (type == 0) {
                    String appId = readString(body);
                    String line = "base client=" + clientId + " appId=" + appId
                            + " account=" + readString(body) + " uuid=" + readString(body)
                            + " country=" + readString(body) + " os=" + readString(body)
                            + " model=" + readString(body) + " sdk=" + readIntLittleEndian(body);
                    byte[] ip = new byte[readIntLittleEndian(body)];
                    body.read(ip, 0, ip.length);
                    accepted = keys.contains(appId);
                    result = accepted ? 0 : RESULT_UNKNOWN_KEY;
                    print(line + " ip=" + new String(ip, StandardCharsets.UTF_8)
                            + " maker=" + readString(body) + " size=" + readLongLittleEndian(body)
                            + " result=" + result);
                } else {
                    result = accepted ? 0 : RESULT_NO_BASE;
                    print("event client=" + clientId + " account=" + readString(body)
                            + " key=" + readString(body) + " value=" + readLongLittleEndian(body)
                            + " occurCount=" + readIntLittleEndian(body) + " result=" + result);
                }
                out.writeInt(5);
                out.writeByte(result);
                writeShortLittleEndian(out, clientId);
                writeShortLittleEndian(out, result);
                out.flush();
                if (magic != MAGIC) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            print("error client=" + clientId + " " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
            print("close client=" + clientId);
        }
    }

    private static String readString(ByteArrayInputStream in) {
        byte[] bytes = new byte[in.read()];
        in.read(bytes, 0, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readShortLittleEndian(ByteArrayInputStream in) {
        return in.read() | (in.read() << 8);
    }

    private static int readIntLittleEndian(ByteArrayInputStream in) {
        return readShortLittleEndian(in) | (readShortLittleEndian(in) << 16);
    }

    private static long readLongLittleEndian(ByteArrayInputStream in) {
        return (readIntLittleEndian(in) & 0xffffffffL) | ((long) readIntLittleEndian(in) << 32);
    }

    private static void writeShortLittleEndian(DataOutputStream out, int value) throws IOException {
        out.writeByte(value);
        out.writeByte(value >> 8);
    }
}
