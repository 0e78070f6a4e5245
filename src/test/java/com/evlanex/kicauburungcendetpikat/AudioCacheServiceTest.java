/*
 * The service is driven through start intents and direct calls. Each helper service it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) is taken from the shadow application's
 * started-service queue and built with a parcelled copy of its intent. A local HttpServer on a
 * free loopback port serves fixed audio, an HTML page, a 404 and a stalled stream. Results are
 * checked through statuses, files on disk and the broadcasts a receiver registered in setUp
 * collects. Waits poll: the main looper is idled and a condition rechecked until it holds or about
 * ten seconds pass.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Parcel;

import com.evlanex.kicauburungcendetpikat.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through its intents and bound calls; the services it starts are run
 * as the system would run them, against an HTTP server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, extra and broadcast name here is built as PREFIX plus a component-specific
     * part, so the strings must match the service's own naming exactly.
     */
    private static final String PREFIX = "com.evlanex.kicauburungcendetpikat.";
    /**
     * Static, but setUp refills it with the same values each test; a downloaded file is compared
     * to it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * more lets /slow.mp3 send its second 1000-byte part; end lets it close the stream. tearDown
     * releases both.
     */
    private final CountDownLatch more = new CountDownLatch(1);
    private final CountDownLatch end = new CountDownLatch(1);
    /**
     * The receiver appends every matching broadcast in delivery order; last() scans it and
     * switchTo clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Written on the server's executor thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Counts hits on /song.mp3, so a test can show that a file already on disk was not fetched
     * again.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // The cast keeps the low 8 bits of i * 31; since 31 is odd, the values cycle through all
        // 256 bytes every 256 positions.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            songRequests.incrementAndGet();
            reply(exchange, 200, "audio/mpeg", SONG);
        });
        // An HTML content type under an .mp3 name, so a refusal here can only come from the type,
        // not the extension.
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=UTF-8", "<html/>".getBytes()));
        // A 404 with an audio type, so the error here can only come from the status code.
        server.createContext("/gone.mp3", exchange -> reply(exchange, 404, "audio/mpeg", new byte[1]));
        // Sends a part, a second part when the test says so, and the end when the test is over.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked, so the client gets the first part without a
            // total length and has to keep reading.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(SONG, 0, 1000);
                out.flush();
                // A test that never counts down still finishes: tearDown releases the latch, and
                // the wait is capped at 30 seconds.
                more.await(30, TimeUnit.SECONDS);
                out.write(SONG, 1000, 1000);
                out.flush();
                end.await(30, TimeUnit.SECONDS);
                out.close();
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        // A cached pool keeps the stalled slow handler from blocking the other contexts' requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // Set before the service is created, so the shadow reports mounted external storage from
        // the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Intent filters must contain every category an intent carries, so CATEGORY_DEFAULT is
        // added in case the broadcasts carry it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Only created, not started; start() calls onStartCommand itself, so the service's own
        // start intents never go through the shadow queue.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases the slow handler before stop(0), so its thread finishes instead of sleeping out
        // its 30-second waits.
        more.countDown();
        end.countDown();
        server.stop(0);
    }

    /**
     * Fixed-length body followed by close, for every path except /slow.mp3.
     */
    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Every call sets AUTOPLAY true, and a test checks that it reappears on the DOWNLOADED
     * broadcast. The target's onStartCommand is called directly with startId 1.
     */
    private void start(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra." + extra, value);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        target.onStartCommand(intent, 0, 1);
    }

    /**
     * Starts the next service asked for, with its intent parcelled as it is on the way through the
     * system.
     */
    private <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
        // The queue is FIFO and null when empty; asserting the class catches a start of the wrong
        // service or one in the wrong order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // A round trip through a Parcel, so extras that would not survive marshalling fail here as
        // they would on a device.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets Parcelable extras of the app's own classes be unparcelled with the service's class
        // loader.
        delivered.setExtrasClassLoader(serviceClass.getClassLoader());
        // Runs onCreate, then onStartCommand with the delivered intent and startId 1.
        return Robolectric.buildService(serviceClass, delivered).create().startCommand(0, 1);
    }

    /**
     * Up to 1000 rounds of 10 ms sleep, so about ten seconds plus idling. Queued main-looper tasks
     * are run before each check, so results delivered through the main thread are seen.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Host.idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * The last AudioCache broadcast of that action, and with that FILENAME when fileName is given.
     */
    private Intent last(String action, String fileName) {
        // Later matches overwrite found, so the most recent one is returned; null when none match.
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)
                    && (fileName == null || fileName.equals(intent.getStringExtra(PREFIX + "extra.FILENAME"))))
                found = intent;
        return found;
    }

    /**
     * Downloads uri through the service and the FileDownloader it starts; returns the target path.
     */
    private String download(String uri) throws InterruptedException {
        start(service, "DOWNLOAD", "FROM_URI", uri);
        // The status must read QUEUED right after the start command, before any downloader runs.
        assertEquals(Status.QUEUED, service.getStatus(uri));
        String path = runNext(FileDownloader.class).getIntent().getStringExtra(PREFIX + "extra.TO_PATH");
        // Ends on any state other than QUEUED or DOWNLOADING, so tests that expect ERROR can use
        // it too.
        await(() -> service.getStatus(uri) != Status.QUEUED && service.getStatus(uri) != Status.DOWNLOADING);
        return path;
    }

    /**
     * Switches the service to fileName and runs the save (once a file is loaded) and the load.
     */
    private void switchTo(String fileName) throws InterruptedException {
        // A save is expected only if some file was loaded before, so the first switch runs just
        // the loader; this is read before received is cleared.
        boolean loadedBefore = last("LOADED", null) != null;
        received.clear();
        service.switchCacheFile(fileName);
        if (loadedBefore) {
            // runNext asserts the order: the saver must be started before the loader.
            runNext(AudioCacheSaver.class);
            await(() -> last("SAVED", null) != null);
        }
        runNext(AudioCacheLoader.class);
        await(() -> last("LOADED", fileName) != null);
    }

    @Test
    public void downloadFillsTheFileAndEndsDownloaded() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        assertEquals(Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(path.startsWith(service.getCachePath()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        // The DOWNLOADING broadcast carries the same target path the downloader was given.
        assertEquals(path, last("DOWNLOADING", null).getStringExtra(PREFIX + "extra.TO_PATH"));
        Intent downloaded = last("DOWNLOADED", null);
        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        // Exactly three changes in this order, so a repeated or skipped state fails.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Two URIs ending in the same name must not share a file.
        assertNotEquals(service.createFilePath(url("/a/song.mp3")), service.createFilePath(url("/b/song.mp3")));
    }

    @Test
    public void secondRequestForAFileThereAnswersAlreadyInCache() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        start(service, "DOWNLOAD", "FROM_URI", uri);
        Host.idle();

        // No helper service may be started for a file already downloaded.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, last("ALREADY_IN_CACHE", null).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(Status.READY, service.getStatus(uri));

        // A file that is there but no longer marked downloaded is taken as it is, without overwrite.
        service.setDownloaded(uri, false);
        // Same path and DOWNLOADED again, while the request count below stays at 1, so the server
        // was not asked a second time.
        assertEquals(path, download(uri));
        assertEquals(Status.DOWNLOADED, service.getStatus(uri));
        assertEquals(1, songRequests.get());
    }

    @Test
    public void refusedTypeOrHttpErrorEndsInError() throws Exception {
        String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        // Each case pairs a path with text expected in the ERROR broadcast's FILE extra; the path
        // is passed as the message of each assertion to name the failing case.
        for (String[] c : cases) {
            String uri = url(c[0]);
            String path = download(uri);

            assertEquals(c[0], Status.ERROR, service.getStatus(uri));
            assertFalse(c[0], service.isDownloaded(uri));
            // The target file must be gone after an error.
            assertFalse(c[0], new File(path).exists());
            assertTrue(c[0], last("ERROR", null).getStringExtra(PREFIX + "extra.FILE").contains(c[1]));
        }
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        start(service, "DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        String path = downloader.getIntent().getStringExtra(PREFIX + "extra.TO_PATH");
        // Reaches DOWNLOADING once the first 1000 bytes are flowing and the server is stalled on
        // more.
        await(() -> service.getStatus(uri) == Status.DOWNLOADING);

        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        // The CANCEL intent goes to the same running downloader with startId 2, as a second start
        // to a live service would.
        downloader.withIntent(cancel).startCommand(0, 2);
        // Released only after the cancel is delivered, so the stream moves on with the cancel
        // already in place.
        more.countDown();

        await(() -> service.getStatus(uri) == Status.CANCELLED);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        start(service, "DELETE", "FROM_URI", uri);
        // DELETE starts no helper service, so the test only polls for the broadcast.
        await(() -> last("DELETED", null) != null);

        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED", null).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(Status.READY, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));

        // A delete that ends after the service is destroyed still deletes and reports it.
        String again = download(uri);
        received.clear();
        start(service, "DELETE", "FROM_URI", uri);
        // Destroyed right after the start; the receiver is registered on the application, so it
        // still gets the DELETED broadcast.
        controller.destroy();
        await(() -> last("DELETED", null) != null);
        assertFalse(new File(again).exists());
    }

    @Test
    public void saveThenLoadGivesTheSameMapBack() throws Exception {
        String uri = url("/song.mp3");
        service.setFilePath(uri, "/cache/song.mp3");
        service.setDownloaded(uri, true);
        service.setStatus(uri, Status.PAUSED);
        service.setProgress(uri, 42);
        // Segment index 2 on a fresh item; the load below expects NONE at 0 and 1, so the list is
        // padded up to the index.
        service.setItemStatusAt(uri, 2, Status.DOWNLOADED);
        service.setStatus(url("/page.mp3"), Status.ERROR);

        start(service, "SAVE_CACHE", "FILENAME", "saved.dat");
        runNext(AudioCacheSaver.class);
        await(() -> last("SAVED", "saved.dat") != null);
        // A second, fresh instance loads the file, so every value checked below comes from the
        // file and not from the first service's memory.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        start(other, "LOAD_CACHE", "FILENAME", "saved.dat");
        runNext(AudioCacheLoader.class);
        await(() -> last("LOADED", "saved.dat") != null);

        CacheItem item = other.getCacheItem(uri);
        assertEquals(Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/cache/song.mp3", item.filePath);
        assertEquals(42, item.progress);
        assertEquals(Arrays.asList(Status.NONE, Status.NONE, Status.DOWNLOADED), item.segments);
        assertEquals(Status.ERROR, other.getStatus(url("/page.mp3")));
        // A URI never set on the first service is absent after the load.
        assertFalse(other.containsAudio(url("/gone.mp3")));
    }

    @Test
    public void switchCacheFileSavesTheMapAndLoadsTheNewFile() throws Exception {
        String uri = url("/song.mp3");
        // The first switch only loads a.dat; later switches save the current map to the previous
        // file first.
        switchTo("a.dat");
        service.setStatus(uri, Status.PAUSED);

        switchTo("b.dat");
        // b.dat has not been saved before, so the loaded map has no entry for the URI.
        assertFalse(service.containsAudio(uri));
        service.setStatus(uri, Status.STOPPED);

        switchTo("a.dat");
        // Each file keeps its own state: PAUSED in a.dat, STOPPED in b.dat.
        assertEquals(Status.PAUSED, service.getStatus(uri));
        switchTo("b.dat");
        assertEquals(Status.STOPPED, service.getStatus(uri));
    }
}
