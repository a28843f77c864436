/*
 * Reads an image with ImageIO, scales it with getScaledInstance, and writes an RGB copy beside the
 * source file. The copy's name is the source name with the suffix inserted before the extension,
 * and its format is the one named by that extension. resize scales to a target height, taking the
 * width as given or deriving it from the aspect ratio. resizeCutSquare first crops the largest
 * centred square. Both share read and write, so an unreadable source or a missing writer surfaces
 * as an IOException.
 */
package com.renreto.framework.component.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片缩放，新图写在原图旁边，文件名在扩展名前加后缀，格式同原图
 */
public class ImgResize {

	/**
	 * @param hints java.awt.Image.getScaledInstance 的缩放提示
	 * @param width 为0时按原图比例由高度算出
	 */
	public static void resize(File imgFile, int hints, int width, int height, String suffix) throws IOException {
		BufferedImage src = read(imgFile);
		if (width == 0) {
			// Integer arithmetic multiplies before dividing: a 400x300 source at height 240 gives
			// 400*240/300 = 320. max keeps at least one pixel for very tall sources.
			width = Math.max(1, src.getWidth() * height / src.getHeight());
		}
		write(src.getScaledInstance(width, height, hints), width, height, imgFile, suffix);
	}

	/**
	 * 从中间截取正方形，再缩放为边长side
	 */
	public static void resizeCutSquare(File imgFile, int hints, int side, String suffix) throws IOException {
		BufferedImage src = read(imgFile);
		int min = Math.min(src.getWidth(), src.getHeight());
		// The offsets centre the crop on the longer side: 400x300 gives a side of 300 with its
		// origin at (50, 0).
		BufferedImage square = src.getSubimage((src.getWidth() - min) / 2, (src.getHeight() - min) / 2, min, min);
		write(square.getScaledInstance(side, side, hints), side, side, imgFile, suffix);
	}

	private static BufferedImage read(File imgFile) throws IOException {
		BufferedImage src = ImageIO.read(imgFile);
		if (src == null) {
			throw new IOException("not a readable image: " + imgFile);
		}
		return src;
	}

	private static void write(Image img, int width, int height, File imgFile, String suffix) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost in the
		// copy.
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(img, 0, 0, null);
		String name = imgFile.getName();
		int dot = name.lastIndexOf('.');
		// The name must contain a dot: with none, lastIndexOf gives -1 and substring throws.
		// goods.jpg with suffix _large becomes goods_large.jpg.
		File outFile = new File(imgFile.getAbsoluteFile().getParentFile(), name.substring(0, dot) + suffix + name.substring(dot));
		// The format name is the extension text after the dot, and ImageIO.write returns false
		// when no writer supports it.
		if (!ImageIO.write(out, name.substring(dot + 1), outFile)) {
			throw new IOException("no writer for " + name);
		}
	}
}
