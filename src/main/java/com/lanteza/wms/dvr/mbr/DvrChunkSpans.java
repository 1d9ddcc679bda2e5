/*
 * Collects, for one stream identifier, the chunk spans in the order they were added and the gaps
 * in sorted order, and can merge both into one time-ordered listing. The merge relies on spans
 * being added in time order in the chosen scale, since the span list is never sorted.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

// the chunk spans and the gaps of one stream (one bitrate) of a multi bitrate alignment
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * The TreeSet keeps gaps sorted by DvrSpanGap's ordering and drops any gap that compares equal
	 * to one already held.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		this.spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		this.gaps.add(gap);
	}

	public int size()
	{
		return this.spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return this.spans.get(index);
	}

	/**
	 * Returns the live list, so changes made through it alter this object.
	 */
	public List<DvrChunkSpan> getSpans()
	{
		return this.spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return this.gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return this.spans.isEmpty() ? null : this.spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return this.spans.isEmpty() ? null : this.spans.get(this.spans.size() - 1);
	}

	public Long getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	// spans (in their own order) and gaps merged by their start in the given time scale; a span goes before a gap at the same time
	public Collection<?> getSpansAndGaps(DvrTimeScale timeScale)
	{
		List<Object> ret = new ArrayList<Object>();
		Iterator<DvrSpanGap> gapIter = this.gaps.iterator();
		DvrSpanGap gap = gapIter.hasNext() ? gapIter.next() : null;
		for (DvrChunkSpan span : this.spans)
		{
			// Example: spans at 0, 10 and 20 with gaps starting at 10 and 25 give span0, span10,
			// gap10, span20, gap25. The gap at 10 waits because 10 < 10 is false.
			while (gap != null && gap.startTime < span.getTime(timeScale))
			{
				ret.add(gap);
				gap = gapIter.hasNext() ? gapIter.next() : null;
			}
			ret.add(span);
		}
		// Gaps that start after the last span, or all gaps when there are no spans, are appended
		// at the end.
		while (gap != null)
		{
			ret.add(gap);
			gap = gapIter.hasNext() ? gapIter.next() : null;
		}
		return ret;
	}

	@Override
	public String toString()
	{
		return "{identifier:" + this.identifier + " bitrate:" + this.bitrate + " spans:" + this.spans + " gaps:" + this.gaps + "}";
	}
}
