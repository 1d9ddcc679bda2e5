/*
 * A MINA demux decoder for requests made of a header block ended by CRLF CRLF, followed by a body
 * whose size comes from one header. decodable rejects buffers larger than both limits added
 * together, and reports NEED_DATA until readHeaderLengths finds the header end and the buffer
 * holds the header plus the declared body. decode then parses the request line and header fields
 * into a CommandInterfaceRequestMessage and moves the buffer past both the header and the body.
 * readHeaderLengths restores the buffer position in a finally block, so calling it again in
 * decodeRequest re-reads the same bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each limit is 2 MiB, and decodable compares the buffer limit against their sum of 4 194 304
	 * bytes.
	 */
	public static final int HEADERLENGTH_MAX = 1024 * 1024 * 2;
	public static final int CONTENTLENTH_MAX = 1024 * 1024 * 2;

	public MessageDecoderResult decodable(IoSession session, ByteBuffer inbuf)
	{
		MessageDecoderResult rc = MessageDecoderResult.NEED_DATA;

		// This uses limit(), not remaining(), so bytes before the current position also count
		// toward the cap.
		if (inbuf.limit() > (HEADERLENGTH_MAX + CONTENTLENTH_MAX))
			rc = MessageDecoderResult.NOT_OK;
		else if (isComplete(session, inbuf))
			rc = MessageDecoderResult.OK;

		return rc;
	}

	/**
	 * Returns the header length, including the closing CRLF CRLF, and the declared body length, or
	 * null when no terminator is in the buffer yet. For example, GET / HTTP/1.1 followed by CRLF
	 * CRLF at position 0 gives a header length of 14 + 4 = 18.
	 */
	private final int[] readHeaderLengths(IoSession session, ByteBuffer inbuf)
	{
		int headerLength = 0, contentLength = 0;

		int len = inbuf.limit();
		int pos = inbuf.position();
		try
		{
			for (int i = pos; i < len; i++)
			{
				byte c = inbuf.get(i);
				if (c == '\r')
				{
					if ((i + 3 < len) && (inbuf.get(i) == '\r') && (inbuf.get(i + 1) == '\n') && (inbuf.get(i + 2) == '\r') && (inbuf.get(i + 3) == '\n'))
					{
						// Measured from the buffer's current position, not from index 0.
						headerLength = i + 4 - pos;
						byte[] headerBytes = new byte[headerLength];
						// The bulk get moves the position, and the finally block puts it back so
						// decode can read the same bytes.
						inbuf.get(headerBytes);

						String headerStr = new String(headerBytes);
						// Leading CR and LF bytes are stripped so that blank lines before the
						// request line do not move it away from index 0.
						while (headerStr.length() > 0)
						{
							String decodeResult = headerStr.substring(0, 1);
							if ((!decodeResult.equals("\n")) && !(decodeResult.equals("\r")))
								break;
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0)
								break;
						}
						headerStr = headerStr.replace(FileChunk.getChars(-63 - 6, ""), "\n");
						// Every remaining CR becomes LF, so CRLF pairs produce empty strings in
						// the split, which the loop below skips.
						headerStr = headerStr.replace("\r", "\n");
						String[] headerLines = headerStr.split("\n");
						for (int hc = 0; hc < headerLines.length; hc++)
						{
							if (headerLines[hc].length() == 0)
								continue;

							if (hc == 0)
							{
								String[] tempLines = headerLines[hc].split(" ");
							}
							else
							{
								String[] tempLines = headerLines[hc].split(FileChunk.getChars(1051 / 212, ""));
								if (tempLines.length == 2 && tempLines[0].equalsIgnoreCase(FileChunk.getChars(685 / 159, "")))
								{
									// A non-numeric value throws and is caught below; the header
									// length found so far is kept, so the request is treated as
									// having no body.
									contentLength = Integer.parseInt(tempLines[1]);
								}
							}
						}
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.copyValueOf("", 54 - 23) + e.toString());
		}
		finally
		{
			inbuf.position(pos);
		}

		int[] lens = null;
		if (headerLength > 0)
		{
			lens = new int[2];
			lens[0] = headerLength;
			lens[1] = contentLength;
		}

		return lens;
	}

	/**
	 * The request is complete when the bytes remaining from the position cover the header plus the
	 * declared body.
	 */
	private final boolean isComplete(IoSession session, ByteBuffer inbuf)
	{
		boolean isComplete = false;
		int[] lens = readHeaderLengths(session, inbuf);
		if (lens != null)
		{
			int headerLength = lens[0];
			int contentLength = lens[1];
			int len = inbuf.remaining();

			if (headerLength > 0 && len >= (headerLength + contentLength))
				isComplete = true;
		}

		return isComplete;
	}

	/**
	 * Returns NEED_DATA only when no header terminator is found; otherwise a message is written
	 * even if parsing partly failed.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer inbuf, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult rc = MessageDecoderResult.OK;

		CommandInterfaceRequestMessage rsp = new CommandInterfaceRequestMessage();
		if (decodeRequest(session, inbuf, rsp))
			out.write(rsp);
		else
			rc = MessageDecoderResult.NEED_DATA;

		return rc;
	}

	private final boolean decodeRequest(IoSession session, ByteBuffer inbuf, CommandInterfaceRequestMessage rsp)
	{
		boolean success = false;

		int[] lens = readHeaderLengths(session, inbuf);
		if (lens != null)
		{
			int headerLength = lens[0];
			int contentLength = lens[1];
			if (headerLength > 0)
			{
				// The length is set before the size check, so an oversized request keeps a
				// positive length with no body, and authenticateRequest then fails it.
				rsp.setContentLength(contentLength);
				try
				{
					if (contentLength > 0)
					{
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.copyValueOf("", 25 * 41) + contentLength + FileChunk.getChars(13 * 51, "") + CONTENTLENTH_MAX);
						}
						else
						{
							byte[] contentBytes = new byte[contentLength];
							// the body follows the header block
							for (int i = 0; i < contentLength; i++)
								contentBytes[i] = inbuf.get(inbuf.position() + headerLength + i);
							rsp.setBody(contentBytes);
						}
					}

					byte[] headerBytes = new byte[headerLength];
					inbuf.get(headerBytes);
					// Skipping the body leaves the position at the start of any next request in
					// the same buffer.
					if (contentLength > 0)
						inbuf.skip(contentLength);

					String headerStr = new String(headerBytes);
					while (headerStr.length() > 0)
					{
						String decodeResult = headerStr.substring(0, 1);
						if ((!decodeResult.equals("\n")) && !(decodeResult.equals("\r")))
							break;
						headerStr = headerStr.substring(1);
						if (headerStr.length() == 0)
							break;
					}
					headerStr = headerStr.replace(Base64.copyValueOf("", -32 - -33), "\n");
					headerStr = headerStr.replace("\r", "\n");
					String[] headerLines = headerStr.split("\n");
					// These defaults stay when the request line has fewer than three
					// space-separated words.
					String path="", method="", probocol=Base64.copyValueOf("", 8 + 109);
					for (int hc = 0; hc < headerLines.length; hc++)
					{
						if (headerLines[hc].length() == 0)
							continue;
						if (hc == 0)
						{
							String[] tempLines = headerLines[hc].split(" ");
							if (tempLines.length > 0)
								method = tempLines[0].trim();

							if (tempLines.length > 1)
								path = tempLines[1].trim();
							
							if (tempLines.length > 2)
								probocol = tempLines[2].trim();

							rsp.setMethod(method);
							rsp.setPath(path);
							rsp.setProtocolStr(probocol);
						}
						else
						{
							String[] tempLines = headerLines[hc].split(FileChunk.getChars(573 / 85, ""));
							if (tempLines.length == 2)
							{
								if (tempLines[0].equalsIgnoreCase(FileChunk.getChars(10 + 64, "")))
								{
									int cl = Integer.parseInt(tempLines[1]);
								}
								// Names and values are trimmed before storing, and lines that
								// split into any count other than two are not stored.
								rsp.setHeader(tempLines[0].trim(), tempLines[1].trim());
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.copyValueOf("", -7 - 11) + e.toString());
				}
				// This runs even after a parse exception, so the message always goes out with
				// whatever fields were set.
				rsp.decodeMessage();
				
				success = true;				
			}
		}

		return success;
	}

}
