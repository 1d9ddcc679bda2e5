/*
 * Builds the server side of an encrypted handshake. Byte values in the client packet decide where
 * its 128-byte Diffie-Hellman public key sits. The server generates its own key pair from the p
 * and g held by RequestConnectHandshake, writes its public key into the reply buffer buf0, and
 * derives a shared secret from the two keys. That secret keys a Mac over each public key, and the
 * first 16 bytes of each result key the two RC4 ciphers set on the Client. Failures are logged and
 * swallowed, so callers never receive an exception.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{

	/**
	 * Echoes the client's handshake type back unchanged.
	 */
	public byte getServerHandshakeType(byte clientHSType)
	{
		return clientHSType;
	}
	
	/**
	 * Sums the four bytes at positions 1532..1535 past offset as unsigned values (0..1020), then
	 * maps the sum into 772..1403. For example, bytes 10, 20, 30 and 40 sum to 100, giving 100 %
	 * 632 + 772 = 872. The buffer needs at least offset + 1536 bytes.
	 */
	static private int computeDigestOffset(byte[] buf, int offset)
	{
	    int[] offsetTable = new int[4];
	    int j = 0;

	    for (int i = 1532; i <= 1535; i++) {
	        offsetTable[j++] = ((int) buf[offset + i]) & 0xff;
	    }
	    
	    int offset1 = 0;
	    int offset2 = 0;

	    for (int i = 0; i < 4; i++) {
	        offset2 += offsetTable[i];
	    }
	    
	    offset1 = (offset2 % 632) + 772;
	    
	    return offset1;
	}
	
	/**
	 * Uses the same scheme over bytes 768..771, landing in 8..639. For example, bytes 200, 200,
	 * 200 and 100 sum to 700, so 700 % 632 + 8 = 76.
	 */
	static private int computeKeyOffset(byte[] buf, int offset)
	{
	    int[] offsetTable = new int[4];
	    int j = 0;

	    for (int i = 768; i <= 771; i++) {
	    	offsetTable[j++] = ((int) buf[offset + i]) & 0xff;
	    }
	    
	    int offset1 = 0;
	    int offset2 = 0;
	    
	    for (int i = 0; i < 4; i++) {
	        offset2 += offsetTable[i];
	    }
	    
	    offset1 = (offset2 % 632) + 8;
	    
	    return offset1;
	}
	
	/**
	 * Returns the Mac of message under key, or null after logging if getting or initialising the
	 * Mac throws.
	 */
	static private byte[] hmacSha256(byte[] message, byte[] key)
	{
		byte[] data = null;
		
		try
		{
	        Mac mac = Mac.getInstance(Base64.copyValueOf("", 110));
	    	SecretKeySpec HMAC_KEY = new SecretKeySpec(key, Base64.copyValueOf("", 67));
	        mac.init(HMAC_KEY);
	        mac.update(message);
	        data = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.getChars(567, "") + e.toString());
		}
		
		return data;
	}
	
	static private void initRtmpEncryption(Client client, byte[] rcPub, byte[] dhPub, byte[] sharedSecret)
	{
    	try
    	{
	        // The inbound cipher is keyed from the server's own public key and the outbound one
	        // from the peer's. Only the first 16 bytes of each Mac output are used.
	        byte[] outKeyBytes = hmacSha256(dhPub, sharedSecret);
	        IRTMPEncrypt rtmpEncryptIn = new RC4();
	        rtmpEncryptIn.setKey(outKeyBytes,0,16);
	        client.setRTMPEncryptHandlerIn(rtmpEncryptIn);

	        byte[] inKeyBytes = hmacSha256(rcPub, sharedSecret);
	        IRTMPEncrypt rtmpEncryptOut = new RC4();
	        rtmpEncryptOut.setKey(inKeyBytes,0,16);
	        
			// skip the first 1536 bytes of encrypted traffic
	        byte[] temp = new byte[1536];
	        // The encrypted zero bytes are thrown away; only the advanced keystream state is kept.
	        // The inbound cipher gets no such advance here.
	        rtmpEncryptOut.encrypt(temp,0,temp.length);
	        
	        client.setRTMPEncryptHandlerOut(rtmpEncryptOut);
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.copyValueOf("",102) + e.toString());
		}
	}
	
	public void generateServerHandshake(byte[] buf0,Client client,byte[] buf,int offset,int cryptoStatus)
	{
    	try
    	{
        	// The server key's slot in buf0 always comes from the digest-offset rule. cryptoStatus
        	// picks the rule for the peer's key in buf: zero or negative uses the key offset,
        	// positive uses the digest offset.
        	int srvPacketSigOffset = computeDigestOffset(buf0, 0);
        	int srvPacketDHOffset = 0;
        	
        	if (cryptoStatus <= 0)
        		srvPacketDHOffset = computeKeyOffset(buf, offset);
        	else
        		srvPacketDHOffset = computeDigestOffset(buf, offset);

            String result = null;

            BigInteger r = null;
            BigInteger q = null;
            q=RequestConnectHandshake.pHandshake;
            r=RequestConnectHandshake.gHandshake;

            byte[] dhPub = null;
            byte[] rcPub = null;
            byte[] sharedSecret = null;
            
            int srvKeyLen = 128;
            
            // 1023 is the bit length of the random private exponent.
            DHParameterSpec dhSpec = new DHParameterSpec(q,
                    r, 1023);
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(FileChunk.getChars(4, ""));
            keyGen.initialize(dhSpec);
            KeyPair keypair = keyGen.genKeyPair();
 
            // Converting Y to hex and back drops its leading zero bytes, so a short key is
            // left-padded with zeros to 128 bytes. For example, a 127-byte Y is copied starting at
            // index 1.
            byte[] keyBytes = BufferUtils.decodeHexString(((javax.crypto.interfaces.DHPublicKey)
                    keypair.getPublic()).getY().toString(16));

            if (keyBytes==null)
                return;
            if (keyBytes.length<srvKeyLen) {
                dhPub = new byte[srvKeyLen];
                java.lang.System.arraycopy(keyBytes,0,dhPub,srvKeyLen-keyBytes.length,keyBytes.length);
            } else
                dhPub = keyBytes;
            
            java.lang.System.arraycopy(dhPub,0,buf0,srvPacketSigOffset,dhPub.length);
            
            int keyStart = 0;
            // Skips the peer key's leading zero bytes, so temp holds only its significant bytes
            // before it is parsed as a big integer.
            while (buf[keyStart+offset+srvPacketDHOffset]==0) {
                keyStart++;
            }
         
            byte[] temp = new byte[srvKeyLen-keyStart];
            java.lang.System.arraycopy(buf,offset+srvPacketDHOffset+keyStart,temp,0,temp.length);

            KeyFactory keyFactory = KeyFactory.getInstance(Base64.copyValueOf("",6));

            result = BufferUtils.encodeHexString(temp);

            DHPublicKeySpec keySpec = new DHPublicKeySpec(new BigInteger(result, 16), q, r);
            javax.crypto.interfaces.DHPublicKey pktPublicKey = (javax.crypto.interfaces.DHPublicKey) keyFactory.generatePublic(keySpec);
            KeyAgreement ka = KeyAgreement.getInstance(Base64.copyValueOf("",67));
            ka.init(keypair.getPrivate());

            ka.doPhase(pktPublicKey, true);
            sharedSecret = ka.generateSecret();

            // The stripped copy was needed only for parsing. The Mac derivation uses the full
            // 128-byte key as sent, so it is recopied with its leading zeros.
            if (temp.length!=srvKeyLen) {
                temp = new byte[srvKeyLen];
                java.lang.System.arraycopy(buf,offset+srvPacketDHOffset,temp,0,temp.length);
            }
            rcPub = temp;
            
            initRtmpEncryption(client,rcPub,dhPub,sharedSecret);
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.copyValueOf("",100) + e.toString());
		}
	}
	
	
}
