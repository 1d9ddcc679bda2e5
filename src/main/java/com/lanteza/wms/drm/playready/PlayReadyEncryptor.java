package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PlayReady payload encryptor utility class.<br />
 * <br />
 *
 * This class is responsible for setting up the cipher/decipher for performing the encryption/decryption.<br />
 * Additionally:<br />
 * For AES-CTR, assists with keeping the counter in sync with encrypt()/decrypt() calls and the blockIndex.<br />
 */
public class PlayReadyEncryptor
{
	static public boolean initProvider = true;  
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	private long nextIvSeed = 0;
	private SecureRandom ivRandom = null;
	private int blockIndex = 0;
	private byte iv[] = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;		
	
	private int blockSize = 16;
	private byte counterBlock[] = new byte[16];
	private byte keyStream[] = new byte[16];
	private int streamPos = 0;
	
	
	private final void addSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.getChars(145, "")+e.toString());
			}
			initProvider = false;
		}
	}

	/**
	 * For decrypt only.
	 *
	 * @param keyInfo the key information.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		addSecurityProvider();
		byte contentKey[] = keyInfo.getContentKey();
		secretKey = new SecretKeySpec(contentKey, Base64.copyValueOf("", 16));
		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(Base64.copyValueOf("", 6), "");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					cipher = Cipher.getInstance(Base64.copyValueOf("", 47), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(1755, "")+algorithmId);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(3, "")+ex.toString());
		}
	}
	
	/**
	 * Initialize the encryptor for encryption.
	 * 
	 * @param keyInfo the key information.
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		addSecurityProvider();
		ivRandom = new SecureRandom();
		byte b[] = new byte[8];
		ivRandom.nextBytes(b);
		nextIvSeed = BufferUtils.byteArrayToLong(b);

		byte contentKey[] = keyInfo.getContentKey();	


		secretKey = new SecretKeySpec(contentKey, FileChunk.getChars(74, ""));

		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(FileChunk.getChars(4, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					cipher = Cipher.getInstance(Base64.copyValueOf("", 4), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(-38, "")+algorithmId);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", -94)+ex.toString());
		}
	}
	
	private final byte [] buildIv(long seed)
	{
		byte newIv[] = null;
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				newIv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(seed, newIv, 0, CTR_IVSIZESMALL);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				newIv = new byte[16];
				BufferUtils.longToByteArray(seed, newIv, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(seed, newIv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;	
		}
		return newIv;
	}

	
	/**
	 * Generates an initialization vector.
	 * 
	 * @return byte[]
	 */
	public byte[] startEncrypt()
	{
		if (algorithmId == PlayReadyKeyInfo.ALGORITHMID_CBC && ivRandom != null)
			nextIvSeed = ivRandom.nextLong();
		iv = buildIv(nextIvSeed);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		nextIvSeed += 1;
		blockIndex = 0;
		streamPos = 0;
		return iv;
	}
	
	/**
	 * Prepares the encryptor for encryption with the specified initialization vector.
	 * 
	 * @param iv
	 * @return byte[]
	 * 
	 */
	public byte[] startEncrypt(byte iv[])
	{
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockIndex = 0;
		streamPos = 0;
		return iv;
	}

	/**
	 * Prepares the decryptor for decryption.
	 * 
	 * @param iv
	 */
	public void startDecrypt(byte iv[])
	{
		this.iv = iv;
		//iv is for the entire algo, we need an updateable 16byte that can hold CtrBlock+Counter
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockIndex = 0; //updated within encrypt/decryptChunk()	
	}
	
	/**
	 * Performs any additional work needed after encrypting.
	 */
	public void stopEncrypt()
	{	
	}
	
	/**
	 * Performs any additional work needed after decrypting.
	 */
	public void stopDecrypt()
	{	
	}

	
	
	/**
	 * Encrypts the data contained in the provided byte array into a new array. Only whole 16-byte blocks are encrypted; trailing bytes are copied unchanged.
	 * 
	 * @param buffer the data to encrypt.
	 * @param offset the starting position in the buffer.
	 * @param length the number of bytes to encrypt.
	 * @return byte[]
	 */
	private final byte[] encryptCbc(byte buffer[], int offset, int length)
	{
		
		int truncatedSize = 0;
		byte[] rv = new byte[length];
		System.arraycopy(buffer, offset, rv, 0, rv.length);


		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			truncatedSize = length - (length % 16);
			cipher.doFinal(buffer, offset, truncatedSize, rv, 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(68, "")+ex.toString());
			rv = null;
		}
		return rv;
	}
	
	/**
	 * Decrypts the data contained in the provided byte array. The decryption is performed in place and overwrites the original data within the array.
	 * 
	 * @param buffer the data to decrypt.
	 * @param offset the starting position in the buffer.
	 * @param length the number of bytes to decrypt.
	 */
	private final void decryptCbc(byte buffer[], int offset, int length)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			int truncatedSize = length - (length % 16);
			cipher.doFinal(buffer, offset, truncatedSize, buffer, offset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", 2745)+ex.toString());
		}
	}

	
	
	/**
	 * @param buffer
	 * @param offset
	 * @param length
	 * @return byte[]
	 */
	public byte[] encryptChunkCTRChunk(byte buffer[], int offset, int length)
	{
		return encryptChunkCTRChunk(buffer,offset,length,new byte[length],0); //todo avoid realloc
	}
	
	
	/**
	 * Encrypts with AES-CTR, continuing the key stream across calls.
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param output
	 * @param wOffset
	 * @return byte[]
	 */
	public byte[] encryptChunkCTRChunk(byte buffer[], int offset, int length, byte output[], int wOffset)
	{
		try
		{
			 int up = wOffset;
			 int kb = offset;
			 int loop = 0;
			 while(loop<length)
			 {
				if (streamPos%blockSize==0)
				{
					counterBlock[12] = (byte)(blockIndex>>24&0xff);
					counterBlock[13] = (byte)(blockIndex>>16&0xff);
					counterBlock[14] = (byte)(blockIndex>>8&0xff);
					counterBlock[15] = (byte)(blockIndex&0xff);
					 
					cipher.update(counterBlock, 0, 16, keyStream, 0);
					blockIndex++;
				}

                output[up] = (byte)(keyStream[streamPos%blockSize] ^ buffer[kb]);
                up += 1;
                kb++;
                loop++;
                streamPos++;
			 }				

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", 147)+ex.toString());
			ex.printStackTrace();
			output = null;
		}
		
		return output;
		
		

	}
	
	
	
	/**
	 * @param buffer the data to encrypt.
	 * @param offset the starting position in the buffer.
	 * @param length the number of bytes to encrypt.
	 * 
	 * 
	 * @return byte[]
	 */
	
	private final byte[] encryptCtrCopy(byte buffer[], int offset, int length)
	{
		byte output[] = new byte[length];
		try
		{
			
			counterBlock[12] = (byte)(blockIndex>>24&0xff);
			counterBlock[13] = (byte)(blockIndex>>16&0xff);
			counterBlock[14] = (byte)(blockIndex>>8&0xff);
			counterBlock[15] = (byte)(blockIndex&0xff);
			int cb = 0;
			int bp = 0;
			int kcp = offset;			
					
			do
			{
 
				cb = blockSize;
				if (bp+cb>length)
					cb = length-bp;
					
				cipher.update(counterBlock, 0, 16, keyStream,0);		
		        int p = 0;
				for(p=0;p<cb;p++)
					output[bp+p] = (byte)(keyStream[p] ^ buffer[kcp+p]);
				
				blockIndex++;
		
				counterBlock[12] = (byte)(blockIndex>>24&0xff);
				counterBlock[13] = (byte)(blockIndex>>16&0xff);
				counterBlock[14] = (byte)(blockIndex>>8&0xff);
				counterBlock[15] = (byte)(blockIndex&0xff);		
				bp += cb;
				kcp += cb;
			
			}
			while (bp<length);
	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(3, "")+ex.toString());
			ex.printStackTrace();
			output = null;
		}
		
		return output;
	}

	
	
	private final void ctrCryptInPlace(byte buffer[], int offset, int length)
	{
		try
		{
			
			counterBlock[12] = (byte)(blockIndex>>24&0xff);
			counterBlock[13] = (byte)(blockIndex>>16&0xff);
			counterBlock[14] = (byte)(blockIndex>>8&0xff);
			counterBlock[15] = (byte)(blockIndex&0xff);
			int cb = 0;
			int bp = 0;
			
			int block_patch = offset;
			do
			{
 
				cb = blockSize;
				if (bp+cb>length)
					cb = length-bp;
					
				cipher.update(counterBlock, 0, 16, keyStream,0);		
		        int p = 0;
				for(p=0;p<cb;p++)
					buffer[block_patch+p] = (byte)(keyStream[p] ^ buffer[block_patch+p]);
				
				blockIndex++;
		
				counterBlock[12] = (byte)(blockIndex>>24&0xff);
				counterBlock[13] = (byte)(blockIndex>>16&0xff);
				counterBlock[14] = (byte)(blockIndex>>8&0xff);
				counterBlock[15] = (byte)(blockIndex&0xff);
				
				bp += cb;
				block_patch += cb;
			}
			while (bp<length);
			
	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.copyValueOf("", 1075)+ex.toString());
			ex.printStackTrace();
		}
	}

	
	private final void ctrCryptSubSamples(byte buffer[], int offset, int length, PlayReadySubSampleInfo subSamples[])
	{
		try
		{
			counterBlock[13] = (byte)(blockIndex>>16&0xff);
			counterBlock[14] = (byte)(blockIndex>>8&0xff);
			counterBlock[15] = (byte)(blockIndex&0xff);

			int cb = 0;	//current-block
			int block_subsample = 0;
			int bsb = subSamples[block_subsample].bytesClear;	//position within the sample, skipping clear bytes
			int subsamplesdone = 0;

			do
			{
				cb = blockSize;
				if (bsb+cb>length)
					cb = length-bsb;
					
				cipher.update(counterBlock, 0, 16, keyStream, 0);

                int p = 0;
                for(p=0;p<cb;p++)
                {
                    buffer[offset+bsb+p] = (byte)(keyStream[p] ^ buffer[offset+bsb+p]);
                    subsamplesdone++;
                    if (subsamplesdone>=subSamples[block_subsample].bytesEncrypted)
                    {
                        block_subsample++;
                        if (block_subsample>=subSamples.length)
                            break;
                        subsamplesdone = 0;
                        bsb += subSamples[block_subsample].bytesClear;    
                    }                               
                }
               
                  
				blockIndex++;

				counterBlock[13] = (byte)(blockIndex>>16&0xff);
				counterBlock[14] = (byte)(blockIndex>>8&0xff);
				counterBlock[15] = (byte)(blockIndex&0xff);

				bsb += cb;
			}
			while ((block_subsample<subSamples.length) && (bsb<length));
	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(2457, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	private final void ctrCryptInPlaceNoSubSamples(byte buffer[], int offset, int length)
	{
		try
		{
			
			counterBlock[13] = (byte)(blockIndex>>16&0xff);
			counterBlock[14] = (byte)(blockIndex>>8&0xff);
			counterBlock[15] = (byte)(blockIndex&0xff);
			
			int cb = 0;	
			int bp = 0;                
			do
			{
 
				cb = blockSize;
				if (bp+cb>length)
					cb = length-bp;
					
				cipher.update(counterBlock, 0, 16, keyStream,0);		
		        int p = 0;
				for(p=0;p<cb;p++)
					buffer[offset+bp+p] = (byte)(keyStream[p] ^ buffer[offset+bp+p]);
				
				blockIndex++;
		
				counterBlock[13] = (byte)(blockIndex>>16&0xff);
				counterBlock[14] = (byte)(blockIndex>>8&0xff);
				counterBlock[15] = (byte)(blockIndex&0xff);
				
				bp += cb;
			}
			while (bp<length);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(1305, "")+ex.toString());
			ex.printStackTrace();
		}
		
	}






	public byte[] encryptChunk(byte buffer[], int offset, int length)
	{
		byte output[] = null;
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				output = encryptCtrCopy(buffer, offset, length);				
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				output = encryptCbc(buffer, offset, length);
				break;
		}
		return output;
	}
	
	public void encryptChunkInPlace(byte buffer[], int offset, int length)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				ctrCryptInPlace(buffer, offset, length);				
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				byte output[] = encryptCbc(buffer, offset, length);
				if(output!=null)
					System.arraycopy(output, 0, buffer, offset, output.length);
				break;
		}
		
	}
	
	
	public void decryptChunk(byte buffer[], int offset, int length)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				ctrCryptInPlaceNoSubSamples(buffer, offset, length);
				
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				decryptCbc(buffer, offset, length);
				break;
		}
	}
	
	public void decryptChunk(byte buffer[], int offset, int length, PlayReadySubSampleInfo subSamples[])
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				if (subSamples == null)
					ctrCryptInPlaceNoSubSamples(buffer, offset, length);
				else
					ctrCryptSubSamples(buffer, offset, length, subSamples);
				
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				decryptCbc(buffer, offset, length);
				break;
		}
	}
	

	
	/**
	 * @return keyInfo PlayReadyKeyInfo
	 */
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	
	/*
	 * @return algorithmId int
	 */
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	/**
	 * @param algorithmId the algorithmId to set
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	
	public boolean isBlockAligned()
	{
		return true;
	}
	
	/*
	 * @return blockSize int
	 */
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * @param blockSize the blockSize to set
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
