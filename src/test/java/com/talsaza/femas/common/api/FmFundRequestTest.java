/*
 * Exercises FmFundRequest's downloads, multipart uploads and its enqueue callback against two
 * loopback servers that are started once for the class. One serves the files under
 * stubs/server/data; the other is a JDK HttpServer whose status comes from the request path. Every
 * test drives a Listener, which implements all the callback interfaces, completes one future with
 * the first result or Throwable, and records progress triples. The helpers result and upload start
 * a call and block on that future for up to ten seconds, so each assertion runs only after the
 * asynchronous callback has fired.
 */
package com.talsaza.femas.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.FmGsonUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FmFundRequestTest {

    /**
     * Serves the tree under stubs/server/data. business is its base URL with a trailing slash, so
     * tests append relative paths such as files/sample.txt.
     */
    private static StandInServer standIn;
    private static String business;
    /** answers the status its path names (else 200), keeps each request's URI */
    private static HttpServer local;
    /**
     * Base URL of local. createApi uses it as the Retrofit base, and tests append "204", "500" or
     * "200" to choose the status.
     */
    private static String localUrl;
    /**
     * Static, so every test in the class shares it, in arrival order. getRequestsCarryATimeStamp
     * clears it before reading, so URIs from earlier tests do not interfere.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        standIn = new StandInServer(Paths.get("stubs/server/data"));
        // Port 0 lets the OS pick a free port, and the port that start returns becomes part of the
        // URL.
        business = "http://127.0.0.1:" + standIn.start(0) + "/";
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            // Keeps the raw URI with its query, which is what the timestamp test matches.
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            // Only a path of exactly three digits picks the status. "/204" gives 204,
            // "/200?page=2" has path "/200" and gives 200, and "/" or "/abc" fall back to 200.
            int status = path.matches("/\\d{3}") ? Integer.parseInt(path.substring(1)) : 200;
            // A length of -1 tells HttpServer there is no body, and a 204 must have none. Every
            // other status, 500 included, sends the two bytes of "ok".
            exchange.sendResponseHeaders(status, status == 204 ? -1 : 2);
            exchange.getResponseBody().write(status == 204 ? new byte[0] : "ok".getBytes());
            // Closing the exchange ends the response, so the client's call can complete.
            exchange.close();
        });
        local.start();
        localUrl = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServers() {
        standIn.stop();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        local.stop(0);
    }

    /** each listener of FmFundRequest, and enqueue's callback */
    static class Listener implements FmFundCallBack.FmDownloadListener, FmFundCallBack.FmDownloadFileListener,
            FmFundCallBack.FmUploadFilesListener, FmFundCallBack<Object> {
        /**
         * A flat list of the (percent, bytes, total) triples from onProgress, so the last report
         * is always the final three entries.
         */
        final List<Long> progress = new ArrayList<>();
        /**
         * Completed by whichever callback comes first. CompletableFuture ignores later complete
         * calls, so await returns the first outcome.
         */
        final CompletableFuture<Object> done = new CompletableFuture<>();
        /**
         * When set, onSuccess throws after completing the future. This shows whether enqueue turns
         * a throwing callback into a failure.
         */
        boolean throwing;
        /**
         * Counts onFailure calls apart from the future, so a failure that comes after a success
         * still shows.
         */
        int failures;

        /**
         * Throws TimeoutException if no callback arrives within ten seconds.
         */
        Object await() throws Exception {
            return done.get(10, TimeUnit.SECONDS);
        }

        @Override
        public void onSuccess(Call<Object> call, Object body) {
            // Completes before throwing, so the test still receives the body when throwing is set.
            done.complete(body);
            if (throwing) {
                throw new IllegalStateException("fault");
            }
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            // Routes Retrofit failures into the same handler as the listener failures, so both are
            // counted and both complete the future.
            onFailure(t);
        }

        @Override
        public void onSuccess(ResponseBody response) {
            done.complete(response);
        }

        @Override
        public void onFinished(String filePath) {
            done.complete(filePath);
        }

        @Override
        public void onFinished(UploadBean.Response response) {
            done.complete(response);
        }

        @Override
        public void onProgress(int percent, long bytes, long total) {
            // The cast widens percent, so all three values fit one List<Long>.
            progress.addAll(List.of((long) percent, bytes, total));
        }

        @Override
        public void onFailure(Throwable t) {
            failures++;
            done.complete(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object result(Call<?> call, Listener listener) throws Exception {
        // Retrofit calls are typed by their API method, and enqueue takes Call<Object>. The
        // unchecked cast lets any call go through.
        FmFundRequest.enqueue((Call<Object>) call, listener);
        return listener.await();
    }

    private UploadBean.FileItem item(String name, int size, String json) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // The file holds size zero bytes. Only its length and its name matter to the upload.
        Files.write(file.toPath(), new byte[size]);
        // Building the item from JSON sets filePath and fields such as fileName or fileType as
        // parsing would. The json argument must be a valid member list, such as
        // "\"fileType\":\"image\"".
        return FmGsonUtil.fromJson("{\"filePath\":\"" + file.getAbsolutePath() + "\"," + json + "}", UploadBean.FileItem.class);
    }

    private List<UploadBean.FileItem> upload(Listener listener, UploadBean.FileItem... items) throws Exception {
        FmFundRequest.uploadFiles(context, business + "upload", List.of(items), listener);
        // The response's data list holds the stored items, one per uploaded file.
        return ((UploadBean.Response) listener.await()).getData();
    }

    @Test
    public void downloadsABodyAndAFileAndUploadsFilesWithProgress() throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get("stubs/server/data/business/files/sample.txt")));
        Listener body = new Listener();
        FmFundRequest.download(business + "files/sample.txt", body);
        // Reading the ResponseBody as a string consumes it.
        assertEquals(sample, ((ResponseBody) body.await()).string());

        Listener file = new Listener();
        FmFundRequest.downloadFile(context, business + "files/sample.txt", "copy.txt", file);
        assertEquals(sample, new String(Files.readAllBytes(Paths.get((String) file.await()))));
        long length = sample.length();
        // The last progress triple must be 100 percent, with bytes and total both equal to the
        // sample's length.
        assertEquals(List.of(100L, length, length), file.progress.subList(file.progress.size() - 3, file.progress.size()));
        Listener missing = new Listener();
        FmFundRequest.downloadFile(context, business + "files/none.txt", "none.txt", missing);
        // A path the server does not hold ends in onFailure instead of a written file.
        assertTrue(missing.await() instanceof Throwable);

        Listener upload = new Listener();
        UploadBean.FileItem stored = upload(upload, item("photo.png", 4000, "\"fileType\":\"image\"")).get(0);
        assertEquals("photo.png image/png", stored.getFileName() + " " + stored.getFileType());
        List<Long> progress = upload.progress;
        assertEquals(100L, (long) progress.get(progress.size() - 3));
        // The reported total exceeds the 4000 file bytes, so upload progress counts more than the
        // file contents alone.
        assertTrue(progress.get(progress.size() - 1) > 4000);
        Listener none = new Listener();
        FmFundRequest.uploadFiles(context, business + "upload", List.of(), none);
        // An empty file list is reported through onFailure as an IllegalStateException.
        assertTrue(none.await() instanceof IllegalStateException);
    }

    @Test
    public void anUnknownMimeFallsBackToTheItemsType() throws Exception {
        List<String> types = upload(new Listener(),
                item("clip", 10, "\"fileName\":\"clip.mp4\",\"fileType\":\"video\""),
                item("shot", 10, "\"fileType\":\"IMAGE\""), item("notes", 10, "\"fileType\":\"doc\""))
                .stream().map(f -> f.getFileName() + " " + f.getFileType()).collect(Collectors.toList());
        assertEquals(List.of("clip.mp4 video/*", "shot image/*", "notes file/*"), types);
    }

    @Test
    public void enqueueReportsNoBodyAndErrorStatusButNoCallbackFault() throws Exception {
        // Points a Retrofit API at local, so the path picks the status code.
        BusinessApi api = FmFundRequest.createApi(localUrl, BusinessApi.class);
        // A 204 carries no body and a 500 is not a success. Both are expected to reach onFailure
        // as a NullPointerException rather than reach onSuccess.
        assertTrue(result(api.download(localUrl + "204"), new Listener()) instanceof NullPointerException);
        assertTrue(result(api.download(localUrl + "500"), new Listener()) instanceof NullPointerException);

        Listener faulty = new Listener();
        faulty.throwing = true;
        // The faulty listener still yields the body, because it completes the future before
        // throwing.
        assertTrue(result(api.download(localUrl + "200"), faulty) instanceof ResponseBody);
        // the callback thread goes on; the fault is no failure
        assertTrue(result(api.download(localUrl + "200"), new Listener()) instanceof ResponseBody);
        // The exception thrown in onSuccess was not turned into an onFailure call.
        assertEquals(0, faulty.failures);
    }

    @Test
    public void getRequestsCarryATimeStamp() throws Exception {
        BusinessApi api = FmFundRequest.createApi(localUrl, BusinessApi.class);
        requests.clear();
        result(api.download(localUrl + "200"), new Listener());
        result(api.download(localUrl + "200?page=2"), new Listener());
        // A GET with no query gains "?" and 13 digits, the width of a current millisecond clock
        // value. A GET that has a query gains "&" and 13 digits after it. result waits for each
        // call to finish, so poll sees the two requests in order.
        assertTrue(requests.poll().matches("/200\\?\\d{13}"));
        assertTrue(requests.poll().matches("/200\\?page=2&\\d{13}"));
    }
}
