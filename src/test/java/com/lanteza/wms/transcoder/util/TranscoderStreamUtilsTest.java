/*
 * Loads a bare Overlay element, with no attributes or children, through loadConfigOverlay and
 * checks that exactly one overlay frame reaches the provider.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class TranscoderStreamUtilsTest
{
	// an overlay element with no alignment is still added to the provider
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		Element overlayNode = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		List<TranscoderVideoOverlayFrame> added = new ArrayList<TranscoderVideoOverlayFrame>();

		// The lambda collects every frame handed to the provider, so the size checked below is the
		// number of frames added.
		TranscoderStreamUtils.loadConfigOverlay(overlayNode, (key, frame) -> added.add(frame), new HashSet<Integer>());

		assertEquals(1, added.size());
	}
}
