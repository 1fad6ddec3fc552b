/*
 * Test helpers that turn the network code's asynchronous answers into blocking calls with
 * timeouts. Sign-in answers go into an AuthAnswers queue, and next() blocks up to 20 seconds for
 * one. newDevice writes a fresh random ANDROID_ID before a sign-in. count and await read the
 * bodies GameServers recorded per key, and await polls every 100 ms for about 20 seconds. drain
 * queues an immediate marker request on ConnectionManager and returns when the marker's listener
 * is called with any code.
 */
package com.meldelix.test;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.provider.Settings;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import servers.GameServers;

/**
 * Waits for answers that arrive on ConnectionManager's thread, and for what reached the servers'
 * stand-in.
 */
public final class NetWait {

    private NetWait() {
    }

    /** Answers of an AnonymousAuth as "ok:zid" or "error:code:message". */
    public static class AuthAnswers implements AnonymousAuth.AnonymousAuthListener {
        /**
         * The queue is unbounded and thread-safe, so the listener methods may add from another
         * thread while next() blocks.
         */
        private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(String zid) {
            mAnswers.add("ok:" + zid);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // The code and message are kept in one string, so onError(3, "bad") queues
            // "error:3:bad".
            mAnswers.add("error:" + errorCode + ":" + errorMessage);
        }

        public String next() throws InterruptedException {
            // poll gives null after 20 seconds with nothing queued, and the assertion turns that
            // into a test failure instead of a hang. Each call takes one answer, so a second
            // answer waits for the next call.
            String answer = mAnswers.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    /** Gives the device a new ANDROID_ID, so the ZID server knows nothing of it. */
    public static String newDevice(Context context) {
        // A random UUID without dashes is 32 hex digits. The first 16 are kept, which is the usual
        // 16-hex-digit form of an ANDROID_ID.
        String androidId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // It is written through the content resolver, so later reads of Settings.Secure ANDROID_ID
        // in the same test see the new value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return androidId;
    }

    /** Signs in anonymously as app 5001 and returns the answer. */
    public static String signIn(Context context, String url) throws InterruptedException {
        AuthAnswers answers = new AuthAnswers();
        // The instance is not kept. Its result arrives only through the listener, so the call
        // blocks in next() until then or fails after 20 seconds.
        new AnonymousAuth(context, url, "5001", answers);
        return answers.next();
    }

    /** How many bodies received under key contain every one of the texts. */
    public static int count(String key, String... texts) throws Exception {
        int count = 0;
        for (String body : GameServers.received(key)) {
            boolean all = true;
            for (String text : texts) {
                // &= stays false once any text is missing. With no texts every body counts, so
                // count(key) is the number of bodies under key.
                all &= body.contains(text);
            }
            count += all ? 1 : 0;
        }
        return count;
    }

    /** Waits until count(key, texts) reaches n and returns the last body received under key. */
    public static String await(int n, String key, String... texts) throws Exception {
        // This is at most 200 sleeps of 100 ms, about 20 seconds, and the loop stops as soon as
        // enough matching bodies are there.
        for (int i = 0; i < 200 && count(key, texts) < n; i++) {
            Thread.sleep(100);
        }
        // This is checked again because the loop also ends on timeout.
        if (count(key, texts) < n) {
            throw new AssertionError("server got no " + key + " with " + String.join(", ", texts));
        }
        List<String> bodies = GameServers.received(key);
        // This is the last body under key, which need not be one that matched the texts if a
        // non-matching body arrived later.
        return bodies.get(bodies.size() - 1);
    }

    /** Returns once every request handed to ConnectionManager before it has been answered. */
    public static void drain() throws InterruptedException {
        final BlockingQueue<Integer> done = new LinkedBlockingQueue<>();
        // On GameServers the root context answers 404 for any path but "/". onError adds the code
        // as onSuccess does, so either outcome ends the wait.
        HttpPostRequest marker = new HttpPostRequest("https://api.studio.example/drain", null, null,
                new ResponseListener<HttpEntity>() {
                    @Override
                    public void onSuccess(int code, Header[] headers, HttpEntity content) {
                        done.add(code);
                    }

                    @Override
                    public void onError(int code, String message, HttpEntity content) {
                        done.add(code);
                    }
                });
        marker.setIsImmediate(true);
        ConnectionManager.INSTANCE.executeRequest(marker, null);
        // This fails the test only if neither listener method runs within 20 seconds; the returned
        // code is not checked.
        assertNotNull(done.poll(20, TimeUnit.SECONDS));
    }
}
