package com.talvitia.advancedwar.rad;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Radiation — the field from `/advancedwar contaminate` and nukes, the dose a player takes, the
 * suit, iodide and the filter-ventilation shelter, the dosimeter and its HUD, sickness and the advancement;
 * run through the host (the start command's code) at x = 12000.., z = 5000...
 */
class RadJobsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    private static float dose(String out) {
        Matcher m = Pattern.compile("Dev: radiation dose ([0-9.]+) Sv").matcher(out);
        float last = -1;
        while (m.find()) last = Float.parseFloat(m.group(1));
        assertTrue(last >= 0, "no dose in: " + out);
        return last;
    }

    /** The HUD as this frame draws it. */
    private static String hud() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        mc.gui.render(g, DeltaTracker.ONE);
        return String.join("\n", g.drawnText());
    }

    private static ServerPlayer player() {
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    /** Takes the suit off and lets the iodide wear off, so each job starts bare. */
    private static void bare() {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            player().setItemSlot(slot, ItemStack.EMPTY);
        player().removeAllEffects();
    }

    @Test
    void contaminationDosesThePlayerAndTheDosimeterReads() {
        bare();
        String out = Host.run("tp 12000 64 5000 0 0", "/advancedwar dose @s 0",
                "/advancedwar contaminate 12000 64 5000 60 100", "give advancedwar:dosimeter", "tick 200",
                "/advancedwar dose @s");
        assertTrue(out.contains("Contaminated the area at 12000, 5000: radius 60 blocks, 100.0 Sv/h"), out);
        float d = dose(out);
        assertTrue(d > 0.1f && d < 0.6f, "about 100 Sv/h for 10 s (less the plume's drift): " + d);
        String hud = hud();
        assertTrue(hud.contains("Dosimeter") && hud.contains("Sv/h") && hud.contains("Dose: "),
                "the dosimeter readout: " + hud);
        out = Host.run("/advancedwar dose @s 0.99", "tick 40", "/advancedwar dose @s 0");
        assertTrue(out.contains("[chat] Dev has made the advancement [Irradiated]"), "1 Sv: the advancement");
        // nothing without the dosimeter in hand
        Host.run("give advancedwar:tablet", "tick 40");
        assertTrue(!hud().contains("Dosimeter"), "no readout without a dosimeter");
    }

    @Test
    void suitIodideAndShelterCutTheDose() {
        String out = Host.run("tp 12000 64 5500 0 0", "/advancedwar dose @s 0",
                "/advancedwar contaminate 12000 64 5500 60 36",
                "give advancedwar:gas_mask", "use", "give advancedwar:ozk_cape", "use",
                "give advancedwar:ozk_stockings", "use", "give advancedwar:ozk_boots", "use",
                "give advancedwar:potassium_iodide 2", "use", "tick 200", "/advancedwar dose @s");
        float suited = dose(out);
        // 36 Sv/h × (1 − 0.85) × 0.6 over 10 s, less the slow repair: about 0.004 (bare: about 0.1)
        assertTrue(suited > 0.001f && suited < 0.01f, "suit and iodide: " + suited);
        // bare, under cover near a filter-ventilation unit powered by a generator in its 8-block reach: ×0.1, below what
        // the body repairs (without the unit about 0.02)
        bare();
        out = Host.run("tp 12000 64 5497 0 0", "give advancedwar:creative_generator", "use 11995 64 5496",
                "tp 12000 64 5500 0 0", "give advancedwar:filter_ventilation", "use 12001 63 5501", "tick 60",
                "tp 12001 59 5501", "break 12001 59 5501", "break 12001 60 5501", "tp 12001.5 59 5501.5",
                "/advancedwar dose @s 0", "tick 200", "/advancedwar dose @s", "tp 12000 64 5500");
        assertTrue(out.contains("Filter-Ventilation Unit") || out.contains("use MAIN_HAND on 12001, 63, 5501 up: CONSUME"),
                "the unit is placed: " + out);
        assertTrue(dose(out) == 0f, "in the shelter: " + out);
    }

    @Test
    void nukeLeavesFalloutAndHighDoseSickens() {
        bare();
        // the blast from 500 blocks off, then into its fallout at ground zero (20 Sv/h there)
        String out = Host.run("tp 12000 64 6000 0 0", "/advancedwar dose @s 0", "/advancedwar detonate trident 12000 64 6500", "tick 40",
                "tp 12000 64 6500", "tick 100", "/advancedwar dose @s", "tp 12000 64 6000");
        assertTrue(dose(out) > 0.01f, "fallout: " + out);
        Host.run("/advancedwar dose @s 2.5", "tick 20");
        assertTrue(player().hasEffect(MobEffects.WEAKNESS) && player().hasEffect(MobEffects.HUNGER), "2.5 Sv: weakness and hunger");
        Host.run("/advancedwar dose @s 0");
        bare();
    }
}
