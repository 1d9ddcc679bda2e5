/*
 * Keeps a running count from the sequence numbers of successive packets; it stays -1 until the
 * first packet of at least 4 bytes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// extends the 16 bit RTP sequence number of each packet into a running 64 bit value
public class RTPSequence
{
	private long value = -1L;
	private int lastSeq = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (len < 4)
			return;

		int seq = ((data[offset+2] & 0xff) << 8) | (data[offset+3] & 0xff);
		if (lastSeq == -1)
			value = seq;
		else
		{
			int delta = seq - lastSeq;
			// Steps are folded into -32768..32767: lastSeq 65535 then seq 0 gives -65535 + 65536 =
			// 1.
			if (delta < -0x8000)
				delta += 0x10000;
			else if (delta > 0x7fff)
				delta -= 0x10000;
			value += delta;
		}
		lastSeq = seq;
	}

	public long longValue()
	{
		return value;
	}
}
