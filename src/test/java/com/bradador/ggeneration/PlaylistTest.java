/*
 * Checks Playlist on its own, using one four-track playlist built from a screen's resource arrays.
 * It covers how repeat and shuffle modes move the current index, that a JSON save and load keep
 * every field and the saved time, that an item survives a Parcel, and when arrays count as
 * expandable.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers, the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Item 0 is an asset, item 2 a downloadable remote track and item 3 a live stream, as the
     * round-trip test asserts. The builder's default repeat mode does not wrap.
     */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio477233_track_files, R.array.Audio477233_track_titles,
                R.array.Audio477233_track_descriptions, R.array.Audio477233_track_types);
        expander.ownerClassName = "com.bradador.ggeneration.Audio477233";
        expander.path = "Audio477233/playlist_907239_798737_477233";
        return expander.build();
    }

    @Test
    public void repeatModesPickTheNextTrack() {
        Playlist p = playlist();
        p.setCurrentIndex(3);
        // Under the default mode, the end of the last track cannot move past index 3.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track when it ends, but a MANUAL advance still moves on,
        // wrapping from 3 to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps backwards too: previous from 0 gives 3.
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndKeepsIndices() {
        Playlist p = playlist();
        // Kept to show that shuffling changes only the play order, not the indices getItem uses.
        AudioItem first = p.getItem(0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        // Ends when advance returns false under the default repeat mode. A set of four means every
        // index was reached.
        while (p.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(4, played.size());
        assertSame(first, p.getItem(0));
        int last = p.getCurrentIndex();
        assertTrue(p.previous());
        // previous followed by a MANUAL advance lands on the same index, so the shuffled order is
        // stored rather than drawn again.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, p.getCurrentIndex());
    }

    @Test
    public void jsonRoundTripKeepsTheSavedTime() throws Exception {
        Playlist p = playlist();
        p.folder = "music";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // A fixed time lets the test see whether the re-save keeps it instead of stamping a new
        // one.
        p.timestamp = 1000;
        new Playlist.PlaylistLoader(p).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist q = loader.getPlaylist(context);
        // a re-save keeps the time, so the playlist still ages
        new Playlist.PlaylistLoader(q).save(context, "p.json");
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(1000, loader.timestamp);
        q = loader.getPlaylist(context);
        assertEquals(p.id, q.id);
        assertEquals(p.name, q.name);
        assertEquals("music", q.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(4, q.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(q.getItem(i).isSameTrack(p.getItem(i)));
            assertEquals(p.getItem(i).type, q.getItem(i).type);
        }
        assertTrue(q.getItem(0).isAsset());
        assertTrue(q.getItem(2).isDownloadable());
        assertTrue(q.getItem(3).type.isLiveStream() && q.getItem(3).isRemote() && !q.getItem(3).isDownloadable());
        // Writing the live-stream item and reading it back from position 0 checks its Parcelable
        // form.
        Parcel parcel = Parcel.obtain();
        q.getItem(3).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSameTrack(q.getItem(3), AudioItem.CREATOR.createFromParcel(parcel)));
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(context, "none.json"));
    }

    @Test
    public void expandableOnlyWithTypesAndFiles() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio477233_track_types, R.array.Audio477233_track_files));
        // A types array id of 0 makes the arrays not expandable.
        assertFalse(Playlist.isExpandable(context, 0, R.array.Audio477233_track_files));
    }
}
