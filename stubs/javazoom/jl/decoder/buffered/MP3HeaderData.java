// Stands in for the header fields record of the changed (buffered) javazoom MP3 decoder the server used; jlayer 1.0.1 lacks it.
package javazoom.jl.decoder.buffered;

// the fields of one MPEG audio frame header, filled by MP3BufferedDecoder
public class MP3HeaderData
{
	// version bits: 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1
	public int h_version = 3;
	// 1, 2 or 3
	public int h_layer = 0;
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;
	public int h_mode_extension = 0;
	// where the caller found the header
	public int h_offset = 0;

	// set by the first (initial) sync, compared by a strict sync
	int syncWord = 0;
	boolean syncSet = false;

	// bits per second that this frame's bitrate index gives
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
