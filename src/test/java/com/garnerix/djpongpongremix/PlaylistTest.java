/*
 * Checks Playlist navigation on Audio624714's seven shipped entries: how advance and playPrevious
 * move the current index under each repeat mode, and how shuffle orders the tracks.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	
	/** Audio624714's shipped entries as they are (7 tracks). */
	private Playlist shipped()
	{
		return new Playlist.PlaylistExpander(context).setResources(context, R.array.Audio624714_track_files, R.array.Audio624714_track_titles, R.array.Audio624714_track_descriptions, R.array.Audio624714_track_types).build();
	}
	
	@Test
	public void advanceAndPlayPreviousFollowTheRepeatMode()
	{
		final Playlist list = shipped();
		// On a fresh list, a manual advance lands on row 0, and nothing comes before row 0.
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.playPrevious());
		list.setCurrentIndex(6);
		// Under the default repeat mode, completing the last row (6) ends play and keeps the
		// index.
		assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(6, list.getCurrentIndex());
		assertTrue(list.playPrevious());
		assertEquals(5, list.getCurrentIndex());
		
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays row 5 when the track completes; a MANUAL advance still moves on to 6.
		assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(5, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(6, list.getCurrentIndex());
		
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 6 to 0 on completion, 0 back to 6.
		assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.playPrevious());
		assertEquals(6, list.getCurrentIndex());
	}
	
	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
	{
		final Playlist list = shipped();
		list.setCurrentIndex(4);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		final Set<Integer> played = new HashSet<>();
		played.add(4);
		// From row 4, six advances must reach six new rows before advance returns false, giving
		// all 7 rows.
		while (list.advance(Playlist.AdvanceReason.COMPLETED))
		{
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(7, played.size());
		// Six steps back retrace the shuffled order to row 4; a seventh is refused.
		for (int i = 0; i < 6; i++)
		{
			assertTrue(list.playPrevious());
		}
		assertEquals(4, list.getCurrentIndex());
		assertFalse(list.playPrevious());
	}
}
