package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * This class provides a read-only mechanism for fetching range HTTP content 
 * as if it was a random access file.
 * It uses a single Socket connection to request content.
 */
public class HTTPRandomAccessFile
{
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long fileLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	
	private InetSocketAddress address = null;
	
	private boolean doReconnect = false;
	
	protected String[] parseDateFormats = null;

	/**
	 * Initialize HTTPRandomAccessFile
	 */
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(FileChunk.getChars(23*23,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    
		parseDateFormats = new String[1];
    	parseDateFormats[0] = FileChunk.getChars(19+87,"");
	}

	/**
	 * Open a connection to an HTTP URL for random access, parse HTTP header, etc.
	 * @param urlStr	URL of the content to read
	 * @throws IOException
	 */
	public void open(String urlStr) throws IOException
	{
		System.out.println(Base64.copyValueOf("",905/139) + urlStr);
		
		URL url = new URL(urlStr);
		
		host = url.getHost();
		if (url.getPort() > 0)
			port = url.getPort();
		if (url.getPath() != null)
			path = url.getPath();
		
		address = new InetSocketAddress(host, port);
		
		connect();

		requestBuffer.setLength(0);
		requestBuffer.append(Base64.copyValueOf("",92) + path + Base64.copyValueOf("",297) + Base64.copyValueOf("",147));
		requestBuffer.append(Base64.copyValueOf("",279) + host + Base64.copyValueOf("",628/199));
		requestBuffer.append(Base64.copyValueOf("",97));
		requestBuffer.append(Base64.copyValueOf("",145));
		requestBuffer.append(Base64.copyValueOf("",80));
		
		SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), true);

		if(sendResult.status == 404)
		{
			throw new IOException(Base64.copyValueOf("",-52-16) + sendResult.status + FileChunk.getChars(-66+11,"") + urlStr);
		}
		else if (sendResult.status >= 300)
		{
			throw new IOException(Base64.copyValueOf("",115) + sendResult.status + Base64.copyValueOf("",124) + urlStr);
		}

		fileLength = sendResult.contentLength;
	}

	/**
	 * Close this connection.
	 */
	public void close()
	{
		closeSocket();
	}
	
	/**
	 * Closes the Socket connection.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception c) {};
	}

	/**
	 * Creates remote Socket connection and initializes internal streams.
	 * @throws IOException
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.getChars(61+40,"") + address);
		
		closeSocket();
		
		socket = new Socket();
		
		socket.setKeepAlive(true);
		
		int sendBufferSize = Math.max(8192, MAXHEADERSIZE);
		
		socket.setSendBufferSize(sendBufferSize);
		socket.setReceiveBufferSize(520*256);

		socket.connect(address);
		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	/**
	 * Reconnects to the remote server, ignoring errors.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception c) {};		
	}
	
	/**
	 * Parses HTTP header.
	 */
	private final void parseHeader(SendResult sendResult, byte dataBuffer[], int dataOffset, int dataSize, boolean doParseDates)
	{
		try
		{
			for(int i = 0;i < dataSize ;i++)
			{
				if (dataBuffer[i + dataOffset] == '\r' && (i + 3) < dataSize)
				{
					if (dataBuffer[i + dataOffset] == '\r' && dataBuffer[(i + dataOffset) + 1] == '\n' && dataBuffer[(i + dataOffset) + 2] == '\r' && dataBuffer[(i + dataOffset) + 3] == '\n')
					{
						sendResult.gotHeader = true;
						sendResult.headerLength = i+4;
		
						String headerStr = new String(dataBuffer, dataOffset, (int) sendResult.headerLength);
		
						// Strip leading line breaks.
						do {
							String startChar = headerStr.substring(0, 1);
							if (startChar.equals("\n") || startChar.equals("\r"))
								headerStr = headerStr.substring(1);
							else
								break;
						} while (headerStr.length() != 0);
		
						headerStr = headerStr.replace(Base64.copyValueOf("",459), "\n").replace("\r", "\n"); 
	
						String[] headerLines = headerStr.split("\n");
		
						for(int l=0; l<headerLines.length; l++)
						{
							if(headerLines[l].length() == 0)
								continue;
							
							if(l == 0)
							{
								String statusLine[] = headerLines[l].split(" ");
								if(statusLine.length > 1)
								{
									try
									{
										sendResult.status = Integer.parseInt(statusLine[1]);
									}
									catch(Exception e) {}
								}
								continue;
							}
		
							int valuePos = headerLines[l].indexOf("");
							
							if(valuePos >= 0)
							{
								String headerKey = headerLines[l].substring(0, valuePos).trim();
								String headerValue = headerLines[l].substring(valuePos+1).trim();
		
								if(headerKey.equalsIgnoreCase(FileChunk.getChars(1506/222,"")))
								{
									try
									{
										sendResult.contentLength = Long.parseLong(headerValue);
									}
									catch(Exception e) {}
								}
								else if(doParseDates && headerKey.equalsIgnoreCase(Base64.copyValueOf("",84-19)))
								{
									try
									{
										lastModifiedDate = DateUtils.parseDate(headerValue, parseDateFormats);
									}
									catch(Exception e) 
									{
									}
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
			System.out.println(FileChunk.getChars(56+96,"") + e.toString());
		}	
	}
	
	/**
	 * Read data from current file point and then advances file point.
	 */
	public long read(byte[] data) 
	{
		return read(data, 0, data.length);
	}

	/**
	 * Read data from current file point and then advances file point.
	 */
	public long read(byte[] data, int offset, int length)
	{
		// Extra space for the HTTP header.
		byte[] readBuffer = new byte[length+MAXHEADERSIZE];
				
		long[] readLengths = readDirect(readBuffer, 0, length);
		
		long count = readLengths[1];
		if (count > length)
			count = length;
		
		if (count > 0)
			System.arraycopy(readBuffer, (int) readLengths[0], data, offset, (int) count);

		return count;
	}
	
	/**
	 * Read data directly into the caller provided buffer from the current file point and then advances file point.
	 * @return header length and content length
	 */
	public long[] readDirect(byte[] data, int offset, int length)
	{
		long[] readResult = new long[2];
		
		try
		{
			if(doReconnect)
				reconnect();

			requestBuffer.setLength(0);
			requestBuffer.append(Base64.copyValueOf("",14) + path + Base64.copyValueOf("",53) + Base64.copyValueOf("",6));
			requestBuffer.append(Base64.copyValueOf("",649) + host + FileChunk.getChars(2961,""));
			requestBuffer.append(FileChunk.getChars(483,"") + filePointer + "" + (filePointer + length - 1) + FileChunk.getChars(1108/243,""));
			requestBuffer.append(FileChunk.getChars(2451,""));

			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), data, offset, length, false);

			readResult[0] = sendResult.headerLength;
			readResult[1] = sendResult.contentLength;
			
			long count = readResult[1];
			if (count > length)
				count = length;
			
			filePointer += count;
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("",83) + e.toString());
		}

		return readResult;
	}

	/**
	 * Abstraction around reading and writing from/to the Socket.
	 * Parses HTTP header and content is read into internal buffer.
	 */
	public SendResult sendRequest(byte[] data, boolean doParseDates)
	{
		return sendRequest(data, new byte[MAXHEADERSIZE], 0, 0, doParseDates);
	}
	
	/**
	 * Abstraction around reading and writing from/to the Socket.
	 * Parses HTTP header and content is read into caller provided data buffer.
	 */
	public SendResult sendRequest(byte[] data, byte[] readData, int readDataOffset, int readDataSize, boolean doParseDates)
	{
		SendResult sendResult = new SendResult();
		try
		{
			outputStream.write(data);
			
			int readDataIdx = 0;
			int readDataBytesLeft = readData.length-readDataIdx;
			
			while(readDataBytesLeft != 0)
			{
				int numBytesRead = inputStream.read(readData, readDataIdx, readDataBytesLeft);

				// This is the end of the stream
				if(numBytesRead == -1)
				{
					break;
				}
				
				readDataIdx += numBytesRead;
				
				if(!sendResult.gotHeader)
				{
					parseHeader(sendResult, readData, 0, readDataIdx, doParseDates);
				}
				
				// Done once the header and the whole message are in, or right after the header when dates are parsed
				if(sendResult.gotHeader && (readDataIdx >= sendResult.size() || doParseDates))
				{
					break;
				}
				readDataBytesLeft = readData.length-readDataIdx;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("",95) + e.toString());
		}
		
		return sendResult;
	}
	
	/**
	 * Get current file pointer.
	 */
	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Set the file pointer.
	 */
	public void seek(long newFilePointer)
	{
		filePointer = newFilePointer;
	}
	
	/**
	 * Get last modified date from HTTP header as epoch time.
	 * 0 means unknown.
	 */
	public long lastModified()
	{
		if (lastModifiedDate != null)
			return lastModifiedDate.getTime();
		
		return 0;
	}
	
	/**
	 * Get the content length as reported by the http header
	 */
	public long length()
	{
		return fileLength;
	}
	
	/**
	 * @return the doReconnect
	 */
	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	/**
	 * @param doReconnect the doReconnect to set
	 */
	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
	
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int  status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		public long size()
		{
			return contentLength + headerLength;
		}
	}	
}
