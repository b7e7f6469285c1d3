/*
 * Tests JdAsrSupport against a loopback HTTP server that is started before each test and whose
 * address is put in the jd.asr.url system property. For each request, the server records the
 * headers and body in order, then answers with the next queued reply and the current status code.
 * Each test therefore queues one reply per request it expects, then checks both the result and
 * what was sent.
 */
package io.github.ye17186.myhelper.web.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdAsrSupportTest {

    /**
     * Successful reply with two recognised texts, of which only the first is expected back.
     */
    private static final String OK = "{\"status\":0,\"content\":[{\"text\":\"你好世界\"},{\"text\":\"second\"}]}";
    /**
     * Successful reply with empty content, used for the end packet; speech2Text still returns null
     * for it.
     */
    private static final String END = "{\"status\":0,\"content\":[]}";

    /**
     * Replies are consumed first in, first out, one per request; headers and bodies grow in the
     * same order, so index 0 is the first request.
     */
    private final LinkedList<String> replies = new LinkedList<>();
    private final List<Headers> headers = new ArrayList<>();
    private final List<byte[]> bodies = new ArrayList<>();
    /**
     * HTTP status for every response; JUnit makes a fresh instance per test, so each test starts
     * at 200.
     */
    private int code = 200;
    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the OS choose a free port, which is read back to build the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/asr", exchange -> {
            headers.add(exchange.getRequestHeaders());
            bodies.add(exchange.getRequestBody().readAllBytes());
            byte[] out = replies.poll().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.setProperty("jd.asr.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/asr");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void speech2TextPostsAudioWithHeadersAndReturnsFirstText() {
        byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
        replies.add(OK);

        assertEquals("你好世界", JdAsrSupport.speech2Text("req-1", 1, audio));
        assertArrayEquals(audio, bodies.get(0));
        Headers sent = headers.get(0);
        assertEquals("application/octet-stream", sent.getFirst("Content-Type"));
        assertEquals("req-1", sent.getFirst("Request-Id"));
        assertEquals("1", sent.getFirst("Sequence-Id"));
        // Only sample_rate is pinned within the Property JSON; the whole header is shown as the
        // failure message.
        assertTrue(sent.getFirst("Property").contains("\"sample_rate\":8000"), sent.getFirst("Property"));
    }

    @Test
    void speech2TextReturnsNullOnEveryFailure() {
        // Five failures in turn: nonzero status despite text, empty content, missing status, a
        // non-JSON body, and HTTP 500 with an otherwise good body.
        replies.add("{\"status\":3,\"message\":\"bad audio\",\"content\":[{\"text\":\"x\"}]}");
        assertNull(JdAsrSupport.speech2Text("r", 1, new byte[1]));
        replies.add(END);
        assertNull(JdAsrSupport.speech2Text("r", 1, new byte[1]));
        replies.add("{\"content\":[{\"text\":\"x\"}]}");
        assertNull(JdAsrSupport.speech2Text("r", 1, new byte[1]));
        replies.add("not json");
        assertNull(JdAsrSupport.speech2Text("r", 1, new byte[1]));
        code = 500;
        replies.add(OK);
        assertNull(JdAsrSupport.speech2Text("r", 1, new byte[1]));
    }

    @Test
    void mainSendsFileThenEndPacketAndPrintsBoth(@TempDir Path dir) throws IOException {
        Path wav = Files.write(dir.resolve("a.wav"), new byte[] {'R', 'I', 'F', 'F', 9});
        replies.add(OK);
        replies.add(END);
        // Stdout is captured as UTF-8 so the Chinese text survives, and it is restored in finally
        // even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            JdAsrSupport.main(new String[] {wav.toString()});
        } finally {
            System.setOut(stdout);
        }

        // The file's text prints first, then null for the end packet's empty content; carriage
        // returns are dropped so Windows line endings also pass.
        assertEquals("你好世界\nnull\n", printed.toString("UTF-8").replace("\r", ""));
        assertArrayEquals(Files.readAllBytes(wav), bodies.get(0));
        assertEquals("1", headers.get(0).getFirst("Sequence-Id"));
        // The second request is the end packet: an empty body with Sequence-Id -2.
        assertEquals(0, bodies.get(1).length);
        assertEquals("-2", headers.get(1).getFirst("Sequence-Id"));
    }
}
