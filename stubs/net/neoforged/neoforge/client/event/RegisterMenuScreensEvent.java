// Stand-in for net.neoforged.neoforge.client.event.RegisterMenuScreensEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends net.neoforged.bus.api.Event {
    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M,U> screenConstructor) { }
    protected RegisterMenuScreensEvent() {}
}
