package com.belsavia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.belsavia.models.BelsaviaUserManager;
import com.belsavia.tracking.LocationUploader;
import com.belsavia.views.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the school's server for each test on api_url's port: each path answers the JSON that the
 * test gave it (the last one again once the others are used), a path with none answers 404, and
 * every form that the app posts is kept by path. Also resets the app's static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Application app;
    private HttpServer server;
    private final Map<String, List<String>> answers = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("loginPerfs", Context.MODE_PRIVATE).edit().clear().commit();
        new BelsaviaUserManager(app);
        LocationUploader.loc = null;
        LocationUploader.my_queue = null;
        LocationUploader.journey_id = -1;

        URI api = new URI(app.getString(R.string.api_url));
        server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(form(exchange.getRequestBody()));
            List<String> queue = answers.get(path);
            boolean none = queue == null || queue.isEmpty();
            byte[] body = none ? new byte[0]
                    : (queue.size() > 1 ? queue.remove(0) : queue.get(0)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(none ? 404 : 200, none ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected void answer(String path, String... json) {
        List<String> queue = new CopyOnWriteArrayList<>();
        for (String one : json) queue.add(one);
        answers.put(path, queue);
    }

    protected List<Map<String, String>> sent(String path) {
        return received.getOrDefault(path, new ArrayList<>());
    }

    /** Stores a driver through the app's own sign-in. */
    protected void signIn() throws Exception {
        new BelsaviaUserManager(app).loginUser(new JSONObject("{\"status\":1,\"ID\":7,\"first_name\":\"Maria\",\"email\":\"maria@school.test\"}"));
    }

    /** Puts the phone in the state of a running journey 55: LocationUploader listed as running, its queue made. */
    protected void tracking() {
        new BelsaviaUserManager(app).startTracking(55);
        LocationUploader.my_queue = new LinkedList<>();
        LocationUploader.journey_id = 55;
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LocationUploader.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** Waits for the AsyncTasks started so far to finish their background work, then runs what they post. */
    protected static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the service's own thread works. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Map<String, String> form(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }
}
