/*
 * Parses the single comma-separated line a Shoutcast statistics page returns into listener counts,
 * status, bitrate and song title. A shared instance of zeros and an empty title stands for no
 * data.
 */
package com.velvodex.seventeen;

/** What a Shoutcast server's statistics page, 7.html, tells about its stream. */
public final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

	/** Non-zero while the stream is online. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/** The numbers in the page's order: current listeners, status, peak, max, unique, bitrate. */
	private ShoutcastInfo(int[] numbers, String songTitle) {
		currentListeners = numbers[0];
		status = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The one instance that means no data; screens compare with it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the page's line, six numbers and the song title (which may hold commas) separated by
	 * commas, inside html and body tags or bare; null when the line is not such a list.
	 */
	static ShoutcastInfo parse(String line) {
		if (line == null) {
			return null;
		}
		String[] values = line.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// An empty page body becomes one empty piece and is refused here.
		if (values.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is kept exactly as sent, without trimming.
		return new ShoutcastInfo(numbers, values[6]);
	}
}
