/*
 * init starts each group and then a daemon timer that checks all groups every 100 ms. Each tick
 * sends the groups that are ready, or all of them once the deadline has passed, after which the
 * task cancels itself. shutdown stops the timer before shutting the groups down, so no tick sends
 * a group that is being shut down.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// the name groups of a transcoder stream: each is published once all its members are ready, or when the
// transcoder's name group delay start timeout has passed
public class TranscoderStreamNameGroups
{
	private static final long CHECK_INTERVAL = 100;

	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private Timer sendTimer = null;

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(nameGroups)
		{
			nameGroups.add(nameGroup);
		}
	}

	private List<TranscoderStreamNameGroup> getNameGroupsCopy()
	{
		synchronized(nameGroups)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(final LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Works on a copy, so groups added after init are neither started nor checked by this
		// timer, and the timer never iterates the live list.
		final List<TranscoderStreamNameGroup> groups = getNameGroupsCopy();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcoderStream);

		if (groups.size() <= 0)
			return;

		// The deadline is fixed once, before the timer starts. For example, with a 2000 ms
		// timeout, the first tick at or after 2000 ms sends every group regardless of readiness.
		final long sendBy = System.currentTimeMillis() + liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
		synchronized(nameGroups)
		{
			// A daemon timer does not keep the JVM alive. It is assigned under the list lock, so
			// shutdown sees either no timer or this one.
			sendTimer = new Timer(true);
			sendTimer.schedule(new TimerTask()
			{
				public void run()
				{
					boolean timedOut = System.currentTimeMillis() >= sendBy;
					for (TranscoderStreamNameGroup nameGroup : groups)
					{
						TranscoderStreamNameGroupRediness readiness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(readiness);
						if (timedOut || readiness.isReady())
							nameGroup.send(liveStreamTranscoder);
					}
					// This is TimerTask.cancel, which ends further runs of this task. The timer
					// thread itself stays until shutdown cancels the Timer.
					if (timedOut)
						cancel();
				}
			}, CHECK_INTERVAL, CHECK_INTERVAL);
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(nameGroups)
		{
			if (sendTimer != null)
				sendTimer.cancel();
			sendTimer = null;
		}
		for (TranscoderStreamNameGroup nameGroup : getNameGroupsCopy())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
