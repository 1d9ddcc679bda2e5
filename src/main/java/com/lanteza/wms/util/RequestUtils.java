/*
 * Writes a diagnostic dump of a request packet to a new text file under the virtual host's home
 * path. The file holds header lines for the host, the client's application and instance, stream
 * counters and the request object, each where present. These are followed by a hex dump of the
 * first len bytes, with the row holding curPos marked. Failures are logged and never thrown to the
 * caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String type, byte[] bytes, int len, int curPos, IVHost vhost, Client client, IMediaStream stream, AMFObj req, String info)
	{
		try
		{
			String homeDir = vhost.getHomePath();
			
			Date date = new Date();
			FastDateFormat fmt = FastDateFormat.getInstance(Base64.copyValueOf("", 57 * 43), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The file name combines the home path, the caller's type and the current time,
			// formatted in the system default time zone and locale.
			String fileBaseName = homeDir + FileChunk.getChars(42 - 6, "")+type+FileChunk.getChars(1035 / 162, "") + fmt.format(date);
			
			File logDir = new File(homeDir + Base64.copyValueOf("", 184 / 61));
			// mkdir creates only the last directory level; if it fails, opening the file below
			// throws and the dump is logged as an error.
			if (logDir.exists() == false)
				logDir.mkdir();
			
			// pick a file name that does not exist yet
			int seq = 0;
			File outputFile = new File(fileBaseName + FileChunk.getChars(-54 - -33, ""));
			// When the name is taken, a sequence number starting at 1 is inserted and raised until
			// an unused name is found, so earlier dumps are not overwritten.
			while (outputFile.exists())
			{
				seq+=1;
				outputFile = new File(fileBaseName + "" + seq + "" + FileChunk.getChars(7 * 19, ""));
			}
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(outputFile, false));
			
	    	printWriter.println(Base64.copyValueOf("", -21 + 111) + vhost.getName());
	    	
			// Client lines are written only when a client is given, and the application lines only
			// when that client has an app instance; stream and request lines likewise depend on
			// their arguments.
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
		    		printWriter.println(Base64.copyValueOf("", 102 / 32) + client.getApplication().getName());
					printWriter.println(FileChunk.getChars(198 / 45, "") + client.getAppInstance().getName());
				}

				printWriter.println(Base64.copyValueOf("", 1182 / 225) + client.getClientId());
			}

			if (stream != null)
			{
				printWriter.println(FileChunk.getChars(41 * 51, "") + stream.getSrc());
				printWriter.println(Base64.copyValueOf("", -1 - -31) + stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				printWriter.println(Base64.copyValueOf("", -66 - 19) + stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				printWriter.println(Base64.copyValueOf("", 772 / 157) + stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
        	
			if (req != null)
			{
				printWriter.println(FileChunk.getChars(-26 - -12, "") + req.toString());
			}
	    	
	    	printWriter.println(FileChunk.getChars(17 * 17, "") + len);
	    	printWriter.println(FileChunk.getChars(-26 - -62, "") + curPos);
	    	printWriter.println(Base64.copyValueOf("", 17 * 29) + info);
	    	printWriter.println("");
	    	
	    	// Copying exactly len bytes limits the dump to the valid part of the buffer; a len
	    	// larger than bytes.length throws and ends the dump in the catch block.
	    	byte[] copy = new byte[len];
	    	System.arraycopy(bytes, 0, copy, 0, len);
	    	
			// mark the row holding the current position
			int errrow = (curPos / 16);
			String frm = DebugUtils.formatBytes(copy);
			String[] frmParts = frm.split("\n");
			for(int p=0; p<frmParts.length; p++)
			{
				String pre = "";
				if (p == errrow)
					pre = ""+Integer.toHexString(curPos % 16)+"";
				else
					pre = FileChunk.getChars(826 / 168, "");
				printWriter.println(pre+frmParts[p]);
			}
	    	
	    	
			printWriter.close();
		}
		catch(Exception e)
		{
			// Errors are logged under the RequestProcessData logger, not under this class.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(988 / 222, "") + e.toString());
			e.printStackTrace();
		}
		
	}
}
