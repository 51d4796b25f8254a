/*
 * Runs SetRingtoneService under Robolectric and checks two things: the replies it broadcasts back,
 * and the default URIs that RingtoneManager then reports. setUp registers a local receiver that
 * appends each reply's action suffix to replies, in arrival order. set() builds the request
 * intent, runs the service's handler directly and then drains the main looper. This drain matters
 * because the local broadcasts are only delivered from that looper, so assertions made before it
 * would see no replies.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; the receiver strips it, so a reply of
     * S + "ERROR" is logged as "ERROR".
     */
    private static final String S = "com.bradador.ggeneration.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent that carries a category only matches a filter that lists it, so without this a
        // reply sent with CATEGORY_DEFAULT would be dropped. Intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every action admitted by the filter starts with S, so the substring always
                // leaves just the suffix.
                replies.add(intent.getAction().substring(S.length()));
            }
        }, filter);
    }

    private void set(String uri, AudioItem.TrackType type, int ringtoneType) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", new AudioItem(uri, "Track 1", "", type))
                .putExtra(S + "AUDIO_FOLDER", "")
                .putExtra(S + "RINGTONE_TYPE", ringtoneType);
        // Calling onHandleIntent on a freshly created instance does the whole job on the test
        // thread before set() returns, with no service start or worker thread.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws Exception {
        List<Uri> set = new ArrayList<>();
        // All three types reuse the same asset, and each must end up with its own MediaStore
        // entry.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            set("audio/track1.wav", AudioItem.TrackType.ASSET, type);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            // The default must be a row in the external audio collection, not a reference to the
            // asset itself.
            assertTrue(String.valueOf(uri), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            // A URI already seen for an earlier type would mean the service reused one entry for
            // several types.
            assertFalse(set.contains(uri));
            // MediaStore holds a copy of the asset's bytes
            try (InputStream copy = context.getContentResolver().openInputStream(uri);
                 InputStream asset = context.getAssets().open("audio/track1.wav")) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
            set.add(uri);
        }
        // Exactly one RINGTONE_SET per request and no ERROR.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), replies);
    }

    @Test
    public void missingFileGivesError() {
        set("/nowhere/track.wav", AudioItem.TrackType.FILE, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("ERROR"), replies);
        // Each test starts from a fresh environment, so null proves the failed request wrote no
        // default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
