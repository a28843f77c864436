/*
 * Makes four resized copies of one image file: large, middle and small variants scaled to a
 * height, and a square variant cut to a side length. Each size comes from sizeMap under the
 * matching ImageEnum name, as a string split on "*". An IOException is only printed, but a missing
 * key or an unparsable number escapes run as a runtime exception, and no later variant is then
 * produced.
 */
package com.renreto.framework.component.image;

import com.renreto.framework.component.image._enum.ImageEnum;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ImagesResizeHeight implements Runnable{
	
	private File imgFile;
	
	private Map<String, String> sizeMap;
	
	public ImagesResizeHeight(File imgFile, Map<String, String> sizeMap) {
		this.imgFile = imgFile;
		this.sizeMap = sizeMap;
		
	}


	public void run() {
		try {
			int newW = 0;
			int newH = 0;
			int newWH = 0;
			
			// 商品大图
			newH = Integer.parseInt(sizeMap.get(ImageEnum.IMG_LARGE.getName()).split("\\*")[1]);
			ImgResize.resize(imgFile, 3, newW, newH, "_"
					+ ImageEnum.IMG_LARGE.getName());
			// 商品中图
			newH = Integer.parseInt(sizeMap.get(ImageEnum.IMG_MIDDLE.getName()).split("\\*")[1]);
			ImgResize.resize(imgFile, 3, newW, newH, "_"
					+ ImageEnum.IMG_MIDDLE.getName());
			// 商品小图
			newH = Integer.parseInt(sizeMap.get(ImageEnum.IMG_SMALL.getName()).split("\\*")[1]);
			ImgResize.resize(imgFile, 3, newW, newH, "_"
					+ ImageEnum.IMG_SMALL.getName());
			// 商品方图
			newWH = Integer.parseInt(sizeMap.get(ImageEnum.IMG_SQUARE.getName()).split("\\*")[0]);
			ImgResize.resizeCutSquare(imgFile, 6, 
					newWH, "_"
					+ ImageEnum.IMG_SQUARE.getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
