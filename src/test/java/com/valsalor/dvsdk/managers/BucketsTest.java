package com.valsalor.dvsdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.DisplayBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.VideoBucketsSelectorImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BucketsTest {

    @Test
    public void displayPercentagesFallIntoTenPercentBuckets() {
        BucketsSelector selector = new DisplayBucketsSelectorImpl();
        assertEquals(0, selector.getBucket(0));
        assertEquals(1, selector.getBucket(5));
        assertEquals(6, selector.getBucket(55));
        // each boundary belongs to the bucket it opens: 80 % is viewable
        assertEquals(2, selector.getBucket(10));
        assertEquals(9, selector.getBucket(80));
        assertEquals(11, selector.getBucket(100));
        assertEquals(BucketsSelector.INVALID_DISPLAY_BUCKET_INDEX, selector.getBucket(150));
    }

    @Test
    public void videoPercentagesFallIntoQuarterBucketsAndTheRestIsInvalid() {
        BucketsSelector selector = new VideoBucketsSelectorImpl();
        assertEquals(0, selector.getBucket(0));
        assertEquals(1, selector.getBucket(10));
        assertEquals(4, selector.getBucket(80));
        assertEquals(5, selector.getBucket(100));
        assertEquals(2, selector.getBucket(25));
        assertEquals(3, selector.getBucket(50));
        assertEquals(BucketsSelector.INVALID_VIDEO_BUCKET_INDEX, selector.getBucket(120));
    }

    @Test
    public void videoBucketsCountOnlyValidViewableSamples() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BootstrapData bootstrap = new BootstrapData(new JSONObject(new String(
                Files.readAllBytes(new File("src/test/resources/server/mobinit.json").toPath()), "UTF-8"))
                .put("a", "127.0.0.1").put("sessid", "session"));
        VideoBucketsManagerImpl buckets = new VideoBucketsManagerImpl(new WeakReference<>(activity), bootstrap,
                null, new VideoBucketsSelectorImpl(), new LogsDispatcherImpl(activity));

        assertTrue(buckets.recordBuckets(100, false, 1));
        assertTrue(buckets.recordBuckets(50, false, 1));
        assertTrue(buckets.recordBuckets(30, false, 1));
        assertFalse(buckets.recordBuckets(0, false, 1));

        assertEquals(200, buckets.getViewablePortraitAccumulation() + buckets.getViewableLandscapeAccumulation());
        assertEquals(400, buckets.getTotalPortraitAccumulation() + buckets.getTotalLandscapeAccumulation());
    }
}
