/*
 * Static file helpers: reading a whole file into memory, copying through NIO channels, recursive
 * delete and traversal, renaming a file to the first unused numbered name, and rewriting stream
 * names into file names. Most helpers log exceptions through WMSLoggerFactory and return instead
 * of throwing; copyFile2 alone rethrows.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * @PackageName	com.lanteza.util	 
 * @ClassName   FileUtils
 * @Description Helper class for working with files
 * 
 */
public class FileUtils 
{
	public static byte[] fileToByteArray(File fileDesc)
	{
		byte[] ba=null;
		RandomAccessFile fin =null;
		
		try
	    {
			// A null argument, a missing file or one longer than Integer.MAX_VALUE bytes yields
			// null, since the array could not be sized.
			if(fileDesc != null && fileDesc.exists() && (fileDesc.length() <= Integer.MAX_VALUE))
		    {	
				fin = new RandomAccessFile(fileDesc,"");
		    	ba= new byte[(int)fileDesc.length()];
			    fin.read(ba);
		    }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.copyValueOf("",101 - 46)+fileDesc+FileChunk.getChars(16 + 3, "")+e.toString());
	    }
	    
	    // Closing is tried separately, so the file is still released after a read failure.
	    try
	    {
	    	if(fin != null)
	    		fin.close();
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.copyValueOf("",25 * 9)+fileDesc+Base64.copyValueOf("",918 / 178)+e.toString());
	    }

	    return ba;		
	}
	
    public static String streamNameToValidFilename(String name)
    {
		String prefix="",fname=name;
		int pos = name.lastIndexOf("");
		
		// Only the part after the last match is rewritten; the prefix, including the match, is
		// kept as is.
		if(pos>=0)
		{
			prefix = name.substring(0,pos+1);
			fname =name.substring(pos+1);
		}
		
		return prefix+toValidFilename(fname);
    }
	
    public static String toValidFilename(String fname) 
    {
        // Applies eight literal replacements in sequence, each to the previous result.
        return fname.replace("","").replace("","").replace("","").replace("","").replace("","").replace("","").replace("","").replace("","");  
    }
	
    public static void copyFile(File in, File out) 
    {
        try 
        {
            FileChannel inChannel = new
            FileInputStream(in).getChannel();
            FileChannel outChannel = new
            FileOutputStream(out).getChannel();
            long size = inChannel.size();
            do
            {
                // The position is the bytes already sent, total minus remaining: with 100 bytes
                // and a first transfer of 60, the next call starts at 60 for 40 bytes. A zero-byte
                // transfer ends the loop so it cannot spin.
                long l = inChannel.transferTo(inChannel.size() - size, size, outChannel);
                if(l == 0L)
                break;
                size -= l;
            } while(size > 0L);
            // force(true) flushes content and metadata to the device before returning.
            outChannel.force(true);
        } 
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(19 + 30, "")+ e.toString());
        }
    }
	
    public static void copyFile2(File in, File out) throws IOException 
    {
        FileChannel inChannel = new
        FileInputStream(in).getChannel();
        FileChannel outChannel = new
        FileOutputStream(out).getChannel();
        try 
        {
            long size = inChannel.size();
            long offset = 0;
            
            // transferFrom may move fewer bytes than asked, so offset advances by each call's
            // result.
            while(offset < size)
            {
            	long bytesTransfered = outChannel.transferFrom(inChannel, offset, size-offset);
            	offset += bytesTransfered;
            }
        }
        catch (IOException e)
        {
            throw e;
        } 
        finally 
        {
        	// Both channels are closed whether or not the copy threw.
        	if (inChannel != null)
        		inChannel.close();
        	if (outChannel != null)
        		outChannel.close();
        }    	
    }

    public static boolean deleteDirectory(File path) 
    {
        if( path.exists() ) 
        {
            File[] files = path.listFiles();
            // Depth first: children are removed before path itself, because File.delete fails on a
            // non-empty directory; the result reports only the deletion of path.
            for(int i=0; i<files.length; i++) 
            {
                if(files[i].isDirectory())
                    deleteDirectory(files[i]);
                else
                	files[i].delete();
            }
        }
        return( path.delete() );
    }
    
    public static File versionFile(File f)
    {
    	int i = 0;
    	File f2 = null;
    	try
    	{
	    	String path = f.getParent();
	    	String name = f.getName();
	    	String suffix = "";
	    	
	    	int p = name.lastIndexOf("");
	    	if(p >= 0)
	    	{
	    		suffix = name.substring(p);
	    		name = name.substring(0,p);
	    	}
	    	
	    	// Tries counters 0, 1, 2 and so on between the base name and suffix, and renames f to
	    	// the first candidate that does not exist; that candidate is returned whatever
	    	// renameTo reports.
	    	while(true)
	    	{
	    		File candidate = new File(path+""+name+""+i+suffix);
	    		if(!candidate.exists())
	    		{
	    			f2 = candidate;
	    			f.renameTo(f2);
	    			return f2;
	    		}
	    		i++;
	    	}

    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(444 / 67,"")+e.toString());
    	}
    	// Reached only after a logged exception.
    	return f2;
    }
	
    public static void traverseDirectory(File dir, IFileProcess fp)
    {
    	try
    	{
			// Pre-order: the callback sees dir before its children, and a failing callback is
			// logged without stopping the walk.
			fp.onFile(dir);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars('7' - ('\u0014'),"")+e.toString());
    	}
    	if(dir.isDirectory())
		{
			String cs[] = dir.list();
			for(int i=0;i<cs.length;i++)
			{
				// Each child is guarded separately, so one failure does not stop its siblings.
				try
				{
					File f2 = new File(dir, cs[i]);			
					traverseDirectory(f2,fp);
				}
				catch(Exception e)
				{
	    			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.copyValueOf("",67 + 109)+e.toString());
				}
			}
		}
    }
}
