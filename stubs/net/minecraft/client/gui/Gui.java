// Stand-in for net.minecraft.client.gui.Gui: the in-game overlay, through which the mod shows its screens.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) { minecraft.setScreen(screen); }
}
