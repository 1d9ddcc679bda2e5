/*
 * Builds authentication digests by hashing concatenated credential strings with one shared
 * MessageDigest that is created lazily on first use. The generateAuth and generateAuthHTTP
 * variants hash inner parts through generateHash, place them in a fixed order around the
 * destination and optional challenge fields, and hash the result once more; the shorter variants
 * append their parameters directly. All hashing goes through the static md5Digest under md5Lock,
 * because a MessageDigest keeps internal state and must not be used by two threads at once. On
 * failure the hash methods log a warning and return null instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
    /**
     * Created by whichever hash method runs first, with the algorithm name that method passes; all
     * later calls reuse that instance.
     */
    protected static MessageDigest md5Digest = null;
    protected static Object md5Lock = new Object();
    
    public static String generateAuth(String secret,String pubType,String srcAuth,String srcSalt,String src,String dst)
    {
    	// Passes null for challenge, username and opaque, so the challenge test and the challenge
    	// fields are skipped.
    	return generateAuth(secret,pubType,srcAuth,srcSalt,src,dst,null,null,null);
    }
    
    public static String generateAuth(String secret,String pubType,String srcAuth,String srcSalt,String src,String dst,String challenge,String username,String opaque)
    {
    	// The result is hash(hash(srcAuth+src+srcSalt) + dst [+ username + opaque + challenge] +
    	// hash(secret+pubType [+ suffix])). With a non-null challenge, a null username or opaque
    	// is appended as the text null.
    	String temp1 = srcAuth+""+src+""+srcSalt;

    	String temp2 = secret+""+pubType;
    	// The suffix is added to the secret part only when the challenge equals one of two
    	// strings, ignoring case.
    	if (challenge != null && (challenge.equalsIgnoreCase(Base64.copyValueOf("",31 - 2)) || challenge.equalsIgnoreCase(Base64.copyValueOf("",39 - 16))))
    		temp2 = secret+""+pubType+FileChunk.getChars(-49 - -54,"?6789:;<=>? !\"#$%&'()*+,-./012345");
    	
    	temp1 = MD5DigestUtils.generateHash(temp1);
    	temp2 = MD5DigestUtils.generateHash(temp2);

    	String digest = "";
    	digest += temp1+""+dst+"";
    	if (challenge != null)
    	{
        	digest += username+""+opaque+""+challenge+"";
    	}
    	digest += temp2;
    	
    	return MD5DigestUtils.generateHash(digest);
    }

    /**
     * Same layout as the nine-argument generateAuth; the challenge strings tested and the suffix
     * appended come from their own calls here.
     */
    public static String generateAuthHTTP(String secret,String pubType,String srcAuth,String srcSalt,String src,String dst,String challenge,String username,String opaque)
    {
    	String temp1 = srcAuth+""+src+""+srcSalt;
    	String temp2 = secret+""+pubType;
    	if (challenge != null && (challenge.equalsIgnoreCase(FileChunk.getChars(1026 / 215,"")) || challenge.equalsIgnoreCase(Base64.copyValueOf("",19 * 63))))
    		temp2 = secret+""+pubType+Base64.copyValueOf("?6789:;<=>? !\"#$%&'()*+,-./012345",993 / 195);
    	
    	temp1 = MD5DigestUtils.generateHash(temp1);
    	temp2 = MD5DigestUtils.generateHash(temp2);

    	String digest = "";
    	digest += temp1+""+dst+"";
    	if (challenge != null)
    	{
        	digest += username+""+opaque+""+challenge+"";
    	}
    	digest += temp2;
    	
    	return MD5DigestUtils.generateHash(digest);
    }


    /**
     * Only secret+token is hashed first. srcAuth and src are appended as they are, and dst both
     * decides whether the username/opaque segment is included and ends that segment.
     */
    public static String generateAuth(String secret,String token,String srcAuth,String srcSalt,String src,String dst,String username,String opaque)
    {
    	String temp2 = secret+""+token;
    	
    	temp2 = MD5DigestUtils.generateHash(temp2);

    	String digest = "";
    	digest += srcAuth+""+src+"";
    	if (dst != null)
    	{
        	digest += username+""+opaque+""+dst+"";
    	}
    	digest += temp2;
    	
    	return MD5DigestUtils.generateHash(digest);
    }

    /**
     * Like the previous variant, except that the secret is appended as it is instead of being
     * hashed first.
     */
    public static String generateAuth(String secret,String srcAuth,String srcSalt,String src,String dst,String username,String opaque)
    {
    	String digest = "";
    	digest += srcAuth+""+src+"";
    	if (dst != null)
    	{
        	digest += username+""+opaque+""+dst+"";
    	}
    	digest += secret;
    	
    	return MD5DigestUtils.generateHash(digest);
    }

    public static byte[] generateHashBytes(byte[] buf)
    {
        byte[] hash = null;
        try
        {
            synchronized(md5Lock)
            {
                // A failed getInstance leaves md5Digest null, so the next call tries again.
                if (md5Digest == null)
                	md5Digest = MessageDigest.getInstance(FileChunk.getChars(475/84,""));
                hash = md5Digest.digest(buf);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(13*25,"")+e.toString());            
        }
        return hash;
    }

    public static byte[] generateHashBytes(String src)
    {
        byte[] hash = null;
        try
        {
            synchronized(md5Lock)
            {
                if (md5Digest == null)
                	md5Digest = MessageDigest.getInstance(Base64.copyValueOf("",57*15));
                // getBytes uses the platform default charset, so non-ASCII input can hash
                // differently on different machines; a null src throws inside the try, which logs
                // a warning and returns null.
                hash = md5Digest.digest(src.getBytes());
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(29,"")+e.toString());            
        }
        return hash;
    }

    public static String generateHash(String src)
    {
        String ret = null;
        byte[] hash = null;
        try
        {
            synchronized(md5Lock)
            {
                if (md5Digest == null)
                	md5Digest = MessageDigest.getInstance(FileChunk.getChars(966/218,""));
                hash = md5Digest.digest(src.getBytes());
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(512/89,"")+e.toString());            
        }
        // Hex encoding runs outside the lock because it does not use the shared digest.
        if (hash != null)
        	ret = BufferUtils.encodeHexString(hash);
        
        return ret;
    }
}
