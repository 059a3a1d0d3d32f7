package nes.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import nes.emulator.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on the ROM at -Drom, lets it run for two seconds and writes its picture to
 * target/screen.png. Left out of the default test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ActivityController<NES> controller = NESTest.launch(new File(System.getProperty("rom")));
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap bitmap = NESTest.emuView(controller.get()).getBitmap();
        File png = new File("target/screen.png");
        if (bitmap != null) {
            BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), Roms.pixels(bitmap), 0, bitmap.getWidth());
            ImageIO.write(image, "png", png);
        }
        System.out.println("ROM: " + EmuEngine.getROMName() + ", " + EmuEngine.getFrameRate() + " fps, picture: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
