/*
 * Holds one playlist entry: a name, start, length and position index, where only the index can
 * change after construction.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem {
	private String name;
	private int start;
	private int length;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index) {
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		// Each value is appended after a label string from the helper calls, in the order index,
		// name, start, length, and the text ends with a closing brace.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(-50 - 59, "hDywntpioUi{r:!"));
		sb.append(FileChunk.getChars(777, "") + index + ",");
		sb.append(Base64.copyValueOf("", 203) + name + Base64.copyValueOf("/\"", 141));
		sb.append(FileChunk.getChars(316 / 83, "") + start + ",");
		sb.append(Base64.copyValueOf("", 2021) + length + "");
		sb.append("}");
		return sb.toString();
	}
}
