package com.evronor.httphelper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.longtailvideo.jwplayer.PlayerTestBase.waitFor;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;
    private volatile CyclicBarrier together = new CyclicBarrier(1);

    /** /echo answers "METHOD content-type query" and the request body once `together` has all its parties; /empty answers 204 with no body. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/empty")) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write((exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestURI().getQuery() + "\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0; )
                answer.write(b);
            try {
                together.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static List<NameValuePair> fields() {
        return Arrays.<NameValuePair>asList(new BasicNameValuePair("title", "Notes"), new BasicNameValuePair("by", "Ann B"));
    }

    @Test
    public void syncCallsReturnTheBodyAnErrorCodeOrNothing() {
        assertEquals("GET null a=1\n", HttpHelper.httpGetSync(base + "/echo?a=1", true));
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 null\ntitle=Notes&by=Ann+B\n",
                HttpHelper.httpPostSync(base + "/echo", fields(), false));
        assertEquals("errorcode : 204", HttpHelper.httpGetSync(base + "/empty", false));
        assertEquals("errorcode : 204", HttpHelper.httpPostSync(base + "/empty", fields(), true));
        assertEquals("", HttpHelper.httpGetSync(base + "/a b", true));
        assertEquals("", HttpHelper.httpPostSync(base + "/a b", fields(), false));
    }

    @Test
    public void httpGetAsyncReportsAllBodiesInOrderOnce() throws Exception {
        int count = 6;
        together = new CyclicBarrier(count);
        ArrayList<String> urls = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            urls.add(base + "/echo?n=" + i);
            expected.add("GET null n=" + i + "\n");
        }
        final List<List<String>> reports = new CopyOnWriteArrayList<>();
        HttpHelper.httpGetAsync(urls, false, raws -> reports.add(new ArrayList<>(raws)));
        waitFor(() -> !reports.isEmpty());
        Thread.sleep(50);
        assertEquals(Arrays.asList(expected), reports);
    }

    @Test
    public void requestsDeliverOnTheLooperOfTheThreadThatBuiltTheHelper() throws Exception {
        HandlerThread thread = new HandlerThread("builder");
        thread.start();
        final HttpHelper[] helper = new HttpHelper[1];
        new Handler(thread.getLooper()).post(() -> helper[0] = new HttpHelper());
        waitFor(() -> helper[0] != null);
        final List<Object> got = new CopyOnWriteArrayList<>();
        helper[0].RequestGet(base + "/echo?a=1", raw -> got.addAll(Arrays.asList(Looper.myLooper(), raw)));
        waitFor(() -> got.size() == 2);
        helper[0].Request(base + "/echo", fields(), raw -> got.addAll(Arrays.asList(Looper.myLooper(), raw)));
        waitFor(() -> got.size() == 4);
        assertEquals(Arrays.asList(thread.getLooper(), "GET null a=1\n", thread.getLooper(),
                "POST application/x-www-form-urlencoded; charset=UTF-8 null\ntitle=Notes&by=Ann+B\n"), got);
        // Requests answered at the same moment: each callback gets its own reply.
        together = new CyclicBarrier(40);
        final List<String> wrong = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 40; i++) {
            final String mine = "GET null n=" + i + "\n";
            helper[0].RequestGet(base + "/echo?n=" + i, raw -> wrong.add(raw.equals(mine) ? "" : raw));
        }
        waitFor(() -> wrong.size() == 40);
        assertEquals(Collections.nCopies(40, ""), wrong);
        thread.quit();
    }

    @Test
    public void fileUploadPostsTheFilesAndFieldsAsMultipart() throws Exception {
        File a = File.createTempFile("aaa", ".txt"), b = File.createTempFile("bbb", ".txt");
        Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        String[] files = {a.getPath(), b.getPath()};
        String sent = new HttpHelper().RequestFileUpload(base + "/upload", fields(), files, null, true);
        assertTrue(sent, sent.startsWith("POST multipart/form-data; boundary="));
        for (String part : new String[]{"name=\"uploadfile1\"; filename=\"" + a.getName() + "\"", "alpha",
                "name=\"uploadfile2\"; filename=\"" + b.getName() + "\"", "beta", "name=\"title\"", "Notes", "name=\"by\"", "Ann B"})
            assertTrue(part, sent.contains(part));
        sent = new HttpHelper().RequestFileUpload(base + "/upload", fields(), files, "docs", false);
        assertTrue(sent.contains("name=\"docs\"; filename=\"" + a.getName()) && sent.contains("name=\"docs\"; filename=\"" + b.getName()));
        assertEquals("", new HttpHelper().RequestFileUpload(base + "/upload", fields(), new String[]{a.getPath() + ".gone"}, null, false));
        List<NameValuePair> accented = Arrays.<NameValuePair>asList(new BasicNameValuePair("by", "Zo\u00eb Bront\u00eb"));
        assertTrue(new HttpHelper().RequestFileUpload(base + "/upload", accented, null, null, false).contains("\n\nZo\u00eb Bront\u00eb\n"));
    }
}
