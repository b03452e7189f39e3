package com.talvitia.advancedwar.rad;

import net.minecraft.world.item.Item;

/** The dosimeter: held in either hand, it gets the dose readout and the HUD (see Radiation, RadClient). */
public class DosimeterItem extends Item {
    public DosimeterItem(Item.Properties props) {
        super(props);
    }
}
