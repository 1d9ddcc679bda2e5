/*
 * Drives the frame counters of TranscoderSessionVideo by hand. The decoder ring counts frames sent
 * and frames freed, and gives the next frame index, or -1 when the ring is full. The encoder ring
 * also keeps, per frame, a count of encoders still working on it. Returned indices keep rising
 * past the ring size: with two frames, the third index handed out is 2.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class TranscoderSessionVideoTest
{
	// the decoder's frame ring as TranscoderWorkerVideoDecoder fills it and TranscoderWorkerVideoScaler frees it
	@Test
	public void decodedFrameHoldsTheDecoderUntilTheScalerMovesItOn()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setDecoderTotalFrames(2);
		// One queued packet makes decoder work wait, but only while a frame is free.
		session.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(9, 1, 9)));
		assertTrue(session.isDecoderWorkWaiting());

		for (int frame = 0; frame < 2; frame++)
		{
			assertEquals(frame, session.getDecoderNextFrame());
			session.incDecoderSentFrames();
		}
		// both frames of the ring wait for the scaler: the queued packet waits too
		assertEquals(-1, session.getDecoderNextFrame());
		assertFalse(session.isDecoderWorkWaiting());

		session.incDecoderCurrentFrame();
		assertEquals(2, session.getDecoderNextFrame());
		assertTrue(session.isDecoderWorkWaiting());

		// the scaler cannot free more frames than were decoded
		session.incDecoderCurrentFrame();
		session.incDecoderCurrentFrame();
		session.incDecoderSentFrames();
		session.incDecoderSentFrames();
		assertEquals(-1, session.getDecoderNextFrame());
	}

	// the encoders' frame ring in the order TranscoderWorkerVideoScaler drives it: send a frame, then count its
	// encoders; a frame is free again once every encoder marked it done, and only in order
	@Test
	public void scaledFrameIsHeldUntilEveryEncoderIsDone()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setEncoderTotalFrames(2);
		for (int frame = 0; frame < 2; frame++)
		{
			assertEquals(frame, session.getEncoderNextFrame());
			session.incEncoderSentFrames();
			// Each frame is sent first and then given a count of two encoders.
			session.addEncoderFrameCounter(frame, 2);
		}
		assertEquals(-1, session.getEncoderNextFrame());

		session.markEncoderFrameDone(1);
		session.markEncoderFrameDone(1);
		// Frame 1 is fully done but frame 0 still has one encoder, so the ring stays full; after
		// frame 0's second done a frame is free again and index 2 is handed out.
		session.markEncoderFrameDone(0);
		// frame 0 still has an encoder, so frame 1 cannot go back before it
		assertEquals(-1, session.getEncoderNextFrame());
		session.markEncoderFrameDone(0);
		assertEquals(2, session.getEncoderNextFrame());
	}
}
