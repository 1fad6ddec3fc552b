/*
 * Robolectric tests of the networking layer against servers started once per class. The curl
 * choice is set through static setters on ConnectionManager and ExecuteRequestProvider, and
 * stockClients turns both off after every test so a curl setting cannot carry into the next.
 * Requests made by send answer one shared queue as ok:code or error:code:message, which is polled
 * with a timeout. The servers record each request's User-Agent, which shows which client carried
 * it.
 */
package com.meldelix.core.net;

import static com.meldelix.test.NetWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ExecuteRequestProvider;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.game.GameActivity;
import com.meldelix.lh.CurlExecute;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.slots.mobile.SlotsActivity;
import com.meldelix.test.NetWait;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.GameServers;

/**
 * The curl variant, ExecuteRequestProvider and ConnectionManager's queue and error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    private final ResponseListener<HttpEntity> listener = new ResponseListener<HttpEntity>() {
        @Override
        public void onSuccess(int code, Header[] headers, HttpEntity content) {
            answers.add("ok:" + code);
        }

        @Override
        public void onError(int code, String message, HttpEntity content) {
            answers.add("error:" + code + ":" + message);
        }
    };

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
    }

    @After
    public void stockClients() {
        ConnectionManager.setUseCurl(false);
        ExecuteRequestProvider.setUseCurl(false);
    }

    @Test
    public void curlVariantSendsEveryClientThroughCurl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetWait.newDevice(app);
        for (int variant : new int[] {1, 0}) {
            // The variant is written before each activity build because setup reads it there.
            // Variant 1 runs first, then 0 turns curl off again.
            app.getSharedPreferences(GameActivity.KEY_LOCAL_DATA, Context.MODE_PRIVATE).edit()
                    .putInt("curl_variant", variant).commit();
            Robolectric.buildActivity(SlotsActivity.class).setup();
            // Requests sent through curl carry a Java/ agent prefix; those sent by the stock
            // client carry Apache-HttpClient/.
            String agent = (variant == 1) ? "Java/" : "Apache-HttpClient/";
            // GetCurlExecute is non-null exactly when the variant turned curl on.
            assertEquals(variant == 1, ExecuteRequestProvider.GetCurlExecute() != null);

            assertTrue(NetWait.signIn(app, "https://api.studio.example/").startsWith("ok:"));
            assertTrue(GameServers.lastUserAgent("auth.issueToken").startsWith(agent));

            // Sign-in, install tracking and purchase reporting are three separate senders, and
            // each must follow the switch.
            InstallTracker.getInstance(app).appOpen("curl" + variant);
            await(1, "/installtracker", "event=appOpen", "appId=curl" + variant);
            assertTrue(GameServers.lastUserAgent("/installtracker").startsWith(agent));

            Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "order" + variant)
                    .putExtra("INAPP_DATA_SIGNATURE", "sig");
            // The purchase reaches the economy server carrying its order extra, which shows that
            // handleActivityResult accepted this request code and result.
            EconomyManager.getSharedManager().handleActivityResult(1001, Activity.RESULT_OK, purchase);
            await(1, "/economy", "INAPP_PURCHASE_DATA=order" + variant);
            assertTrue(GameServers.lastUserAgent("/economy").startsWith(agent));
        }
    }

    @Test
    public void executeRequestProviderCarriesRequestsWhileCurlIsOn() throws Exception {
        ExecuteRequestProvider.setUseCurl(true);
        CurlExecute curl = ExecuteRequestProvider.GetCurlExecute();
        HttpPost post = new HttpPost("https://api.tracking.example/installtracker");
        post.setEntity(new StringEntity("event=provider"));
        HttpResponse response = curl.execute(post);
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("ok", EntityUtils.toString(response.getEntity()));
        // A 404 comes back as a response read from its status line rather than as an exception.
        assertEquals(404, curl.execute(new HttpPost("https://api.studio.example/nowhere")).getStatusLine().getStatusCode());

        ExecuteRequestProvider.setUseCurl(false);
        // Turning curl off removes the CurlExecute instance.
        assertNull(ExecuteRequestProvider.GetCurlExecute());
    }

    @Test
    public void failedStatusesAndExceptionsReachOnErrorOverBothClients() throws Exception {
        for (boolean useCurl : new boolean[] {false, true}) {
            ConnectionManager.setUseCurl(useCurl);
            send("https://api.studio.example/nowhere", true, null);
            // An HTTP failure keeps its status code and reason phrase.
            assertEquals("error:404:Not Found", answers.poll(20, TimeUnit.SECONDS));
            send("https://localhost:1/", true, null);
            // A request that cannot connect has no HTTP status, so it arrives with code 0.
            assertTrue(answers.poll(20, TimeUnit.SECONDS).startsWith("error:0:"));
        }
    }

    @Test
    public void onlyQueuedRequestsPassThroughPreQueueDispatch() throws Exception {
        final List<Integer> dispatched = new ArrayList<>();
        // This client records the size of each queue it sees and returns an empty list, so every
        // queued request it handles is dropped.
        BaseClient dropAll = new BaseClient(null) {
            @Override
            public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> currentQueue) {
                dispatched.add(currentQueue.size());
                return new ArrayList<>();
            }
        };
        send("https://api.tracking.example/installtracker", false, dropAll);
        send("https://api.tracking.example/installtracker", true, dropAll);
        assertEquals("ok:200", answers.poll(20, TimeUnit.SECONDS));
        NetWait.drain();
        assertTrue(answers.isEmpty());
        // Only the non-immediate request passes through preQueueDispatch, once and in a queue of
        // one, and it is dropped without any answer. The immediate request bypasses that step and
        // answers 200.
        assertEquals(List.of(1), dispatched);
    }

    private void send(String url, boolean immediate, BaseClient client) {
        HttpPostRequest request = new HttpPostRequest(url, null, "event=net".getBytes(), listener);
        request.setIsImmediate(immediate);
        // A null client is accepted, as the error-path test shows.
        ConnectionManager.INSTANCE.executeRequest(request, client);
    }
}
