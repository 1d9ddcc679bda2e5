/*
 * Scans raw MPEG-2 video bytes for 00 00 01 xx start codes to read codec configuration, cut RTP
 * payloads at picture boundaries and classify pictures as key (1), predicted (2) or disposable
 * (3). decodeConfigBytes fills an MPEG2CodecConfigInfo, and extractCodecBytes copies sequence
 * header runs out of a payload. The two formatPacket overloads set frame types and fragments on
 * RTPPacket objects, with the list form also assigning timecodes. debugPacket prints the start
 * codes it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
    /**
     * Aspect fractions indexed by the 4-bit aspect code. Codes 0 and 1 have numerator 0, which
     * leaves display width equal to frame width, and code 3 gives 16:9.
     */
    public final static int[][] ff_mpeg2_aspect = {{0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100}};
    public final static double ff_mpeg1_aspect[] =
    {
            0.0000, 1.0000, 0.6735, 0.7031, 0.7615,
            0.8055, 0.8437, 0.8935, 0.9157, 0.9815,
            1.0255, 1.0695, 1.0950, 1.1575, 1.2015
    };
    
    /**
     * Frame-rate fractions indexed by the 4-bit frame-rate code. Code 0 is 0/1, which gives
     * frameRate 0 in decodeConfigBytes and an fps that formatPacket resets to 25/1.
     */
    public final static int[][] ff_frame_rate_tab = {{0, 1}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}};
    
    static long sentinel = 0xFFFFFFFF;
    
	/**
	 * Scans only len bytes starting at offset. Every sequence header found overwrites the fields,
	 * so the last one in range wins.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] byteBuffer,int offset,int len)
	{
        int start = 0;
        int pos = 0;
        MPEG2CodecConfigInfo cci = new MPEG2CodecConfigInfo(); 
        for(pos=0;pos<len-5;pos++)
        {
        	if(byteBuffer[pos+0+offset]!=0)
        		continue;
        	if(byteBuffer[pos+1+offset]!=0)
        		continue;
        	if(byteBuffer[pos+2+offset]!=1)
        		continue;
        	if(byteBuffer[pos+3+offset]!=(byte)0xB3)
        		continue;
        	
        	int xbiLen = len-(pos+4);
        	if(xbiLen<=0)
        		break;
        	byte[] xbi = new byte[xbiLen];
        	System.arraycopy(byteBuffer,pos+4+offset, xbi, 0, xbi.length);
        	BitReader br = new BitReader(xbi);
        	
        	// Without quantiser matrices, the fields read here take 12+12+4+4+29+1+1+1 = 64 bits,
        	// so the next start code begins on a byte boundary; each matrix flag that is set adds
        	// 512 bits (64 bytes).
        	cci.frameWidth = br.getInt(12); 
        	cci.frameHeight = br.getInt(12);
        	
        	cci.aspect_ratio_info = br.getInt(4); 
        	if(cci.aspect_ratio_info < ff_mpeg2_aspect.length)
        	{
        		cci.aspect_num = ff_mpeg2_aspect[cci.aspect_ratio_info][0];
        		cci.aspect_den = ff_mpeg2_aspect[cci.aspect_ratio_info][1];
        	}
        	
        	cci.frame_rate_index = br.getInt(4); 
        	if(cci.frame_rate_index < ff_frame_rate_tab.length)
        	{
        		if(ff_frame_rate_tab[cci.frame_rate_index][1] > 0)
        			cci.frameRate = (double)ff_frame_rate_tab[cci.frame_rate_index][0] / (double)ff_frame_rate_tab[cci.frame_rate_index][1];
        	}
        	
        	br.skip(29); 	
        	br.skip(1);
        	if(br.getInt(1)>0)
        		br.skip(512);
        	if(br.getInt(1)>0)
        		br.skip(512);
        	
        	if(br.remaining()<=0)
        		break;
        	
        	// extension start code
        	br.getInt(16);
        	// Two 16-bit reads cover the 32-bit start code. Only the low half is compared, so
        	// 0x000001B5 passes, and any other value resumes the byte scan.
        	start=br.getInt(16);
        	if(start!=0x1b5)
        		continue;

            // sequence ext
        	br.skip(4);
        	cci.escx = br.getInt(1);
        	cci.profile = br.getInt(3); 
        	cci.level = br.getInt(4);
        	cci.progressive = br.getInt(1)>0;
	        
	        // chroma format
	        br.skip(2);
        	
	        // Size extensions supply bits 12 and 13: a 12-bit width 0x780 (1920) with extension 1
	        // becomes 0x1780 (6016).
	        int hsz = br.getInt(2);
	        if(hsz>0)
	        	cci.frameWidth |= (hsz<<12);
	        
	        int vsz = br.getInt(2);
	        if(vsz>0)
	        	cci.frameHeight |= (vsz<<12);
        }
        cci.displayWidth = cci.frameWidth;
        cci.displayHeight = cci.frameHeight;
        // A 720x576 frame with 16:9 gets display width 576*16/9 = 1024, since integer division
        // truncates.
        if(cci.aspect_num>0 && cci.aspect_den>0)
        	cci.displayWidth = (cci.displayHeight*cci.aspect_num)/cci.aspect_den;
		return cci;
	}

	/**
	 * Returns the concatenated sequence header runs, each with at most one extension run directly
	 * after it, or null when the payload holds no sequence header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packetIn)
	{
		int pos = 0;
		int size = packetIn.getSize();
		byte[] byteBuffer = packetIn.toArray();
		if(byteBuffer == null)
			return null;
		
		int lastpos = -1;
		boolean isKeyFrame = false;
		boolean startArmed = false;
		
		List<PacketFragment> useThese = new ArrayList<PacketFragment>();
		
        int totLen = 0;
        for(pos=0;pos<size-5;pos++)
        {
        	if(byteBuffer[pos+0]!=0)
        		continue;
        	if(byteBuffer[pos+1]!=0)
        		continue;
        	if(byteBuffer[pos+2]!=1)
        		continue;
        	// Boundaries are start codes 0xB0 to 0xBF, picture 0x00, and the first and last slice
        	// codes 0x01 and 0xAF; each boundary closes the run begun at the previous one.
        	if(
        			(byteBuffer[pos+3]&(byte)0b11110000)!=(byte)0b10110000 &&
        			byteBuffer[pos+3]!=(byte)0b00000000 &&
        			byteBuffer[pos+3]!=(byte)0b00000001 &&
        			byteBuffer[pos+3]!=(byte)0b10101111
        		)
        			continue;

        	if(lastpos>=0)
        	{
        		if(byteBuffer[lastpos+0]==0 && byteBuffer[lastpos+1]==0 && byteBuffer[lastpos+2]==1 && (byteBuffer[lastpos+3]==(byte)0xB3 || byteBuffer[lastpos+3]==(byte)0xB5))
            	{
            		if(byteBuffer[lastpos+3]==(byte)0xB3)
            			isKeyFrame=true;
            		// startArmed is set only after a sequence header, so an extension run is kept
            		// just when it directly follows one. For B3 at 0, B5 at 100, B8 at 110 and a
            		// picture at 120, bytes 0 to 109 are returned.
            		if(byteBuffer[lastpos+3]==(byte)0xB3 || startArmed==true)
            		{
            			PacketFragment frag = new PacketFragment(byteBuffer, lastpos, pos-lastpos);
	        			useThese.add(frag);
	        			totLen+=(pos-lastpos);
            		}
            		startArmed = false;
            		if(byteBuffer[lastpos+3]==(byte)0xB3)
            			startArmed = true;
            	}
        		else
        			startArmed = false;
        	}
			lastpos = pos;
        }
        
        // The last boundary's run extends to the end of the payload.
        pos = size;
        if(lastpos>=0 && (byteBuffer[lastpos+0]==0 && byteBuffer[lastpos+1]==0 && byteBuffer[lastpos+2]==1 && (byteBuffer[lastpos+3]==(byte)0xb3 || byteBuffer[lastpos+3]==(byte)0xB5)))
      	{
      		if(byteBuffer[lastpos+3]==(byte)0xb3)
    			isKeyFrame=true;
      		if(byteBuffer[lastpos+3]==(byte)0xb3 || startArmed==true)
      		{
      			PacketFragment frag = new PacketFragment(byteBuffer, lastpos, pos-lastpos);
    			useThese.add(frag);
    			totLen+=(pos-lastpos);
      		}
        }
        
        byte[] out = null;
        if(isKeyFrame && useThese.size()>=1)
        {
        	out = new byte[totLen];
        	int outPos=0;
        	for(PacketFragment frag : useThese)
        	{
        		System.arraycopy(frag.getBuffer(), frag.getOffset(), out, outPos, frag.getLen());
        		outPos+=frag.getLen();
        	}
        }
        
        return out;
	}

	/**
	 * Prints the packet timing and every known start code with its byte position. It also prints a
	 * frame type taken from the last picture header coded I, B or D; P pictures leave the previous
	 * value, and the default is 2.
	 */
	static public void debugPacket(RTPPacket packetIn)
	{
		int pos = 0;
		int size = packetIn.getSize();
		byte[] byteBuffer = packetIn.toArray();
		
		if(byteBuffer == null)
			return;
		
		{
			Map<Long, String> dumpDefs = new HashMap<Long, String>();
			dumpDefs.put(0x1b7L, FileChunk.getChars(1307 / 213, ""));
			dumpDefs.put(0x1b3L, Base64.copyValueOf("", 45 * 61));
			dumpDefs.put(0x1b8L, FileChunk.getChars(50 - -53, ""));
			dumpDefs.put(0x100L, Base64.copyValueOf("", 1114 / 244));
			dumpDefs.put(0x101L, FileChunk.getChars(367 / 101, ""));
			dumpDefs.put(0x1afL, FileChunk.getChars(68 + 121, ""));
			dumpDefs.put(0x1b5L, FileChunk.getChars(288 / 65, ""));
			dumpDefs.put(0x1b2L, Base64.copyValueOf("", 26 - -32));
			StringBuffer dumpSb = new StringBuffer();
			dumpSb.append(FileChunk.getChars(26 + 123, "")+packetIn.getTimecode() + FileChunk.getChars(1059 / 184, "")+packetIn.getTimeoffset()+FileChunk.getChars(13 * 19, ""));
			
			int frameType = 2;
			for(pos=0;pos<size-3;pos++)
			{
				long w = BufferUtils.byteArrayToLong(byteBuffer, pos, 4);
				String dumpItem = dumpDefs.get(w);
			
				if(dumpItem!=null)
					dumpSb.append(dumpItem+Base64.copyValueOf("", 27 * 63)+pos+"\n");
				
				if(byteBuffer[pos+0]!=0)
					continue;
				if(byteBuffer[pos+1]!=0)
					continue;
				if(byteBuffer[pos+2]!=1)
					continue;
				if(byteBuffer[pos+3]!=0)
					continue;
				
				BitReader br = new BitReader(byteBuffer,pos+4,byteBuffer.length-(pos+4));
				int ctlen = 10;
				br.skip(ctlen);
				// picture coding type: 1 = I, 3 = B, 4 = D
				int preType = br.getInt(3);
				if(preType==1)
					frameType = 1;
				else if(preType==3 || preType==4)
					frameType = 3;
				
			}
			dumpSb.append(FileChunk.getChars(19 * 37, ""));
			System.out.println(dumpSb.toString().replace(Base64.copyValueOf("", -64 + 92), FLVUtils.frameTypeToString(frameType)));
		}
	}
	
	/**
	 * Splits one RTP payload into one packet per picture, and with two or more pictures spaces
	 * their timecodes from ptcms by the stream frame rate. A single picture reuses packetIn itself
	 * with the whole payload and its own timing.
	 */
	static public List<RTPPacket> formatPacket(RTPPacket packetIn,long ptcms)
	{
		List<RTPPacket> outList = new ArrayList<RTPPacket>();
		int pos = 0;
		int size = packetIn.getSize();
		byte[] byteBuffer = packetIn.toArray();
		
		if(byteBuffer==null)
			return outList;
		
		int lastpos = 0;
		int frameType = 2;
		int prevFrameType = frameType;
		
		int prevpos = -1;
		int fps_den = 1;
		int fps_num = 25;
		
		int numFramesPushed = 0;
        // Stepping by 3 still finds every start code, because one of its bytes 00 00 01 lands on a
        // sampled position and is at most 1. The inner loop looks back up to two bytes: a code at
        // 10 is caught at sample 12 with i = 2.
        for(pos=0;pos<size-3;pos+=3)
        {
        	if((byteBuffer[pos]&0xFF)>1)
        		continue;
        	
        	boolean found=false;
        	for(int i = 0; i<=2 && pos-i+0>=0; i++)
        	{
        		if(byteBuffer[pos-i+0]!=0)
        			continue;
        		if(byteBuffer[pos-i+1]!=0)
        			continue;
        		if(byteBuffer[pos-i+2]!=1)
        			continue;
        		pos=pos-i;
        		found = true;
        		break;
        	}
        	if(found==false)
        		continue;

        	if(byteBuffer[pos+0]==0 && byteBuffer[pos+1]==0 && byteBuffer[pos+2]==1 && byteBuffer[pos+3]==(byte)0xB3)
        	{
        		if(size-pos>=8)
        		{
        			// Byte 7 follows the 24 bits of width and height, with the frame-rate code in
        			// its low nibble.
        			int ft = byteBuffer[pos+7]&15;
        			if(ft<ff_frame_rate_tab.length)
        			{
        				fps_num = ff_frame_rate_tab[ft][0];
        				fps_den = ff_frame_rate_tab[ft][1];
        			}
        		}
        		prevpos = pos;
        	}

        	if(byteBuffer[pos+0]!=0 || byteBuffer[pos+1]!=0 || byteBuffer[pos+2]!=1 || byteBuffer[pos+3]!=0)
        		continue;

        	prevFrameType = frameType;
        	frameType = 2;
        	// Byte 5 holds the last two temporal-reference bits, followed by the 3-bit picture
        	// coding type.
        	if(size-pos>=6)
        	{
        		// picture coding type: 1 = I, 3 = B, 4 = D
        		int ip = (byteBuffer[pos+5]>>3)&7;
        		if(ip==1)
        		{
        			frameType = 1;
        		}
        		else if(ip==3 || ip==4)
        		{
        			frameType = 3;
        		}
        	}
        	
        	numFramesPushed++;
        	if(prevpos<0)
        		prevpos = pos;
        	// Each picture after the first closes the previous segment at this picture or its
        	// preceding sequence header, tagged with the previous picture's type. lastpos then
        	// moves there, so with several pictures the bytes before the first picture go into no
        	// packet.
        	if(numFramesPushed>1)
        	{
	        	RTPPacket packet = packetIn.clone();
	        	packet.setFrameType(prevFrameType);
	        	packet.clearFragments();
	        	packet.addFragment(new PacketFragment(byteBuffer, lastpos, prevpos-lastpos));
				outList.add(packet);
        	}
			lastpos = prevpos;
			prevpos = -1;
        }
        
        if(numFramesPushed==1)
        {
        	packetIn.setFrameType(frameType);
        	packetIn.clearFragments();
        	packetIn.addFragment(new PacketFragment(byteBuffer, 0, size));
        	outList.add(packetIn);
        }
        else if(numFramesPushed>1)
        {
        	RTPPacket packet = packetIn.clone();
        	packet.setFrameType(frameType);
        	packet.clearFragments();
        	packet.addFragment(new PacketFragment(byteBuffer, lastpos, size-lastpos));
        	outList.add(packet);
			
        	if(fps_num<=0 || fps_den<=0)
        	{
        		fps_num = 25;
        		fps_den = 1;
        	}
        	
    		int npfc = 0;
        	// Index 0 keeps the timecode cloned from packetIn, and dts steps by one frame per
        	// index. A reference frame's pts skips past the B frames that follow it: I,P,B,B at 25
        	// fps from 1000 gives the P dts 1040 and pts 1160, while B frames keep pts equal to
        	// dts.
        	for(int i=outList.size()-1;i>=1;i--)
        	{
        		packet = outList.get(i);
        		frameType = packet.getFrameType();
    			// Integer math truncates, so at 30000/1001 one step is 1001000/30000 = 33 ms.
    			long dts = ptcms+i*fps_den*1000/fps_num;
    			long pts = dts;
    			
        		if(frameType==3)
        		{
        			// disposable frame: keep pts equal to dts
        			npfc++;
        		}
        		else
        		{
        			int delta = i+(npfc>0?npfc+1:0);
	    			pts = ptcms+delta*fps_den*1000/fps_num;
	    			
        			npfc = 0;
        		}
        		packet.setTimecodeMillis(dts);
        		packet.setTimeoffset(pts-dts);
        	}
        }
		
		return outList;
	}

	/**
	 * Tags the packet with the type of its first picture header, or 2 if there is none or it is P,
	 * and sets one fragment over the whole payload. Returns false only when the payload array is
	 * null.
	 */
	static public boolean formatPacket(RTPPacket packetIn,byte[] pps)
	{
		int pos = 0;
		int size = packetIn.getSize();
		byte[] byteBuffer = packetIn.toArray();
		
		if(byteBuffer==null)
			return false;
		
		int frameType = 2;
		
		for(pos=0;pos<size-5;pos++)
        {
        	if(byteBuffer[pos+0]!=0)
        		continue;
        	if(byteBuffer[pos+1]!=0)
        		continue;
        	if(byteBuffer[pos+2]!=1)
        		continue;

        	if(byteBuffer[pos+3]==0)
        	{
        		if(size-pos>=6)
            	{
            		int ip = (byteBuffer[pos+5]>>3)&7;
            		if(ip==1)
            			frameType = 1;
            		else if(ip==3 || ip==4)
            			frameType = 3;
            	}
        		break;
        	}
		}
        packetIn.setFrameType(frameType);
        packetIn.clearFragments();
        packetIn.addFragment(new PacketFragment(byteBuffer, 0, size));
        
		return true;
	}
}
