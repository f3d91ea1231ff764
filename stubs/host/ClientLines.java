// Part of the stand-in host: console lines for the game client, which plays as one joined player. They print
// the open screen as a person would read it, press its widgets, type into its fields, click its slots, press
// keys, close it, and type commands into chat.
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import org.lwjgl.glfw.GLFW;

/**
 * Drives the client's open screen by calling its handlers directly, in place of a mouse and
 * keyboard. The game moves on exactly one tick after each action rather than twenty times a second
 * as the Minecraft client does, and reading the screen takes no tick at all.
 */
final class ClientLines implements Lines {
    private static final String OUT = "[client] ";

    @Override
    public boolean run(Host host, String line, String[] words, Consumer<String> out) throws Exception {
        Minecraft client = Minecraft.getInstance();
        switch (words[0]) {
            case "client" -> playAs(host, client, words, out);
            case "chat" -> chat(host, client, rest(line, 1), out);
            case "screen", "press", "type", "click", "mouse", "key", "close" -> {
                if (client.screen == null) {
                    out.accept(OUT + "No screen is open");
                    return true;
                }
                switch (words[0]) {
                    case "screen" -> print(client, words.length > 2 ? Integer.parseInt(words[1]) : -1,
                            words.length > 2 ? Integer.parseInt(words[2]) : -1, out);
                    case "press" -> press(client, rest(line, 1), out);
                    case "type" -> {
                        // A field's name of several words is quoted: type "Per day" 8
                        String typed = rest(line, 1);
                        int end = typed.startsWith("\"") ? typed.indexOf('"', 1) : -1;
                        if (end > 0) {
                            type(client, typed.substring(1, end), typed.substring(end + 1).strip(), out);
                        } else {
                            type(client, words[1], rest(line, 2), out);
                        }
                    }
                    case "click" -> clickSlot(client, Integer.parseInt(words[1]), words.length > 2 ? words[2] : "0", out);
                    case "mouse" -> mouse(client, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                            words.length > 3 ? Integer.parseInt(words[3]) : 0, 0);
                    case "key" -> key(client, words[1], words.length > 2 && words[2].equals("shift"));
                    default -> key(client, "escape", false);
                }
                // Time passes between a person's actions: the game goes on for a tick.
                if (!words[0].equals("screen")) {
                    host.tick(1);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The text after the first n words, spaces kept. */
    private static String rest(String line, int n) {
        String[] parts = line.strip().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static void playAs(Host host, Minecraft client, String[] words, Consumer<String> out) {
        if (words.length > 1) {
            ServerPlayer player = host.player(words[1]);
            client.connect(player);
        }
        out.accept(OUT + (client.player == null ? "The client is not connected"
                : "The client plays as " + client.player.getScoreboardName()));
    }

    /** A command typed into chat: the client's own commands run on the client, the rest go to the server. */
    private static void chat(Host host, Minecraft client, String text, Consumer<String> out) {
        if (client.getConnection() == null) {
            out.accept(OUT + "The client is not connected");
            return;
        }
        if (!text.startsWith("/")) {
            out.accept(OUT + "Only commands can be typed (start with /)");
            return;
        }
        ServerPlayer player = client.getConnection().serverPlayer();
        client.run(() -> {
            try {
                if (!host.loader().clientCommand(text.substring(1))) {
                    host.command(player, text);
                }
            } catch (CommandSyntaxException e) {
                out.accept("[" + player.getScoreboardName() + "] " + e.getMessage());
            }
        });
    }

    // ----- reading the screen -------------------------------------------------

    private static List<GuiGraphicsExtractor.Drawn> render(Minecraft client, int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.run(() -> client.screen.extractRenderState(graphics, mouseX, mouseY, 0));
        return graphics.drawn();
    }

    /** Each string, item and tooltip drawn, in order; then each visible widget; then the menu's slots. */
    private static void print(Minecraft client, int mouseX, int mouseY, Consumer<String> out) {
        Screen screen = client.screen;
        String window = screen instanceof AbstractContainerScreen<?> menuScreen
                ? ", window " + menuScreen.getMenu().containerId : "";
        out.accept(OUT + client.player.getScoreboardName() + " sees \"" + screen.getTitle().getString() + "\" ("
                + screen.getClass().getSimpleName() + window + ")");
        for (GuiGraphicsExtractor.Drawn drawn : render(client, mouseX, mouseY)) {
            String what = switch (drawn.kind()) {
                case TEXT -> "\"" + drawn.text() + "\"";
                case ITEM -> "item " + drawn.text();
                case TOOLTIP -> "tooltip \"" + drawn.text() + "\"";
            };
            out.accept(OUT + "  " + what + " at " + drawn.x() + "," + drawn.y());
        }
        List<? extends GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof AbstractWidget widget && widget.visible) {
                out.accept(OUT + "  #" + i + " " + describe(client, widget));
            }
        }
        if (screen instanceof AbstractContainerScreen<?> menuScreen && !menuScreen.getMenu().slots.isEmpty()) {
            AbstractContainerMenu menu = menuScreen.getMenu();
            String slots = BlockLines.slots(menu);
            out.accept(OUT + "  slots:" + (slots.isEmpty() ? " all empty" : slots)
                    + (menu.getCarried().isEmpty() ? "" : "; carrying " + menu.getCarried()));
        }
    }

    private static String describe(Minecraft client, AbstractWidget widget) {
        StringBuilder text = new StringBuilder();
        if (widget instanceof EditBox box) {
            text.append("field ").append(box.getMessage().getString()).append(": \"").append(box.getValue()).append("\"");
            if (box.getValue().isEmpty() && box.getHint() != null) {
                text.append(" hint \"").append(box.getHint().getString()).append("\"");
            }
            if (!box.isEditable()) {
                text.append(" (not editable)");
            }
        } else {
            text.append("button \"").append(widget.getMessage().getString()).append("\"");
        }
        if (!widget.active) {
            text.append(" (inactive)");
        }
        text.append(" at ").append(widget.getX()).append(",").append(widget.getY());
        String tip = tooltip(client, widget);
        if (!tip.isEmpty()) {
            text.append(" - ").append(tip);
        }
        return text.toString();
    }

    private static String tooltip(Minecraft client, AbstractWidget widget) {
        Tooltip tooltip = widget.getTooltip();
        return tooltip == null ? "" : String.join(" ", tooltip.toCharSequence(client).stream().map(Object::toString).toList());
    }

    // ----- acting on the screen --------------------------------------------------

    /** A visible widget by its number, its label (exact, then a part of it), or a part of its tooltip. */
    private static AbstractWidget widget(Minecraft client, String target, boolean fields) {
        List<? extends GuiEventListener> children = client.screen.children();
        List<AbstractWidget> shown = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof AbstractWidget widget && widget.visible && (!fields || widget instanceof EditBox)) {
                if (target.equals(Integer.toString(i))) {
                    return widget;
                }
                shown.add(widget);
            }
        }
        // The best match: a label (a field's name or hint) as typed, a part of one, the start of the tooltip,
        // a part of the tooltip; an active widget before an inactive one.
        String wanted = target.toLowerCase();
        List<Predicate<AbstractWidget>> tiers = List.of(
                widget -> labels(widget).stream().anyMatch(label -> label.equalsIgnoreCase(target)),
                widget -> labels(widget).stream().anyMatch(label -> !label.isEmpty() && label.toLowerCase().contains(wanted)),
                widget -> tooltip(client, widget).toLowerCase().startsWith(wanted),
                widget -> tooltip(client, widget).toLowerCase().contains(wanted));
        for (Predicate<AbstractWidget> tier : tiers) {
            AbstractWidget found = shown.stream().filter(tier).min((a, b) -> Boolean.compare(b.active, a.active)).orElse(null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> labels(AbstractWidget widget) {
        if (widget instanceof EditBox box && box.getHint() != null) {
            return List.of(widget.getMessage().getString(), box.getHint().getString());
        }
        return List.of(widget.getMessage().getString());
    }

    /** Clicks the middle of a widget, or else the first drawn text that contains the target. */
    private static void press(Minecraft client, String target, Consumer<String> out) {
        AbstractWidget widget = widget(client, target, false);
        if (widget != null) {
            if (!widget.active) {
                out.accept(OUT + "\"" + widget.getMessage().getString() + "\" is not active");
                return;
            }
            mouse(client, widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2, 0, 0);
            return;
        }
        for (GuiGraphicsExtractor.Drawn drawn : render(client, -1, -1)) {
            if (drawn.kind() == GuiGraphicsExtractor.Kind.TEXT && drawn.text().toLowerCase().contains(target.toLowerCase())) {
                mouse(client, drawn.x() + 1, drawn.y() + 4, 0, 0);
                return;
            }
        }
        out.accept(OUT + "Nothing on the screen matches \"" + target + "\"");
    }

    /** Clicks into the field, then replaces its text as a person would by selecting all and typing. */
    private static void type(Minecraft client, String target, String text, Consumer<String> out) {
        if (!(widget(client, target, true) instanceof EditBox box)) {
            out.accept(OUT + "No field matches \"" + target + "\"");
            return;
        }
        Screen screen = client.screen;
        mouse(client, box.getX() + box.getWidth() / 2, box.getY() + box.getHeight() / 2, 0, 0);
        client.run(() -> {
            if (client.screen == screen && !box.isFocused() && box.active) {
                screen.setFocused(box);
            }
        });
        if (!box.canConsumeInput()) {
            out.accept(OUT + "The field takes no input");
            return;
        }
        // The text is set in one call instead of arriving as typed characters. The field and
        // screen therefore get no charTyped or key events for it, unlike text from a real
        // keyboard.
        client.run(() -> box.setValue(text));
    }

    /** Clicks the middle of a menu slot: button 0 (left), 1 (right) or "shift" (shift-left). */
    private static void clickSlot(Minecraft client, int index, String button, Consumer<String> out) {
        if (!(client.screen instanceof AbstractContainerScreen<?> screen)) {
            out.accept(OUT + "The screen has no slots");
            return;
        }
        List<Slot> slots = screen.getMenu().slots;
        if (index < 0 || index >= slots.size() || !slots.get(index).isActive()) {
            out.accept(OUT + "There is no slot " + index + " on the screen");
            return;
        }
        Slot slot = slots.get(index);
        boolean shift = button.equals("shift");
        mouse(client, screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8,
                shift ? 0 : Integer.parseInt(button), shift ? GLFW.GLFW_MOD_SHIFT : 0);
    }

    private static void mouse(Minecraft client, int x, int y, int button, int modifiers) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers));
        Screen screen = client.screen;
        client.run(() -> {
            // Every click is reported as a single click, with the double-click flag always false.
            // The release follows at once at the same spot with no drag between, whereas the game
            // sends the release only when the button comes up. The release is skipped when the
            // click closed or replaced the screen.
            screen.mouseClicked(event, false);
            if (client.screen == screen) {
                screen.mouseReleased(event);
            }
        });
    }

    /** A key by name (escape, tab, enter, backspace, or a letter or digit) or by its GLFW code. */
    private static void key(Minecraft client, String name, boolean shift) {
        int code = switch (name.toLowerCase()) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
        Screen screen = client.screen;
        // Only a key press is sent, with scancode 0 and no release or typed character. A real
        // keyboard in the game also delivers the release and, for printable keys, a charTyped
        // event. So a letter pressed here reaches keyPressed but does not enter text into a field.
        client.run(() -> screen.keyPressed(new KeyEvent(code, 0, shift ? GLFW.GLFW_MOD_SHIFT : 0)));
    }

    /**
     * The client's own commands: a dispatcher that knows their names, filled through the loader's event when the
     * client first needs one.
     */
    static final class ClientCommands<S> extends CommandDispatcher<S> {
        private final Set<String> names = new HashSet<>();
        private final Consumer<CommandDispatcher<S>> register;
        private final Supplier<S> source;
        private boolean registered;

        ClientCommands(Consumer<CommandDispatcher<S>> register, Supplier<S> source) {
            this.register = register;
            this.source = source;
        }

        @Override
        public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
            LiteralCommandNode<S> node = super.register(command);
            names.add(node.getName());
            return node;
        }

        /** Runs the command if it is one of the client's; false sends it on to the server. */
        boolean run(String command) throws CommandSyntaxException {
            if (!registered) {
                registered = true;
                register.accept(this);
            }
            if (!names.contains(command.split(" ", 2)[0])) {
                return false;
            }
            execute(command, source.get());
            return true;
        }
    }

    @Override
    public String help() {
        return """
                client [name]               the game client plays as this joined player (at first: the first to join)
                screen [x y]                prints the client's open screen: each text, item and widget (# number), its slots
                                            (with x y: the mouse is there, so its tooltip shows)
                press <number|label>        clicks a widget (by number, label or tooltip text) or a text drawn on the screen
                type <number|label> <text>  clicks a field and types the text into it (replacing what it held);
                                            a label of several words is quoted: type "Per day" 8
                click <slot> [0|1|shift]    clicks a slot of the screen's menu (left, right, shift-left)
                mouse <x> <y> [button]      clicks at a screen position (the screen is 640x360)
                key <name|code> [shift]     presses a key: escape, enter, tab, backspace, a letter, or a GLFW key code
                close                       closes the screen as Escape does
                                            (press, type, click, mouse, key and close are each followed by one tick)
                chat /<command>             the client's player types a command (client commands run on the client)""";
    }
}
