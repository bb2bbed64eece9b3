/*
 * Drives the Audio screen for device 101 against the fake server inherited from StandInLogin. Each
 * test opens the activity, waits for the one listed voice and tears the activity down afterwards.
 * The tests cover playback from a file downloaded only once, deletion, a failed deletion and a
 * cut-off download. Every MediaPlayer Robolectric creates is captured, so the tests can wait until
 * it plays. server and await are inherited; the server's data is read and changed only while
 * holding a lock on server.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.voice.AudioAdapter;
import app.voice.AudioDownloader;
import widget.ConfirmDialog;

public class AudioTest extends StandInLogin {
    private ActivityController<Audio> controller;
    /**
     * A one-element array, because the create listener is a lambda and can only change an
     * effectively final variable through an element.
     */
    private final MediaPlayer[] player = {null};

    @Before
    public void openVoices() throws Exception {
        // Each new player replaces the last, so player[0] is always the most recently created one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        controller = Robolectric.buildActivity(Audio.class, new Intent().putExtra("DeviceID", 101)).setup();
        await(() -> adapter().getCount() == 1);
    }

    @After
    public void close() {
        // Runs the lifecycle to its end so one test leaves no activity behind for the next.
        controller.pause().stop().destroy();
    }

    private AudioAdapter adapter() {
        ListView list = controller.get().findViewById(R.id.listview);
        // The list has a header, so its adapter is a HeaderViewListAdapter and the AudioAdapter
        // sits inside it.
        return (AudioAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private View row() {
        // Builds a new row view each time, so clicks reach handlers bound to the current item.
        return adapter().getView(0, null, controller.get().findViewById(R.id.listview)).findViewById(R.id.rl);
    }

    private void confirmDelete() {
        // A long press opens the ConfirmDialog, which then becomes the latest dialog.
        row().performLongClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
    }

    @Test
    public void voicePlaysFromItsFileDownloadedOnceAndIsDeleted() throws Exception {
        File file = new File(controller.get().getExternalFilesDir("files"), "TestRecord/voice-1.amr");
        // Registers a 3000 ms clip for this path, so the shadow player can prepare and play the
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View item = adapter().getView(0, null, controller.get().findViewById(R.id.listview));
        assertEquals("2025/05/14 02:30:00", ((TextView) item.findViewById(R.id.tv_sendtime)).getText().toString());
        row().performClick();
        await(() -> player[0].isPlaying());
        // The first play downloaded the file before playing it.
        assertEquals("#!AMR\n", Files.readString(file.toPath()));

        // 4 s is longer than the 3000 ms clip, so playback finishes before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // plays to its end
        // New contents mark the file: if the next play downloaded again, they would be
        // overwritten.
        Files.writeString(file.toPath(), "kept");
        row().performClick();
        await(() -> player[0].isPlaying());
        // Still "kept", so the existing file was played without another download.
        assertEquals("kept", Files.readString(file.toPath()));

        confirmDelete();
        await(() -> adapter().getCount() == 0);
        synchronized (server) {
            // The deletion also reached the server: its voice list is empty.
            assertEquals(0, server.data().getJSONArray("voices").length());
        }
    }

    @Test
    public void voiceStaysListedWhenTheServerDoesNotDeleteIt() throws Exception {
        synchronized (server) {
            // Removes the voice from the server first, so the delete request below cannot succeed.
            server.data().getJSONArray("voices").remove(0);
        }
        confirmDelete();
        await(() -> controller.get().getString(R.string.del_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the voice stays in the list.
        assertEquals(1, adapter().getCount());
    }

    @Test
    public void aVoiceCutOffWhileDownloadingIsNotKept() throws Exception {
        File file = new File(controller.get().getExternalFilesDir("files"), "TestRecord/voice-9.amr");
        // Port 0 takes any free port; backlog 1 on loopback is enough for the single request.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // Sends one 6-byte chunk and no final zero-length chunk, then closes the
                    // socket, so the body ends before the transfer is complete.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n#!AMR\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            String url = "http://127.0.0.1:" + socket.getLocalPort() + "/files/voice-9.amr";
            // A download cut off like this returns -1.
            assertEquals(-1, AudioDownloader.download(url, "TestRecord/", "voice-9.amr"));
            // Waits for the answering thread before the socket is closed.
            answer.join();
        }
        // The partly written file is not left on disk.
        assertFalse(file.exists());
    }
}
