package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	static String[] languageCodes = {
		FileChunk.getChars(235 / 54, "aka"),
		Base64.copyValueOf("`ui", 923 / 137),
		FileChunk.getChars(16 + 45, "z{m"),
		Base64.copyValueOf("~lx" , -19 - -42),
		FileChunk.getChars(952 / 230, "`pr"),
		FileChunk.getChars(499 / 164, "pr`"),
		FileChunk.getChars(63 - -47, "=?1"),
		Base64.copyValueOf("agi" , 744 / 132),
		FileChunk.getChars(951 / 162, "uiu"),
		FileChunk.getChars(41 * 59, "=;'"),
		FileChunk.getChars(65 + 37, ".\"*"),
		Base64.copyValueOf("ovi", 320 / 62),
		Base64.copyValueOf("~2 " , -17 - 48),
		Base64.copyValueOf(")9?", 27 + 84),
		FileChunk.getChars(33 * 63, "xrd"),
		Base64.copyValueOf("odm" , 482 / 72),
		FileChunk.getChars(9 * 23, "\"<%"),
		Base64.copyValueOf("}\u007fy" , 103 + 34),
		Base64.copyValueOf("sn=", 89 - 30),
		Base64.copyValueOf(",88", 11 + 100),
		FileChunk.getChars(99 - 63, "qwb"),
		FileChunk.getChars(89 - 31, "rrr"),
		FileChunk.getChars(115 + 104, "/4<"),
		Base64.copyValueOf("bey" , 43 * 27),
		FileChunk.getChars(57 * 29, "9?#"),
		FileChunk.getChars(22 - -12, "rlh"),
		FileChunk.getChars(111 + 22, "msi"),
		FileChunk.getChars(21 - 2, "vga"),
		FileChunk.getChars(63 * 11, "ywa"),
		"",
		FileChunk.getChars(72 + 70, "h`0"),
		"",
		FileChunk.getChars(37 * 57, "okl"),
		Base64.copyValueOf("/%'" , -27 - 25),
		"",
		Base64.copyValueOf("nz`" , 35 * 45),
		FileChunk.getChars(-12 + 49, "dje"),
		Base64.copyValueOf("wii" , 662 / 125),
		FileChunk.getChars(7 - 18, "63$"),
		Base64.copyValueOf("~bd" , 31 * 51),
		Base64.copyValueOf("/1(" , 18 + 106),
		Base64.copyValueOf("|oc" , 583 / 109),
		FileChunk.getChars(75 + 55, "qq$"),
		FileChunk.getChars(-50 - 16, "s~#"),
		Base64.copyValueOf("gsk" , -7 + 12),
		FileChunk.getChars(38 + 28, "7(6"),
		Base64.copyValueOf("cgo" , 17 + 112),
		Base64.copyValueOf("wyf" , 3 + 31),
		FileChunk.getChars(692 / 202, "he\u007f"),
		FileChunk.getChars(13 * 11, "njt"),
		Base64.copyValueOf("d|b" , 636 / 114),
		FileChunk.getChars(43 * 7, "l|b"),
		Base64.copyValueOf("daj" , 21 + 14),
		Base64.copyValueOf(")**" , 30 - -38),
		Base64.copyValueOf("23)" , 55 - -34),
		Base64.copyValueOf("pbm" , 492 / 99),
		FileChunk.getChars(1066 / 158, "rrc"),
		Base64.copyValueOf("633", 41 * 3),
		"",
		FileChunk.getChars(23 * 13, "{y~"),
		Base64.copyValueOf("8!'" , -59 - -46),
		FileChunk.getChars(25 * 41, "jcp"),
		Base64.copyValueOf("wkb" , 1077 / 253),
		FileChunk.getChars(47 * 31, "e{q"),
		Base64.copyValueOf(" * " , 26 - 44),
		FileChunk.getChars(930 / 169, "vgi"),
		Base64.copyValueOf("fm\u007f" , 41 - 30),
		Base64.copyValueOf("f`h" , 932 / 214),
		FileChunk.getChars(52 - 58, ";(1"),
		Base64.copyValueOf("vgy" , -40 - -57),
		FileChunk.getChars(50 - 58, "(8z"),
		FileChunk.getChars(55 * 5, "|f|"),
		FileChunk.getChars(39 * 21, "~uy"),
		Base64.copyValueOf("#($" , 14 + 90),
		Base64.copyValueOf(">*!" , 5 - 59),
		Base64.copyValueOf("3-%" , 49 * 23),
		"",
		FileChunk.getChars(61 - 13, "rd`"),
		Base64.copyValueOf("zz~" , 15 * 63),
		FileChunk.getChars(133 / 33, "hdi"),
		Base64.copyValueOf("lry" , 33 + 121),
		FileChunk.getChars(68 + 115, "~v}"),
		Base64.copyValueOf("wci" , 63 * 61),
		FileChunk.getChars(68 + 56, "1<'"),
		FileChunk.getChars(31 * 45, ">5,"),
		FileChunk.getChars(11 * 17, "zqu"),
		FileChunk.getChars(11 - 45, "*62"),
		FileChunk.getChars(80 - 7, "&8&"),
		Base64.copyValueOf("4'$" , 15 * 41),
		Base64.copyValueOf("upi" , 19 - -19),
		"",
		Base64.copyValueOf("pvj" , -6 - -8),
		"",
		FileChunk.getChars(12 - 9, "nhb"),
		Base64.copyValueOf("tb|", 37 * 29),
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		FileChunk.getChars(4 + 86, "->0"),
		Base64.copyValueOf("dfy" , 46 + 120),
		FileChunk.getChars(60 + 71, "`eq"),
		FileChunk.getChars(9 + 43, "xtb"),
		Base64.copyValueOf("% 3" , -36 - 8),
		FileChunk.getChars(-53 - -59, "auf"),
		Base64.copyValueOf("b}h" , 333 / 102),
		Base64.copyValueOf("yo{" , -22 - -35),
		FileChunk.getChars(37 * 33, "0/ "),
		Base64.copyValueOf("`\u007fi" , 595 / 136),
		FileChunk.getChars(-7 - 35, "<6.")
	};
	
	private QTAtommdia				mdiaAtom	= null;
	private QTAtomudta				udtaAtom	= null;
	private QTAtomtkhd				tkhdAtom	= null;
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int						trackId		= 0;
	private int						trackIndex		= 0;
	private	List<QTEditListEntry> 	editListEntries = new ArrayList<QTEditListEntry>();
	
	// tracking for reading encrypted samples
	private long 					currentSampleKey = -1;
	private long 					currentFilePos = -1;
	private PlayReadySampleIndex 	currentIndex = null;
	
	public QTAtomtrak(String inAtomType, long inAtomStart, long inAtomEnd, long inHeaderStart)
	{
		super(inAtomType, inAtomStart, inAtomEnd, inHeaderStart);
	}

	public QTAtomtrak(QTAtom baseAtom)
	{
		super(baseAtom.type, baseAtom.offset, baseAtom.size, baseAtom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return this.mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.copyValueOf("g}\u007f{", 103 - 85);
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return this.udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		if (getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO[0]))
			return true;
		return false;
	}

	public boolean isAudio()
	{
		if (getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO[0]))
			return true;
		return false;
	}
	
	public QTAtomtkhd getTkhdAtom()
	{
		return this.tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		if(this.tkhdAtom != null)
			return this.tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	
	public int getTrackIndex()
	{
		return this.trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addPlayReadyIndex(long timestamp, PlayReadySampleIndex playReadySampleIndex)
	{
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		playReadyIndexes.put(new Long(timestamp), playReadySampleIndex);
	}
	
	private final void resetCursor()
	{
		currentSampleKey = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if(playReadyIndexes == null)
			return false;
		if(playReadyIndexes.size()<=0)
			return false;
		
		return true;
	}

	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader ra, long sampleKey)
	{
		if(playReadyIndexes == null)
			return null;
		if(playReadyIndexes.size()<=0)
			return null;
		
		PlayReadySampleInfo sampleInfo = null;
		try
		{
			byte[] intBuf = new byte[4];

			if(sampleKey != currentSampleKey)
			{
				SortedMap<Long, PlayReadySampleIndex> sm = playReadyIndexes.tailMap(new Long(sampleKey));
				long nearestKey = -1;
				PlayReadySampleIndex nearestIndex = null;
				if(sm.size()>0 && sm.firstKey().longValue() == sampleKey)
				{
					nearestKey = sm.firstKey();
					nearestIndex = sm.get(sm.firstKey());
				}
				else
				{
					sm = playReadyIndexes.headMap(new Long(sampleKey));
					if(sm.size()>0)
					{
						nearestKey = sm.lastKey();
						nearestIndex = sm.get(sm.lastKey());
					}
					else
					{
						nearestKey = playReadyIndexes.firstKey().longValue();
						nearestIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if(nearestIndex != null)
				{
					currentSampleKey = nearestKey;
					currentIndex = nearestIndex;
					currentFilePos = currentIndex.getFilePos();

					int flags = currentIndex.getFlags();
					int ivSize =  currentIndex.getIvSize();

					ra.seek(currentFilePos);
					
					long readBytes = 0;
					while(currentSampleKey != sampleKey)
					{
						readBytes += ivSize;
						ra.seek(currentFilePos + readBytes);
						if((flags & 0x000002) == 0x000002)
						{
							int cs = 0;
							ra.read(intBuf, 0, 2);
							cs = BufferUtils.byteArrayToInt(intBuf, 0, 2);
							readBytes += 2 + (cs * 6);
						}
						
						ra.seek(currentFilePos + readBytes);
						if(ra.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
						{
							break;
						}
						
						currentSampleKey++;
					}
					
					currentFilePos += readBytes;
				}
			}
			
			if(sampleKey == currentSampleKey)
			{
				sampleInfo = new PlayReadySampleInfo();
				sampleInfo.algorithmID = currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				sampleInfo.ivSize =  currentIndex.getIvSize();
				sampleInfo.keyID = currentIndex.getKeyID();
				
				sampleInfo.iv = new byte[sampleInfo.ivSize];
				ra.seek(currentFilePos);
				ra.read(sampleInfo.iv, 0, sampleInfo.iv.length);
				if((currentIndex.getFlags() & 0x000002) == 0x000002)
				{
					int cs = 0;
					ra.read(intBuf, 0, 2);
					cs = BufferUtils.byteArrayToInt(intBuf, 0, 2);
					
					if(cs > 0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[cs];
						for(int i=0; i<cs; i++)
						{
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							ra.read(intBuf, 0, 2);
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(intBuf, 0, 2);
							ra.read(intBuf, 0, 4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(intBuf, 0, 4);
						}
					}
				}

				if(ra.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
					resetCursor();
				else
				{
					currentFilePos = ra.getFilePointer();
					currentSampleKey++;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.copyValueOf("RPCtfodoexY|n{Usgu;qrlIvzeO{~dxQbiujbAgldW", 746 / 202) + sampleKey + FileChunk.getChars(60 + 67, "\u0002:!Qbiujb(`y+ad}|y\u007fu="));
				resetCursor();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.copyValueOf("DBQjx}vysjKr`iGeqg)ol~[`lw]upvjGt{gt|Suzr$?", 61 * 57) + e.toString());
			e.printStackTrace();
		}
		
		return sampleInfo;
	}
	
	public String getLanguageStr()
	{
		String lang = "";
		int nLang = 0;
		nLang = getMdiaAtom().getLanguage();
		if(nLang > 138)
		{
			// packed ISO-639-2/T code: three 5-bit letters offset from 0x60
			byte[] langStrBytes = new byte[3];
	        for (int k = 2; k >= 0; nLang >>= 5, k--)
	        	langStrBytes[k] = (byte)(0x60 + (nLang & 0x1f));
	        lang = new String(langStrBytes);
		}
		else if(nLang < languageCodes.length)
		{
			lang = languageCodes[nLang];
		}
		
		return lang;
	}
}
