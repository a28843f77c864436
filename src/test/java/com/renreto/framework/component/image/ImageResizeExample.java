/*
 * Command-line example that builds a size map keyed by the enum names and runs ImagesResizeHeight
 * on the file given as the first argument. It then lists the files next to it whose names start
 * with the base name followed by an underscore.
 */
package com.renreto.framework.component.image;

import com.renreto.framework.component.image._enum.ImageEnum;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例：把命令行给出的图片缩放为大、中、小图和方图，写在原图旁边
 */
public class ImageResizeExample
{
    public static void main(String[] args)
    {
        Map<String, String> sizeMap = new HashMap<String, String>();
        sizeMap.put(ImageEnum.IMG_LARGE.getName(), "800*600");
        sizeMap.put(ImageEnum.IMG_MIDDLE.getName(), "400*300");
        sizeMap.put(ImageEnum.IMG_SMALL.getName(), "160*120");
        sizeMap.put(ImageEnum.IMG_SQUARE.getName(), "100*100");
        // Made absolute so that getParentFile below is not null when a bare file name is given.
        File imgFile = new File(args[0]).getAbsoluteFile();
        new ImagesResizeHeight(imgFile, sizeMap).run();
        String name = imgFile.getName();
        for (File copy : imgFile.getParentFile().listFiles())
        {
            // Assumes the name contains a dot: photo.png matches photo_large.png and the other
            // copies.
            if (copy.getName().startsWith(name.substring(0, name.lastIndexOf('.')) + "_"))
                System.out.println("written: " + copy);
        }
    }
}
