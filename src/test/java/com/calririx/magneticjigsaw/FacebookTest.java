/*
 * Drives Facebook sign-in and Graph calls against a local HttpServer that answers every path with
 * Ann's profile except /me/friends, which answers Ann and Bob. The Graph URL system property
 * points GraphRequest at that server for each test and is cleared afterwards. Sign-in works by
 * catching the login activity the game starts and delivering a result back to it, then reading
 * what reaches the native half.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FacebookTest extends AppTestCase {

    private static final String ANN = "{\"id\":\"42\",\"first_name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"http://pics/ann.jpg\"}}}";
    private static final String BOB = "{\"id\":\"43\",\"first_name\":\"Bob\",\"picture\":{\"data\":{\"url\":\"http://pics/bob.jpg\"}}}";

    private HttpServer graph;
    /**
     * Read on the server's thread for every response, so a test can switch it to 500 midway and
     * have later requests fail.
     */
    private volatile int status = 200;

    @Before
    public void startGraph() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back from getAddress to
        // build the Graph URL.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/me/friends") ? "{\"data\":[" + ANN + "," + BOB + "]}" : ANN)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        graph.start();
        System.setProperty(GraphRequest.GRAPH_URL_PROPERTY, "http://127.0.0.1:" + graph.getAddress().getPort());
    }

    @After
    public void stopGraph() {
        System.clearProperty(GraphRequest.GRAPH_URL_PROPERTY);
        graph.stop(0);
    }

    /**
     * FacebookLogin must start an activity for a result with the login action; the given result
     * code and extras are then handed back to the activity as if that screen had finished.
     */
    private void signIn(int resultCode, Intent data) {
        GravityPuzzle.FacebookLogin();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
    }

    private void signInAnn() {
        signIn(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "42").putExtra(LoginManager.EXTRA_TOKEN, "token-42"));
        awaitNative("FacebookLogined 42");
    }

    @Test
    public void cancelledSignInSendsNothingAndASignInSendsTheId() {
        // A cancelled result with null data must produce no FacebookLogined line even after 100 ms
        // of looping, and a sign-in afterwards must still work.
        signIn(Activity.RESULT_CANCELED, null);
        settleFor(100);
        assertFalse(nativeLines().stream().anyMatch(l -> l.startsWith("FacebookLogined")));
        signInAnn();
    }

    @Test
    public void profileComesFromTheGraphUntilSignOut() {
        signInAnn();
        GravityPuzzle.UpdateFacebookData();
        awaitNative("UpdatedFacebookData Ann http://pics/ann.jpg");

        // With the server now answering 500, a second update must add no UpdatedFacebookData line,
        // so the count stays at one.
        status = 500;
        GravityPuzzle.UpdateFacebookData();
        settleFor(500);
        assertEquals(1, nativeLines().stream().filter(l -> l.startsWith("UpdatedFacebookData")).count());

        GravityPuzzle.FacebookUnlogin();
        awaitNative("FacebookUnlogined");
        // After sign-out an update must produce CheckFBIcon 2.
        GravityPuzzle.UpdateFacebookData();
        awaitNative("CheckFBIcon 2");
    }

    @Test
    public void friendsArriveInOrderThenAllAdded() {
        signInAnn();
        GravityPuzzle.LoadFBFriends();
        awaitNative("AllFriendsAdded");
        // Friends are sent one per line in the server's order, Ann then Bob, and AllFriendsAdded
        // comes only after both.
        assertEquals(Arrays.asList("AddFbFriend 42 Ann http://pics/ann.jpg", "AddFbFriend 43 Bob http://pics/bob.jpg",
                "AllFriendsAdded"),
                nativeLines().stream().filter(l -> l.startsWith("AddFbFriend") || l.equals("AllFriendsAdded")).toList());
    }
}
