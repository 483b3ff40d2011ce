/*
 * Tests the house-ad controller on plain Activities: how config JSON becomes keys with weights,
 * which keys are eligible to show, that weighted picks follow the weights, and that a server
 * config is saved and its images fetched. Images are written with FileUtil so the controller finds
 * them in internal storage. The await and setField helpers come from BriviBexActivityTest.
 */
package com.brivibex.library.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brivibex.library.BriviBexActivityTest.await;
import static com.brivibex.library.BriviBexActivityTest.setField;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.utils.BriviBexUtils;
import com.brivibex.library.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsControllerTest {
    /**
     * Each test instance builds its own resumed Activity to use as context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // isShowAllHouseAds is static, so it is reset even when a test fails while it is set.
        BriviBexActivity.isShowAllHouseAds = false;
    }

    private void saveImage(String name) {
        // Any decodable bitmap will do; the file name is the ad key the controller looks for.
        FileUtil.saveBitmapInternal(activity, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), name);
    }

    @Test
    public void configEntriesBecomeOrientedKeysAndBadEntriesStopOrSkip() {
        HouseAdsController portrait = new HouseAdsController(activity);
        // Only com.a is kept. Neither the entry with two fields nor the one with a string weight
        // is kept, and com.c, which comes after them, is missing too.
        portrait.UpdateAdConfig("{\"fullAds\":[[\"com.a\",\"x\",5],[\"com.short\",\"y\"],"
                + "[\"com.b\",\"z\",\"heavy\"],[\"com.c\",\"w\",1]]}");
        Map<String, Integer> expected = new HashMap<>();
        expected.put("com.a_full1_x", 5);
        assertEquals(expected, portrait.mAllFullHouseAdsWeightSum);

        // The land qualifier makes the next activity landscape, and the same entry is keyed full2
        // instead of full1.
        RuntimeEnvironment.setQualifiers("land");
        HouseAdsController landscape = new HouseAdsController(Robolectric.buildActivity(Activity.class).setup().get());
        landscape.UpdateAdConfig("{\"fullAds\":[[\"com.a\",\"x\",5]]}");
        assertEquals(Integer.valueOf(5), landscape.mAllFullHouseAdsWeightSum.get("com.a_full2_x"));
    }

    @Test
    public void shownAdsLeaveOutInstalledImagelessAndLastShown() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed";
        // com.installed reports as installed, so its ad is left out even though its image exists.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        HouseAdsController controller = new HouseAdsController(activity);
        saveImage("com.installed_full1_a");
        saveImage("com.c_full1_c");
        saveImage("com.d_full1_d");
        controller.UpdateAdConfig("{\"fullAds\":[[\"com.installed\",\"a\",1],[\"com.noimage\",\"b\",1],"
                + "[\"com.c\",\"c\",2],[\"com.d\",\"d\",1]]}");
        // Of four entries, two are eligible: the installed and the imageless ones are out.
        assertEquals(2, controller.GetShowHouseFullAd().size());
        BriviBexActivity.isShowAllHouseAds = true;
        // With show-all set, one more entry becomes eligible, three in all.
        assertEquals(3, controller.GetShowHouseFullAd().size());
        BriviBexActivity.isShowAllHouseAds = false;

        // After c is marked as shown, its configured weight of 2 reads 1 and c drops out of the
        // next eligible set, leaving d. Marking d then brings c back and excludes d.
        controller.UpdateAdHouseFullAdWeightSum("com.c_full1_c");
        assertEquals(Integer.valueOf(1), controller.mAllFullHouseAdsWeightSum.get("com.c_full1_c"));
        assertEquals(Map.of("com.d_full1_d", 1), controller.GetShowHouseFullAd());
        controller.UpdateAdHouseFullAdWeightSum("com.d_full1_d");
        assertEquals(Integer.valueOf(1), controller.mAllFullHouseAdsWeightSum.get("com.d_full1_d"));
        assertEquals(Map.of("com.c_full1_c", 1), controller.GetShowHouseFullAd());

        // With c's key gone, d is returned even though it was the last one shown.
        controller.mAllFullHouseAdsWeightSum.remove("com.c_full1_c");
        assertEquals(Map.of("com.d_full1_d", 1), controller.GetShowHouseFullAd());
    }

    @Test
    public void picksFollowTheWeights() {
        Map<String, Integer> weights = new HashMap<>();
        weights.put("a", 3);
        weights.put("b", 1);
        int a = 0;
        // At weights 3:1, 4000 picks should give a about 3000 times with a standard deviation near
        // 27. The 2800 to 3200 window is about seven deviations each side.
        for (int i = 0; i < 4000; i++) {
            a += BriviBexUtils.GetHouseAd(weights).equals("a") ? 1 : 0;
        }
        assertTrue("a picked " + a + " times", a > 2800 && a < 3200);
    }

    @Test
    public void serverConfigIsSavedAndMissingImagesDownloaded() throws Exception {
        HouseAdsController controller = new HouseAdsController(activity);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The config path returns one entry with weight 4; every other path gets the PNG
                // bytes.
                return request.getPath().equals("/AdConfig.json")
                        ? new MockResponse().setBody("{\"fullAds\":[[\"com.e\",\"e\",4]]}")
                        : new MockResponse().setBody(new Buffer().write(png.toByteArray()));
            }
        });
        server.start();
        // Both urls are pointed at the mock server by reflection after construction.
        setField(controller, "AdConfigUrl", server.url("/AdConfig.json").toString());
        setField(controller, "baseAdImageUrl", server.url("/").toString());

        // The constructor's own fetch may read the fields after they are set, so a request can come twice.
        controller.GetAdConfigForServer(activity);
        assertEquals("/AdConfig.json", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        String imagePath = server.takeRequest(10, TimeUnit.SECONDS).getPath();
        if (imagePath.equals("/AdConfig.json")) {
            imagePath = server.takeRequest(10, TimeUnit.SECONDS).getPath();
        }
        // The image is requested as FullAds/<key>.jpg under the base url, though the bytes are PNG
        // and the saved file has no extension.
        assertEquals("/FullAds/com.e_full1_e.jpg", imagePath);
        // The download completes off the test thread, so the test polls until the file exists.
        await(() -> FileUtil.isFileInternalExists(activity, "com.e_full1_e"));
        // The raw config text is saved in a file named AdConfig.
        assertEquals("{\"fullAds\":[[\"com.e\",\"e\",4]]}", FileUtil.getFileInternal(activity, "AdConfig"));
        assertEquals(Map.of("com.e_full1_e", 4), controller.GetShowHouseFullAd());
        server.shutdown();
    }
}
