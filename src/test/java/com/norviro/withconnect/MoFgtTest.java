/*
 * Tests MoFgt's traffic against a CollectionServer run in-process on a free port, with KEY as its
 * only accepted key. Each test points UnityPlayer at a fresh activity and drives MoFgt. It then
 * reads the server's printed lines in order through next, which waits for a line with a given
 * prefix, and field, which takes one value from that line. leaveStopped stops the client after
 * every test and drains up to its close line, so no lines leak into the next test.
 */
package com.norviro.withconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import collection.CollectionServer;

import app.connect.ConnectClient;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoFgtTest {
    private static final String KEY = "test-key";
    private static CollectionServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports; KEY is the only app id
        // this server answers with result 0.
        server = new CollectionServer(0, KEY);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        server.lines.clear();
    }

    @After
    public void leaveStopped() throws Exception {
        // Runs even when a test already stopped; when the client last targeted this server, the
        // loop below discards lines up to a close line, and next fails the test if none comes
        // within 10 seconds.
        MoFgt.StopFgt();
        // Only a connection to the stand-in ends with a close line.
        while (ConnectClient.getInstance().serverPort == server.getPort()
                && !next("").startsWith("close ")) {
        }
    }

    private static void init(String devKey, String uuid) {
        MoFgt.InitFgt(devKey, uuid, false, "127.0.0.1", server.getPort());
    }

    /** The next line the stand-in prints, which must start with prefix. */
    private static String next(String prefix) throws InterruptedException {
        // poll gives null after 10 seconds, which assertNotNull turns into a failure naming the
        // expected prefix.
        String line = server.lines.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived, expected " + prefix, line);
        assertTrue(line, line.startsWith(prefix));
        return line;
    }

    /** Reads one message that the client sent on s and gives its type byte. */
    private static int readType(Socket s) throws IOException {
        s.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        // A message is a magic int, a length int, then that many bytes starting with a two-byte
        // little-endian version, so index 2 is the type: 0 for base info, 1 for an event.
        in.readInt();
        byte[] rest = new byte[in.readInt()];
        in.readFully(rest);
        return rest[2];
    }

    private static String field(String line, String name) {
        // The leading space ties the match to a whole field name; for "base client=3
        // appId=test-key" and name client it gives "3", and a value stops at the first space.
        Matcher m = Pattern.compile(" " + name + "=(\\S*)").matcher(line);
        assertTrue(line, m.find());
        return m.group(1);
    }

    @Test
    public void startSendsBaseInfoWithAccountAndDeviceDetails() throws Exception {
        init(KEY, "uuid-1");
        MoFgt.SetClientAccountId("acc-7");
        MoFgt.StartFgt();

        String base = next("base ");
        assertEquals(KEY, field(base, "appId"));
        assertEquals("acc-7", field(base, "account"));
        assertEquals("uuid-1", field(base, "uuid"));
        assertEquals("US", field(base, "country"));
        assertEquals(Build.VERSION.RELEASE, field(base, "os"));
        assertEquals(Build.MODEL, field(base, "model"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), field(base, "sdk"));
        assertEquals(Build.MANUFACTURER, field(base, "maker"));
        assertEquals("0", field(base, "result"));
    }

    @Test
    public void emptyUuidReusesStoredOneAndModelNamesEmulator() throws Exception {
        // A running service with this process name is what the test expects to make the reported
        // model read Build.MODEL plus _NOX.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.process = "com.vphone.launcher";
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(service));

        init(KEY, "");
        MoFgt.StartFgt();
        String first = next("base ");
        assertEquals(Build.MODEL + "_NOX", field(first, "model"));
        String uuid = field(first, "uuid");
        UUID.fromString(uuid);

        MoFgt.StopFgt();
        next("close ");
        // A second init with an empty uuid must report the same id, so the generated one outlives
        // stop and re-init.
        init(KEY, "");
        MoFgt.StartFgt();
        assertEquals(uuid, field(next("base "), "uuid"));
    }

    @Test
    public void eventsArriveInOrderAndEmptyKeyIsDropped() throws Exception {
        init(KEY, "uuid-2");
        MoFgt.SetClientAccountId("acc-8");
        MoFgt.StartFgt();
        MoFgt.SendEvent("level", 3);
        MoFgt.SendEvent("", 4);
        // 1234567890123 exceeds the int range, so this checks that the value travels as 64 bits.
        MoFgt.SendEvent("gold", 1234567890123L);

        next("base ");
        String level = next("event ");
        assertEquals("acc-8", field(level, "account"));
        assertEquals("level", field(level, "key"));
        assertEquals("3", field(level, "value"));
        assertEquals("0", field(level, "result"));
        // No line comes for the empty key: the event after level is gold.
        String gold = next("event ");
        assertEquals("gold", field(gold, "key"));
        assertEquals("1234567890123", field(gold, "value"));
    }

    @Test
    public void pauseClosesAfterQueuedEventsAndResumeSendsBaseFirst() throws Exception {
        init(KEY, "uuid-3");
        MoFgt.StartFgt();
        MoFgt.SendEvent("a", 1);
        MoFgt.SendEvent("b", 2);
        MoFgt.PauseFgt();
        // The server numbers its connections, so a close carrying the same number shows that both
        // queued events went over this connection before it closed.
        String client = field(next("base "), "client");
        assertEquals("a", field(next("event "), "key"));
        assertEquals("b", field(next("event "), "key"));
        assertEquals(client, field(next("close "), "client"));

        MoFgt.ResumeFgt();
        MoFgt.SendEvent("c", 3);
        String base = next("base ");
        assertEquals("0", field(base, "result"));
        String event = next("event ");
        assertEquals("c", field(event, "key"));
        // The event after resume shares the new base's client number, so resume opens one new
        // connection and sends the base info on it first.
        assertEquals(field(base, "client"), field(event, "client"));
    }

    @Test
    public void sendsThatGetNoReplyAreRetriedThreeTimes() throws Exception {
        ServerSocket closing = new ServerSocket(0);
        closing.setSoTimeout(10000);
        // Closes at the base info: tried four times, each on a new connection, then no more.
        MoFgt.InitFgt(KEY, "uuid-6", false, "127.0.0.1", closing.getLocalPort());
        MoFgt.StartFgt();
        // Each accept is a new connection whose first message is the base info; closing it without
        // a reply counts as a failed send.
        for (int i = 0; i < 4; i++) {
            Socket s = closing.accept();
            assertEquals(0, readType(s));
            s.close();
        }
        // A SocketTimeoutException after 1 second is the expected outcome, showing there is no
        // fifth attempt.
        closing.setSoTimeout(1000);
        try {
            closing.accept();
            fail("a fifth connection");
        } catch (SocketTimeoutException expected) {
        }

        // Answers the base info and closes at the event: the event is sent four times.
        closing.setSoTimeout(10000);
        MoFgt.StartFgt();
        MoFgt.SendEvent("unanswered", 1);
        for (int i = 0; i < 4; i++) {
            Socket s = closing.accept();
            assertEquals(0, readType(s));
            // Nine bytes is the size of the server's reply (a four-byte int, a result byte and two
            // shorts); all zeros gives result 0, so the base counts as accepted and the event is
            // sent next.
            s.getOutputStream().write(new byte[9]);
            assertEquals(1, readType(s));
            s.close();
        }
        closing.close();
    }

    @Test
    public void stopDropsEventsUntilStart() throws Exception {
        init(KEY, "uuid-4");
        MoFgt.StartFgt();
        next("base ");
        MoFgt.StopFgt();
        next("close ");
        // Sent while stopped; the next event line is kept, so this one never reaches the server.
        MoFgt.SendEvent("dropped", 1);

        MoFgt.StartFgt();
        MoFgt.SendEvent("kept", 2);
        next("base ");
        assertEquals("kept", field(next("event "), "key"));
    }

    @Test
    public void refusedOrMissingKeyStopsTheClient() throws Exception {
        init("", "uuid-5");
        MoFgt.StartFgt();
        // With an empty key nothing reaches the server: the first line that comes is the unknown
        // key's base.
        MoFgt.SendEvent("no-key", 1);

        init("unknown-key", "uuid-5");
        MoFgt.StartFgt();
        // 1 is the server's unknown-key result; the client then closes, and the refused event is
        // never printed.
        assertEquals("1", field(next("base "), "result"));
        next("close ");
        MoFgt.SendEvent("refused", 1);

        init(KEY, "uuid-5");
        MoFgt.StartFgt();
        MoFgt.SendEvent("accepted", 1);
        next("base ");
        assertEquals("accepted", field(next("event "), "key"));
    }
}
