package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.AdRegistry;
import com.talvitia.advancedwar.ad.StuporItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Client side of the stupor jammer: a looping buzz while it is in use and a charge gauge on the HUD.
 */
public final class StuporClient {
    private StuporClient() {}

    /**
     * This flag, together with the sound manager's record of the current loop, prevents a second
     * loop starting every tick. Only Buzz clears it, when its sound stops.
     */
    private static boolean playing;
    private static Buzz buzz;

    static boolean jamming(LocalPlayer p) {
        return p != null && p.isUsingItem() && p.getUseItem().getItem() instanceof StuporItem;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (jamming(mc.player) && (!playing || !mc.getSoundManager().isActive(buzz))) {
            playing = true;
            buzz = new Buzz(mc.player);
            mc.getSoundManager().play(buzz);
        }
    }

    /** HUD: while jamming, show the charge left as a number and a gauge above the hotbar. */
    public static void hud(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (!jamming(mc.player)) return;
        ItemStack s = mc.player.getUseItem();
        // Charge is the fraction of durability left; e.g. max 200, damage 50 gives 0.75, shown as
        // 75.
        float charge = (float) (s.getMaxDamage() - s.getDamageValue()) / s.getMaxDamage();
        var f = mc.font;
        Component c = Component.translatable("hud.advancedwar.jamming", Math.round(charge * 100f));
        int w = g.guiWidth(), y = g.guiHeight() - 62;
        boolean on = mc.player.tickCount / 4 % 2 == 0;
        g.drawString(f, c, w / 2 - f.width(c) / 2, y, on ? 0xFFFF5040 : 0xFFE0A040, true);
        int bw = 80, x0 = w / 2 - bw / 2;
        g.fill(x0, y + 11, x0 + bw, y + 14, 0x80000000);
        // The gauge is 80 px wide and turns red below 20%.
        g.fill(x0, y + 11, x0 + Math.round(bw * charge), y + 14, charge < 0.2f ? 0xFFFF5040 : 0xFF60E060);
    }

    static final class Buzz extends AbstractTickableSoundInstance {
        private final LocalPlayer player;

        Buzz(LocalPlayer player) {
            super(AdRegistry.SND_STUPOR.get(), SoundSource.PLAYERS, RandomSource.create());
            this.player = player;
            looping = true;
            delay = 0;
            volume = 0.6f;
            // A relative sound at the default zero offset stays on the listener.
            relative = true;
        }

        @Override
        public void tick() {
            if (isStopped()) return;
            // Clearing playing here lets the next use start a fresh loop. Removal of the player
            // also ends the sound.
            if (!jamming(player) || player.isRemoved()) {
                playing = false;
                stop();
            }
        }
    }
}
