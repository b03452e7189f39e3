// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

/** Saves the frame as a PNG; the stand-in draws nothing, so the picture is blank. */
public class Screenshot {
    public static void grab(File gameDirectory, @Nullable String screenshotName, RenderTarget buffer,
            Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = new File(dir, screenshotName == null
                ? new java.text.SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new java.util.Date()) + ".png"
                : screenshotName);
        try {
            ImageIO.write(new BufferedImage(Math.max(1, buffer.width), Math.max(1, buffer.height),
                    BufferedImage.TYPE_INT_RGB), "png", file);
            messageConsumer.accept(Component.translatable("screenshot.success", Component.literal(file.getName())));
        } catch (Exception e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
