/*
 * Plays one bundled MP3 at a time and keeps a volume from 0 to 100 that each new player takes on.
 * It also reports whether the current track is still playing, which the game uses to time its
 * stages.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One static player at a time. init must run before playTrack and isTrackPlaying, which use midlet
 * and trackLengths.
 */
public final class SoundManager {

	private static int volume = 60;
	private static int[] trackLengths;
	private static Player player;
	private static VolumeControl volumeControl;
	/**
	 * Set to -1 when nothing is playing. stopTrack resets it, so isTrackPlaying then returns
	 * false.
	 */
	private static int currentTrack = -1;
	private static long trackStartTime = -1L;
	private static Midlet midlet;

	/**
	 * Clamps the volume to 0 to 100. From the default 60, four volumeUp calls reach 100 and a
	 * fifth leaves it there.
	 */
	private static void applyVolume(int level) {
		volume = level;
		if (level > 100) {
			volume = 100;
		}

		if (volume < 0) {
			volume = 0;
		}

		try {
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		} catch (Throwable e) {
			;
		}

	}

	public static void volumeUp() {
		applyVolume(volume + 10);
	}

	public static void volumeDown() {
		applyVolume(volume - 10);
	}

	public static void playTrack(int track) {
		stopTrack();
		if (track >= 0 && track < 7) {
			currentTrack = track;
			// The start time is taken before the player is built, so the known length counts from
			// this call even if loading is slow or fails.
			trackStartTime = System.currentTimeMillis();

			String path = null;
			switch (track) {
			case 0:
				path = "/click_s.mp3";
				break;
			case 1:
				path = "/click_d.mp3";
				break;
			case 2:
				path = "/deathm.mp3";
				break;
			case 3:
				path = "/survived.mp3";
				break;
			case 4:
				path = "/intro.mp3";
				break;
			case 5:
				path = "/shot.mp3";
				break;
			case 6:
				path = "/spin.mp3";
			}

			try {
				player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/mp3");
				player.realize();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(volume);
				}

				player.prefetch();
				player.start();
			} catch (Throwable e) {
				;
			}

		}
	}

	public static void stopTrack() {
		if (player != null) {
			try {
				currentTrack = -1;
				player.stop();
				player.close();
				player = null;
			} catch (Throwable e) {
				;
			}

		}
	}

	// A track counts as playing for its known length, or while the player reports STARTED (400).
	public static boolean isTrackPlaying() {
		if (currentTrack < 0) {
			return false;
		} else if (System.currentTimeMillis() - trackStartTime < trackLengths[currentTrack]) {
			return true;
		} else {
			return player != null && player.getState() == Player.STARTED;
		}
	}

	public static void init(Midlet owner) {
		midlet = owner;
		// Track lengths in milliseconds, indexed by track number as in playTrack.
		trackLengths = new int[7];
		trackLengths[0] = 2844;
		trackLengths[1] = 2448;
		trackLengths[2] = 12060;
		trackLengths[3] = 6228;
		trackLengths[4] = 9648;
		trackLengths[5] = 4644;
		trackLengths[6] = 1728;
	}

}
