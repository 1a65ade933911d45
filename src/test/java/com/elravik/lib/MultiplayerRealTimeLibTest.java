/*
 * Tests MultiplayerRealTimeLib on top of a games client built by GoogleApiLib, with both attached
 * to one CallerActivity's LifecycleManager. Every listener callback becomes a string in mEvents;
 * invitation callbacks instead store their accept runnable so a test chooses when to accept. The
 * library works through screens started for a result, and the answer helper plays the player's
 * part. Each test then checks the event sequence, peer ids and room messages that follow.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerRealTimeLibTest {
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Holds the accept actions the library hands out, so a test can run them after checking state.
     */
    private final List<Runnable> mInvitations = new ArrayList<>();
    private ActivityController<CallerActivity> mController;
    private GoogleApiClient mClient;
    private MultiplayerRealTimeLib mMultiplayer;

    @Before
    public void setUp() {
        // The permission is granted before either library is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        mController = Robolectric.buildActivity(CallerActivity.class).setup();
        // The client comes from GoogleApiLib and is passed to the multiplayer library, so both
        // libraries share one connection.
        mClient = new GoogleApiLib.Builder(mController.get()).addApi(Games.API)
                .build(mController.get().getLifecycleManager()).getApiClient();
        mMultiplayer = new MultiplayerRealTimeLib.Builder(mController.get()).setApiClient(mClient)
                .setMultiplayerListener(new MultiplayerRealTimeLib.MultiplayerListener() {
                    @Override public void onPeersChanged(List<String> peers) { mEvents.add("peers " + peers); }
                    @Override public void onGameStarted() { mEvents.add("started"); }
                    @Override public void onGameEnded(int status) { mEvents.add("ended " + status); }
                    @Override public void onInvitationReceived(Runnable accept) { mInvitations.add(accept); }
                    @Override public void onMessage(String sender, byte[] message) {
                        mEvents.add(sender + ": " + new String(message, StandardCharsets.UTF_8));
                    }
                }).build(mController.get().getLifecycleManager());
    }

    /**
     * Runs the tasks queued on the main looper; the library's follow-up work only happens once
     * this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the library opened last, answered as the player would. */
    private Intent answer(String action, int resultCode, Intent data) {
        Intent screen = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(action, screen.getAction());
        shadowOf(mController.get()).receiveResult(screen, resultCode, data);
        idle();
        return screen;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void inviteCreateStartSendAndLeave() {
        mMultiplayer.invite(1, 1);
        idle();
        // Choosing "friend" yields peer "p-friend" and your own id "p-player-you", and only the
        // peers event fires here; "started" waits for the waiting room.
        answer("com.google.android.gms.games.SELECT_OPPONENTS", Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList("friend"))));
        assertEquals("[peers [p-friend]]", mEvents.toString());
        assertEquals("p-player-you", mMultiplayer.getMyParticipantId());
        assertEquals(Arrays.asList("friend"), mMultiplayer.getPeerPlayerIds());
        // The room id comes from the waiting room intent's "room_id" extra and is used below to
        // read what was sent into that room.
        String room = answer("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", Activity.RESULT_OK, null)
                .getStringExtra("room_id");
        assertEquals("started", mEvents.get(1));

        // send targets one participant and is recorded as reliable; broadcast is recorded with a
        // null recipient.
        assertTrue(mMultiplayer.send("p-friend", bytes("move"), true));
        assertTrue(mMultiplayer.broadcast(bytes("hello")));
        List<RealTimeMessage> sent = Games.RealTimeMultiplayer.getMessages(room);
        assertEquals("p-friend", sent.get(0).getRecipientParticipantId());
        assertTrue(sent.get(0).isReliable());
        assertEquals(null, sent.get(1).getRecipientParticipantId());
        assertEquals("hello", new String(sent.get(1).getMessageData(), StandardCharsets.UTF_8));
        // An incoming message reaches the listener as the sender id plus the UTF-8 text.
        mMultiplayer.onRealTimeMessageReceived(new RealTimeMessage("p-friend", null, bytes("hi"), false));

        // Leaving a started game ends it with status 0, added once after the other events.
        mMultiplayer.leaveGame();
        idle();
        assertEquals("[peers [p-friend], started, p-friend: hi, ended 0]", mEvents.toString());
    }

    @Test
    public void anAcceptedInvitationJoinsTheInvitersRoom() {
        mClient.connect();
        idle();
        // The invitation reaches the library as an accept runnable; no peers event fires until
        // that runnable runs.
        Games.Invitations.deliver(mClient, new Invitation("inv-1", "host"));
        mInvitations.get(0).run();
        idle();
        answer("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", Activity.RESULT_OK, null);
        assertEquals("[peers [p-host], started]", mEvents.toString());
        // In this file the expected deterministic peer is always the alphabetically smallest id,
        // your own included: "p-host" before "p-player-you" here, "p-player-you" before "p-zoe"
        // later, and "p-auto-1" first among three.
        assertEquals("p-host", mMultiplayer.getDeterministicPeer());
    }

    @Test
    public void canceledScreensEndTheGameOnce() {
        mClient.connect();
        idle();
        mMultiplayer.openInvitationInbox();
        // A canceled inbox leaves no event of its own here; the single "ended 1" shows that a
        // second cancel and leaveGame add nothing more.
        answer("com.google.android.gms.games.SHOW_INVITATIONS", Activity.RESULT_CANCELED, null);
        mMultiplayer.invite(1, 3);
        answer("com.google.android.gms.games.SELECT_OPPONENTS", Activity.RESULT_CANCELED, null);
        mMultiplayer.leaveGame();
        assertEquals("[ended 1]", mEvents.toString());
    }

    @Test
    public void theWaitingRoomCanceledLeavesWithCanceledOnly() {
        mClient.connect();
        idle();
        // Naming "zed" gives one peers event, and auto-matching then adds a second one that
        // includes "p-auto-1".
        mMultiplayer.createGame(new ArrayList<>(Arrays.asList("zed")), 1, 1);
        idle();
        assertEquals("[peers [p-zed], peers [p-zed, p-auto-1]]", mEvents.toString());
        assertEquals("p-auto-1", mMultiplayer.getDeterministicPeer());
        // A peer leaves. The service passes the room, which this callback does not read.
        mMultiplayer.onPeersDisconnected(null, Arrays.asList("p-auto-1"));
        // The disconnected id is dropped from the peer list, and a third peers event records the
        // change.
        assertEquals(Arrays.asList("p-zed"), mMultiplayer.getPeerParticipantIds());
        // Canceling the waiting room ends the game with status 1 and is the only "ended" entry.
        answer("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", Activity.RESULT_CANCELED, null);
        assertEquals("[peers [p-zed], peers [p-zed, p-auto-1], peers [p-zed], ended 1]", mEvents.toString());
    }

    @Test
    public void theInboxPickJoinsThePickedInvitation() {
        mClient.connect();
        idle();
        Invitation invitation = new Invitation("inv-2", "zoe");
        Games.Invitations.deliver(mClient, invitation);
        mMultiplayer.openInvitationInbox();
        // The picked invitation comes back in the result extra. Joining reports the inviter as a
        // peer, but nothing starts until a waiting room is answered.
        answer("com.google.android.gms.games.SHOW_INVITATIONS", Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
        assertEquals("[peers [p-zoe]]", mEvents.toString());
        assertEquals("p-player-you", mMultiplayer.getDeterministicPeer());
    }
}
