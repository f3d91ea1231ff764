// Stand-in for net.minecraft.client.gui.navigation.FocusNavigationEvent: a request to move focus (Tab, Shift+Tab).
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }
}
