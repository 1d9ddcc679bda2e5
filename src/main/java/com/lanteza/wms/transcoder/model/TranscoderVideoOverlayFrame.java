/*
 * Holds one overlay image as a native video frame of 4-byte pixels together with its destination
 * rectangle on the output. Pixels come either directly from the caller, through the raw-bytes
 * constructor, or from loadImage. loadImage expands variables in imagePath, reads the file with
 * ImageIO and converts each pixel into B, G, R, A byte order, with alpha scaled by opacity. The
 * Dst accessors delegate to the native frame, so position, size and alignment live there rather
 * than in this object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Created eagerly so that the Dst setters and isGood work before any pixels are loaded.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	
	public boolean enabled = true;	// true to enable - false to disable
	public int index = 0;
	public String imagePath = null;	// path to the overlay image
	/**
	 * Opacity is applied once, while loadImage converts pixels. Changing it afterwards has no
	 * effect, because loadImage returns early once the frame is valid.
	 */
	public int opacity = 100;		// global alpha - 0 to 100
	
	public TranscoderVideoOverlayFrame()
	{
		
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	/**
	 * The caller's bytes must already be in the per-pixel byte order loadImage produces, tightly
	 * packed at width * 4 bytes per row. The destination size equals the source size, so the
	 * overlay is drawn unscaled.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] bgra)
	{
		videoFrame.setFourcc(1095911234L);	// 'ARGB'
		videoFrame.setBytes(bgra);
		videoFrame.setStride(width * 4);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);

		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);		
	}

	/**
	 * Only validity of the native frame is checked; enabled is not considered.
	 */
	public boolean isGood()
	{
		return videoFrame.isValid();
	}
	
	/**
	 * Does nothing if pixels are already loaded or no path is set. Errors are logged and not
	 * thrown, so on failure the frame simply stays invalid.
	 */
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			if (isGood() || imagePath == null)
				return;
				
			String imagePathFull = imagePath;
			
			// Fills the map with the virtual host name and home path when a host exists, plus the
			// application and instance names, then expands the path with them.
			if (imagePath.indexOf("") >= 0)
			{
			    Map<String, String> map = new HashMap<String, String>();
			    IVHost vhost = appInstance.getVHost();
			    if (vhost != null)
			    {
			        map.put(Base64.copyValueOf("", 6 + 43), vhost.getName());
			        map.put(Base64.copyValueOf("", 3 * 3), vhost.getHomePath());
			    }
				map.put(Base64.copyValueOf("", 21 * 61), appInstance.getApplication().getName());
				if (this != null)
					map.put(Base64.copyValueOf("", 690 / 215), appInstance.getName());
				
				imagePathFull = SystemUtils.expandEnvironmentVariables(imagePathFull, map);
			}
			
			File F = new File(imagePathFull);
			if (F.exists() == false)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 53 * 45) + appInstance.getContextStr() + FileChunk.getChars(-44 - -62, "") + imagePathFull);
				return;
			}

			// ImageIO.read returns null when no installed reader recognises the file format.
			BufferedImage bi = ImageIO.read(F);
			if (bi == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 13 * 43) + appInstance.getContextStr() + FileChunk.getChars(1466 / 227, "") + imagePathFull);
				return;
			}
			
			int imageWidth = bi.getWidth();
			int imageHeight = bi.getHeight();
			// Four bytes per pixel, with rows packed back to back; this packing is why the stride
			// below is imageWidth * 4.
			byte[] imageBytes = new byte[(imageWidth * imageHeight) << 2];
					
			int index = 0;
			int argb = 0;
			int alpha = 0;
			for (int y = 0; y < imageHeight; y++)
			{
				for (int x = 0; x < imageWidth; x++)
				{
					argb = bi.getRGB(x, y);
					
					// getRGB returns packed ARGB, so the low byte (blue) goes first and alpha goes
					// last.
					imageBytes[(index << 2) + 0] = (byte) (argb        & 0xFF);	// ARGB to BGRA
					imageBytes[(index << 2) + 1] = (byte) ((argb >> 8) & 0xFF);
					imageBytes[(index << 2) + 2] = (byte) ((argb >> 16) & 0xFF);
					alpha = (argb >> 24) & 0xFF;
					
					// Integer scaling: an alpha of 255 at opacity 50 becomes 255 * 50 / 100 = 127.
					// Opacity of 100 or more leaves alpha unchanged.
					if (opacity < 100)
						alpha = (alpha * opacity /100);

					imageBytes[(index << 2) + 3] = (byte) alpha;
					index++;
				}
			}
			
			// A destination size set before loading is kept; only a size that is unset or not
			// positive falls back to the image size.
			if (videoFrame.getDstWidth() <= 0)
				videoFrame.setDstWidth(imageWidth);
			if (videoFrame.getDstHeight() <= 0)
				videoFrame.setDstHeight(imageHeight);

			videoFrame.setFourcc(1095911234L);	// 'ARGB'
			videoFrame.setBytes(imageBytes);
			videoFrame.setStride(imageWidth * 4);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(imageWidth);
			videoFrame.setHeight(imageHeight);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 17 + 73) + e.toString());
		}
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	/**
	 * The Dst getters and setters read and write the native frame directly, so they affect drawing
	 * even after the image has been loaded.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}

	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}

	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
}
