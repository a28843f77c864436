/*
 * Lists the four size kinds; their lowercase names are used as keys of the size map and as file
 * suffixes.
 */
package com.renreto.framework.component.image._enum;

/**
 * 图片尺寸类型，名称既是尺寸表的键，也是生成文件的后缀
 */
public enum ImageEnum {
	IMG_LARGE("large"), IMG_MIDDLE("middle"), IMG_SMALL("small"), IMG_SQUARE("square");

	private final String name;

	private ImageEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
