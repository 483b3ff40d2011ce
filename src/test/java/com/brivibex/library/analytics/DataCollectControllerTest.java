/*
 * Tests, under Robolectric and against a MockWebServer, how the data-collect controller batches
 * events, keeps unsent ones in shared preferences and sends them again. Each request body is
 * parsed as a DataCollectMessage.Request and reduced to its eventId values, and each reply is
 * either an HTTP 500 or a Response carrying an error code. The assertions show that only error 1
 * lets a batch go; a 500 or error 0 leaves its events at the head of the next batch. Between
 * events the tests wait until the controller's isSending flag is false, so each SendEvent starts a
 * fresh request.
 */
package com.brivibex.library.analytics;

import static com.brivibex.library.BriviBexActivityTest.await;
import static com.brivibex.library.BriviBexActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCollectControllerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MockWebServer server = new MockWebServer();
    /**
     * The preferences file where the controller keeps pending events; the tests read its
     * data_collect_Key and temp_data_collect_Key entries.
     */
    private final SharedPreferences cache = activity.getSharedPreferences("data_collect_file_key", Context.MODE_PRIVATE);

    /**
     * A 200 reply whose body is a serialized Response with the given error code; the tests use 0
     * for a refused batch and 1 for an accepted one.
     */
    private static MockResponse answer(int error) {
        return new MockResponse().setBody(new Buffer().write(
                DataCollectMessage.Response.newBuilder().setError(error).build().toByteArray()));
    }

    private static boolean isSending(DataCollectController controller) {
        try {
            // Reads the controller's private flag by reflection, and any failure to read it fails
            // the test as an AssertionError.
            return (Boolean) field(controller, "isSending");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits up to 10 seconds for the next request and checks the app, device and version passed to
     * the constructor. It returns the eventId of each log, in order; if the wait times out,
     * takeRequest gives null and the call fails.
     */
    private List<String> nextBatch(String appId) throws Exception {
        DataCollectMessage.Request request = DataCollectMessage.Request.parseFrom(
                server.takeRequest(10, TimeUnit.SECONDS).getBody().readByteArray());
        assertEquals(appId, request.getAppId());
        assertEquals("device", request.getDeviceId());
        assertEquals("7", request.getVersion());
        List<String> ids = new ArrayList<>();
        for (DataCollectMessage.Log log : request.getLogsList()) {
            ids.add(new JSONObject(log.getData()).getString("eventId"));
        }
        return ids;
    }

    @Test
    public void failedBatchesAreResentInOrderUntilErrorOne() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(answer(0));
        server.enqueue(answer(1));
        server.enqueue(answer(1));
        server.start();
        DataCollectController controller = new DataCollectController(activity, server.url("/").toString(),
                "", "app", "device", "7");
        controller.SendEvent("A", "{\"k\":1}");
        assertEquals(Arrays.asList("A"), nextBatch("app"));
        await(() -> !isSending(controller));

        controller.SendEvent("B");
        // A failed on the 500, so it leads this batch, and error 0 then keeps both A and B in the
        // cache.
        assertEquals(Arrays.asList("A", "B"), nextBatch("app"));
        await(() -> !isSending(controller));
        assertTrue(cache.getString("data_collect_Key", "").contains("\"eventId\":\"B\""));

        controller.SendEvent("C");
        assertEquals(Arrays.asList("A", "B", "C"), nextBatch("app"));
        await(() -> !isSending(controller));
        // Error 1 accepts A, B and C and empties the cache, so D goes out alone.
        assertEquals("", cache.getString("data_collect_Key", ""));

        controller.SendEvent("D");
        assertEquals(Arrays.asList("D"), nextBatch("app"));
        server.shutdown();
    }

    @Test
    public void eventsDuringARequestWaitForTheNextBatch() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The first request counts down arrived and is held until release, then gets error
                // 0; every later request gets error 1 at once.
                if (arrived.getCount() == 0) {
                    return answer(1);
                }
                arrived.countDown();
                release.await(10, TimeUnit.SECONDS);
                return answer(0);
            }
        });
        server.start();
        DataCollectController controller = new DataCollectController(activity, server.url("/").toString(),
                "", "app", "device", "7");
        controller.SendEvent("A");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // A is still in flight, so B is parked under the temp key rather than joining A's batch.
        controller.SendEvent("B");
        await(() -> cache.getString("temp_data_collect_Key", "").contains("\"eventId\":\"B\""));
        release.countDown();
        assertEquals(Arrays.asList("A"), nextBatch("app"));
        await(() -> !isSending(controller));

        controller.SendEvent("C");
        // A from the refused batch and B from the temp key are sent ahead of C in one batch.
        assertEquals(Arrays.asList("A", "B", "C"), nextBatch("app"));
        await(() -> !isSending(controller));
        assertEquals("", cache.getString("temp_data_collect_Key", ""));
        server.shutdown();
    }
}
