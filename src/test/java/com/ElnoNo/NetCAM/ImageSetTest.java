/*
 * Checks that ImageSet tolerates a missing image by loading a second copy of the class through a
 * loader that hides unk.jpg. It also checks that an ImageButton with no images still paints.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

/** Missing art: the images are loaded from the classpath. Needs a display. */
class ImageSetTest
{
    @Test
    void aMissingImageIsLeftNullAndAButtonWithoutImagesStillPaints() throws Exception
    {
        URL classes = ImageSet.class.getProtectionDomain().getCodeSource().getLocation();
        // Its parent is the platform loader, which cannot see the application classes. This loader
        // therefore defines its own ImageSet, whose resource lookups go through the override
        // below.
        ClassLoader withoutUnk = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
            public URL getResource(String name)
            {
                return name.endsWith("/unk.jpg") ? null : super.getResource(name);
            }
        };
        Class<?> type = withoutUnk.loadClass(ImageSet.class.getName());
        Object images = type.getConstructor().newInstance();
        Field unknown = type.getDeclaredField("unknownStatusImage"), begin = type.getDeclaredField("beginImage");
        unknown.setAccessible(true);
        begin.setAccessible(true);
        assertNull(unknown.get(images));
        assertNotNull(begin.get(images));

        // All images are null; the button is stretched, sized and painted onto an offscreen image,
        // and the test passes if no exception is thrown.
        ImageButton button = new ImageButton("porta", null, null, null, null, null);
        button.setStretched();
        button.setSize(80, 60);
        button.paint(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
