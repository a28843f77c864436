/*
 * Checks ImagesResizeHeight against a 400x300 black image with a white vertical bar in the middle.
 * It asserts the size of each written copy and checks that the square copy is cut from the centre.
 */
package com.renreto.framework.component.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImagesResizeHeightTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesFourCopiesAtTheMapsSizes() throws Exception
    {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Paints the strip x 150 to 249. In the 300-pixel centre crop starting at x 50 this lands
        // at x 100 to 199, which becomes about 30 to 60 after scaling to 90.
        img.getGraphics().fillRect(150, 0, 100, 300);
        File file = new File(folder.getRoot(), "goods.jpg");
        ImageIO.write(img, "jpg", file);
        Map<String, String> sizeMap = new HashMap<String, String>();
        sizeMap.put("large", "800*240");
        sizeMap.put("middle", "400*150");
        sizeMap.put("small", "100*60");
        sizeMap.put("square", "90*90");

        new ImagesResizeHeight(file, sizeMap).run();

        // Only the map's height is honoured and the width follows the 4:3 source: 400*240/300 =
        // 320, although the map asks for 800.
        assertSize(320, 240, "goods_large.jpg");
        assertSize(200, 150, "goods_middle.jpg");
        assertSize(80, 60, "goods_small.jpg");
        BufferedImage square = assertSize(90, 90, "goods_square.jpg");
        // 从中间截取：白条在方图中间，两边是黑的
        assertTrue((square.getRGB(45, 45) & 0xFF) > 200);
        // JPEG is lossy, so the test compares the blue channel against thresholds rather than
        // exact values.
        assertTrue((square.getRGB(5, 45) & 0xFF) < 50);
    }

    private BufferedImage assertSize(int width, int height, String name) throws Exception
    {
        BufferedImage img = ImageIO.read(new File(folder.getRoot(), name));
        assertEquals(name, width, img.getWidth());
        assertEquals(name, height, img.getHeight());
        return img;
    }
}
