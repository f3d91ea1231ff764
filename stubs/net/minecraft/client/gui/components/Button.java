// Stand-in for net.minecraft.client.gui.components.Button: a labelled button built with a builder.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Builder holds a label, press action, bounds (150 by 20 at 0,0 unless bounds is called) and
 * tooltip; build makes the button, whose press calls that action with itself.
 */
public class Button extends AbstractButton {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Button.Builder builder(Component message, Button.OnPress onPress) { return new Builder(message, onPress); }

    @Override
    public void onPress() { onPress.onPress(this); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Tooltip tooltip;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Button.Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button.Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
