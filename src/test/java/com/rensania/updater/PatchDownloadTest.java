/*
 * Tests PatchDownload against a loopback HttpServer that serves 300,000 seeded random bytes at
 * /patch and small or oversized answers at /json. The /patch handler keeps the last Range and
 * If-Range headers in fields so each test can check what the client sent on its resumed request.
 * The tests cover three things: the size and status limits of json(), resuming a cancelled fetch
 * from its .part and .etag files, and deleting a download whose identity does not match.
 */
package com.rensania.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchDownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] body = new byte[300_000];
    private HttpServer server;
    private String base, range, ifRange;

    @Before public void serve() throws IOException {
        new Random(4).nextBytes(body);
        // Port 0 takes a free ephemeral port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/patch", exchange -> {
            range = exchange.getRequestHeaders().getFirst("Range");
            ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            // The server resumes only when If-Range carries the ETag it sends. Stripping
            // non-digits from "bytes=1234-" leaves the offset 1234; in every other case it sends
            // the whole body from 0.
            int from = range != null && "\"v1\"".equals(ifRange) ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            // A resumed answer is 206 with only the remaining length, so a client that appended it
            // to a wrong offset would fail the byte comparison.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body, from, body.length - from); }
        });
        server.createContext("/json", exchange -> {
            // Without a query the answer is 20 zero bytes; with one it is 65537, which json() must
            // refuse.
            int size = exchange.getRequestURI().getQuery() == null ? 20 : 65537;
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, size);
            try (OutputStream output = exchange.getResponseBody()) { output.write(new byte[size]); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() {
        server.stop(0);
    }

    @Test public void jsonTakesOnlyASmallOkAnswer() throws Exception {
        PatchDownload download = new PatchDownload();
        assertEquals(20, download.json(base + "/json", () -> false).length);
        assertThrows(IOException.class, () -> download.json(base + "/json?big", () -> false));
        assertThrows(IOException.class, () -> download.json(base + "/json/missing", () -> false));
    }

    @Test public void cancelledDownloadResumesWithIfRange() throws Exception {
        File dir = folder.getRoot();
        ApkDelta.Identity expected = ApkDeltaTest.identity(body);
        boolean[] cancelled = {false};
        // The progress callback sets the flag on its first report, so the cancel check stops the
        // fetch partway and fetch throws.
        assertThrows(IOException.class, () -> new PatchDownload().fetch(base + "/patch", expected, dir,
                () -> cancelled[0], (done, total) -> cancelled[0] = true));
        File part = new File(dir, expected.sha256 + ".part");
        long held = part.length();
        assertTrue(held > 0 && held < body.length);
        // The partial bytes and the ETag stay on disk under the expected sha256, which is what
        // lets the second fetch resume.
        assertEquals("\"v1\"", Files.readString(new File(dir, expected.sha256 + ".etag").toPath()));

        long[] first = {-1};
        File fetched = new PatchDownload().fetch(base + "/patch", expected, dir, () -> false,
                (done, total) -> { if (first[0] < 0) first[0] = done; assertEquals(body.length, total); });
        assertEquals("bytes=" + held + "-", range);
        assertEquals("\"v1\"", ifRange);
        // The first progress report already counts the held bytes, so done starts above held
        // instead of at zero.
        assertTrue(first[0] > held);
        assertArrayEquals(body, Files.readAllBytes(fetched.toPath()));
    }

    @Test public void aFileThatIsNotTheExpectedOneIsDeleted() throws Exception {
        File dir = folder.getRoot();
        ApkDelta.Identity real = ApkDeltaTest.identity(body);
        // One identity has a digest unlike the body's and the other has the right digest but is
        // one byte short. Both must fail and leave no file behind.
        for (ApkDelta.Identity wrong : new ApkDelta.Identity[]{new ApkDelta.Identity("0".repeat(64), body.length),
                new ApkDelta.Identity(real.sha256, body.length - 1)}) {
            assertThrows(IOException.class, () -> new PatchDownload().fetch(base + "/patch", wrong, dir,
                    () -> false, (done, total) -> {}));
            assertEquals(0, dir.list().length);
        }
    }
}
