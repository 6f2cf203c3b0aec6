package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up the emulator's device for the game's MIDlet as its Headless launcher does, once per test JVM. */
final class Device {

    private static Common emulator;

    private Device() {
    }

    /**
     * Synchronized with a null check, so the emulator is built once however many test classes call
     * this.
     */
    static synchronized Common setUp() throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator private; it is taken by reflection instead of running
            // Headless itself.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(headless);
            List args = new ArrayList();
            // Record stores live in memory for the life of the JVM.
            args.add("--rms");
            args.add("memory");
            args.add("--usesystemclassloader");
            args.add("unnamed.GameMidlet");
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }

    /** The RGB colour of one pixel of the image. */
    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare with 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }
}
