/*
 * Prepares one MIDI player per resource up front and plays them by index. Any media error is
 * printed and swallowed, and a player that failed to load is skipped from then on.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// one MIDI player per resource; nothing throws out of it
public final class SoundPlayer {
	public static boolean muted;
	private Player[] players;

	public SoundPlayer(String[] resources) {
		players = new Player[resources.length];
		for (int i = 0; i < resources.length; i++) {
			try {
				players[i] = Manager.createPlayer(getClass().getResourceAsStream(resources[i]), "audio/midi");
				players[i].realize();
			} catch (Exception e) {
				// A failed load leaves a null slot, which play, stop and close all skip.
				e.printStackTrace();
			}
		}
	}

	public final void play(int index, int loopCount) {
		if (muted || players[index] == null) {
			return;
		}
		try {
			Player player = players[index];
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			// Rewinding means a sound always plays from its start, even when it is restarted
			// mid-play.
			player.setMediaTime(0);
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void close(int index) {
		if (players[index] != null) {
			players[index].close();
			// Clearing the slot makes later play calls for this index do nothing.
			players[index] = null;
		}
	}
}
