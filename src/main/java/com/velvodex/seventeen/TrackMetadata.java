/*
 * Parses ID3 tags from a forward-only stream. It reads the 10-byte ID3v2 header, walks the frames
 * of the tag body picking out artist, album and year, and counts the bytes consumed. When the
 * caller knows the total length, it skips to the last 128 bytes for an ID3v1 tag that fills only
 * fields still null. The helpers decode from byte arrays already read.
 */
package com.velvodex.seventeen;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** The ID3 tags of an audio file that the track-info dialog shows; a field is null when absent. */
public final class TrackMetadata {

	/** The text encodings of ID3v2, by their number. */
	private static final Charset[] ENCODINGS = { Charset.forName("ISO-8859-1"),
			Charset.forName("UTF-16"), Charset.forName("UTF-16BE"), Charset.forName("UTF-8") };

	public final String artist;
	public final String album;
	public final String year;

	private TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the ID3v2 (2.2 to 2.4) tag at the start of a file and, when its length is known
	 * (otherwise -1), the ID3v1 tag in its last 128 bytes, which fills what ID3v2 lacks. Null when
	 * neither gives artist, album or year.
	 */
	static TrackMetadata read(InputStream in, long length) throws IOException {
		DataInputStream data = new DataInputStream(in);
		String artist = null;
		String album = null;
		String year = null;
		byte[] header = new byte[10];
		// A stream shorter than the 10-byte header ends with EOFException.
		data.readFully(header);
		long position = header.length;
		if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
			// Byte 3 is the major version. Version 2 has 6-byte frame headers (3-byte id, 3-byte
			// size), while 3 and 4 have 10-byte ones (4-byte id, 4-byte size, 2 flag bytes). The
			// tag size at bytes 6 to 9 is syncsafe in every version.
			int version = header[3];
			int frameHeader = version == 2 ? 6 : 10;
			byte[] tag = new byte[syncsafe(header, 6)];
			data.readFully(tag);
			position += tag.length;
			// The walk ends at the first zero byte, where padding starts, or when too few bytes
			// remain for a frame header.
			for (int i = 0; i + frameHeader <= tag.length && tag[i] != 0; ) {
				String id = new String(tag, i, version == 2 ? 3 : 4, ENCODINGS[0]);
				// For 2.2 the four bytes from i + 2 cover the id's last byte plus the 3 size
				// bytes, and the mask drops the id byte. Sizes are plain in 2.3 and syncsafe in
				// 2.4.
				int size = version == 2 ? (number(tag, i + 2) & 0xffffff)
						: version == 3 ? number(tag, i + 4) : syncsafe(tag, i + 4);
				i += frameHeader;
				// A frame that is empty or runs past the tag ends the walk rather than reading
				// outside the array.
				if (size < 1 || size > tag.length - i) {
					break;
				}
				switch (id) {
				case "TPE1":
				case "TP1":
					artist = text(tag, i, size);
					break;
				case "TALB":
				case "TAL":
					album = text(tag, i, size);
					break;
				case "TYER":
				case "TYE":
					year = text(tag, i, size);
					break;
				case "TDRC":
					String date = text(tag, i, size);
					// TDRC holds a timestamp, so 2004-05-01 keeps only 2004.
					year = date.length() > 4 ? date.substring(0, 4) : date;
					break;
				}
				i += size;
			}
		}
		if (length >= position + 128) {
			// position counts the bytes already consumed. A 10,000-byte file whose header and
			// ID3v2 tag took 1,034 bytes skips 8,838 bytes to reach its last 128.
			for (long skip = length - 128 - position; skip > 0; ) {
				long skipped = data.skip(skip);
				// skip may move fewer bytes than asked, hence the loop. A result of zero or less
				// is treated as the end of the stream.
				if (skipped <= 0) {
					throw new EOFException();
				}
				skip -= skipped;
			}
			byte[] tag = new byte[128];
			data.readFully(tag);
			if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
				// ID3v1 keeps the title at 3, artist at 33 and album at 63 (30 bytes each) and the
				// year at 93 (4 bytes). Values found in ID3v2 take precedence.
				artist = artist != null ? artist : field(tag, 33, 30);
				album = album != null ? album : field(tag, 63, 30);
				year = year != null ? year : field(tag, 93, 4);
			}
		}
		return artist == null && album == null && year == null ? null
				: new TrackMetadata(artist, album, year);
	}

	/** The big-endian number in four bytes. */
	private static int number(byte[] b, int offset) {
		return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16
				| (b[offset + 2] & 0xff) << 8 | b[offset + 3] & 0xff;
	}

	/** The number in four bytes of seven bits each. */
	private static int syncsafe(byte[] b, int offset) {
		// Each byte contributes its low seven bits, so 00 00 02 01 gives 2 × 128 + 1 = 257.
		return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14
				| (b[offset + 2] & 0x7f) << 7 | b[offset + 3] & 0x7f;
	}

	/** A text frame's first value: an encoding byte, then text up to a terminator or the end. */
	private static String text(byte[] b, int offset, int size) {
		// The low two bits of the encoding byte index ENCODINGS, and bytes 1 to size-1 are decoded
		// as Latin-1, UTF-16 with a byte-order mark, UTF-16BE or UTF-8.
		return cut(new String(b, offset + 1, size - 1, ENCODINGS[b[offset] & 3]));
	}

	/** An ID3v1 field: Latin-1, padded with zeros or spaces; null when blank. */
	private static String field(byte[] b, int offset, int size) {
		String value = cut(new String(b, offset, size, ENCODINGS[0])).trim();
		return value.isEmpty() ? null : value;
	}

	private static String cut(String s) {
		// Cuts at the first NUL, which ends a value or separates several values.
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}
}
