package com.pelsavio.mpa.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FeedbackEngineTest {

    @Test
    public void queuedBlobsReachTheFeedbackRouteAsOneUpload() throws Exception {
        StandInServer server = StandInServer.get();
        int before = server.received("/upload/feedback").size();
        final CountDownLatch finished = new CountDownLatch(1);
        final AtomicInteger code = new AtomicInteger();
        FeedbackEngine.setSendFinishCallback(new FeedbackEngine.SendFinishListener() {
            @Override
            public void onSendFinished(int errorCode) {
                code.set(errorCode);
                finished.countDown();
            }
        });
        byte[] first = "first-part;".getBytes(StandardCharsets.UTF_8);
        byte[] last = "last-part".getBytes(StandardCharsets.UTF_8);

        assertTrue(FeedbackEngine.isNativeLoaded());
        assertTrue(FeedbackEngine.init());
        assertTrue(FeedbackEngine.initCtx("dir", "engine", "license", "product", 1, 1, 3, 1024, false));
        assertTrue(FeedbackEngine.startEng("feedback.invalid", "80", "/feedback", "schema"));
        assertTrue(FeedbackEngine.addDataBlob(first, first.length, false));
        assertTrue(FeedbackEngine.addDataBlob(last, 4, true));
        assertTrue(FeedbackEngine.sendData());

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(1, code.get());
        List<StandInServer.Request> uploads = server.received("/upload/feedback");
        assertEquals(before + 1, uploads.size());
        assertEquals("first-part;last", uploads.get(uploads.size() - 1).body);
        FeedbackEngine.stopEng();
        FeedbackEngine.deinit();
    }
}
