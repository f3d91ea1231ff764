// Stand-in for net.minecraft.world.MenuProvider: something a player can open a menu on (a block entity, a window).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** The window's title. */
    Component getDisplayName();
}
