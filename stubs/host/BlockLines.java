// Part of the stand-in host: console lines for blocks and menus: a player places, uses and breaks blocks, uses
// items and players, moves, and clicks the open menu's slots and buttons; a hopper moves items into and out of a block.
package host;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class BlockLines implements Lines {
    /** How far a player reaches to a block (the game's 4.5 plus its 1 block of leeway), and to an entity. */
    private static final double BLOCK_REACH = 5.5;
    private static final double ENTITY_REACH = 6.0;

    @Override
    public boolean run(Host host, String line, String[] words, Consumer<String> out) throws Exception {
        switch (words[0]) {
            case "place" -> place(host.player(words[1]), pos(words, 2), out);
            case "use" -> use(host.player(words[1]), pos(words, 2), words.length > 5 && words[5].equals("sneak"), out);
            case "break" -> breakBlock(host, host.player(words[1]), pos(words, 2), out);
            case "useitem" -> useItem(host.player(words[1]), out);
            case "useentity" -> useEntity(host, host.player(words[1]), host.player(words[2]),
                    words.length > 3 && words[3].equals("sneak"), out);
            case "tp" -> host.player(words[1]).setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
            case "slot" -> click(host.player(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 ? Integer.parseInt(words[3]) : 0, ContainerInput.PICKUP, out);
            case "quickmove" -> click(host.player(words[1]), Integer.parseInt(words[2]), 0, ContainerInput.QUICK_MOVE, out);
            case "menubutton" -> menuButton(host.player(words[1]), Integer.parseInt(words[2]), out);
            case "closemenu" -> closeMenu(host.player(words[1]), out);
            case "menu" -> printMenu(host.player(words[1]), out);
            case "hopper" -> hopper(host, words[1], pos(words, 2), words[5], words.length > 6
                    ? Integer.parseInt(words[6]) : 1, out);
            default -> {
                return false;
            }
        }
        return true;
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String name(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static boolean reaches(ServerPlayer player, BlockPos pos, Consumer<String> out) {
        // Unlike the game, the eye sits at the standing height 1.62 even when sneaking, and the
        // reach is fixed rather than read from the player's block interaction range attribute.
        Vec3 eye = new Vec3(player.position().x(), player.position().y() + 1.62, player.position().z());
        double dx = Math.max(0, Math.max(pos.getX() - eye.x(), eye.x() - pos.getX() - 1));
        double dy = Math.max(0, Math.max(pos.getY() - eye.y(), eye.y() - pos.getY() - 1));
        double dz = Math.max(0, Math.max(pos.getZ() - eye.z(), eye.z() - pos.getZ() - 1));
        if (dx * dx + dy * dy + dz * dz < BLOCK_REACH * BLOCK_REACH) {
            return true;
        }
        out.accept("[console] " + player.getScoreboardName() + " cannot reach " + at(pos));
        return false;
    }

    // ----- blocks ------------------------------------------------------------

    /** A sneaking right-click with the held block on the position: the block goes there (or on top). */
    private static void place(ServerPlayer player, BlockPos pos, Consumer<String> out) {
        if (!(player.getMainHandItem().getItem() instanceof BlockItem item)) {
            out.accept("[console] " + player.getScoreboardName() + " holds no block");
            return;
        }
        if (!reaches(player, pos, out)) {
            return;
        }
        // Only air takes the block in place here; the game also places into a replaceable block
        // such as short grass, where this reports the position above instead.
        BlockPos target = player.level().getBlockState(pos).isAir() ? pos : pos.relative(Direction.UP);
        player.setShiftKeyDown(true);
        try {
            useItemOn(player, pos);
        } finally {
            player.setShiftKeyDown(false);
        }
        boolean placed = player.level().getBlockState(target).getBlock() == item.getBlock();
        out.accept("[console] " + player.getScoreboardName() + (placed ? " placed " : " could not place ")
                + BuiltInRegistries.BLOCK.getKey(item.getBlock()) + " at " + at(target));
    }

    private static void use(ServerPlayer player, BlockPos pos, boolean sneak, Consumer<String> out) {
        if (!reaches(player, pos, out)) {
            return;
        }
        String block = name(player.level().getBlockState(pos));
        player.setShiftKeyDown(sneak);
        InteractionResult result;
        try {
            result = useItemOn(player, pos);
            // A use that nothing took goes on to the held item's own use, as the client sends it next.
            if (result == InteractionResult.PASS && !player.getMainHandItem().isEmpty()) {
                result = player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            }
        } finally {
            player.setShiftKeyDown(false);
        }
        out.accept("[console] " + player.getScoreboardName() + " used " + block + " at " + at(pos) + ": " + describe(result));
    }

    /**
     * The game's right-click on a block's top face: the block with the held item, then (if it asks) without
     * it, then the item on the block. Sneaking with an item in hand skips the block.
     */
    private static InteractionResult useItemOn(ServerPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        BlockState state = player.level().getBlockState(pos);
        ItemStack stack = player.getMainHandItem();
        // Unlike the game's server-side useItemOn, only the main hand counts for skipping the
        // block when sneaking, and there is no spectator handling and no item cooldown check.
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) {
            InteractionResult result = state.useItemOn(stack, player.level(), player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction()) {
                return result;
            }
            if (result instanceof InteractionResult.TryEmptyHandInteraction) {
                InteractionResult bare = state.useWithoutItem(player.level(), player, hit);
                if (bare.consumesAction()) {
                    return bare;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        int count = stack.getCount();
        InteractionResult result = stack.getItem().useOn(context);
        if (player.hasInfiniteMaterials()) {
            stack.setCount(count);
        }
        return result;
    }

    /** The loader's break event may cancel; then the block goes (its entity's side effects first) and drops. */
    private static void breakBlock(Host host, ServerPlayer player, BlockPos pos, Consumer<String> out) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            out.accept("[console] There is no block at " + at(pos));
            return;
        }
        if (!reaches(player, pos, out)) {
            return;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (!host.loader().breakingBlock(level, player, pos, state, entity)) {
            out.accept("[console] " + player.getScoreboardName() + " may not break " + name(state) + " at " + at(pos));
            return;
        }
        List<Entity> before = level.getAllEntities();
        level.removeBlock(pos, false);
        if (!player.hasInfiniteMaterials()) {
            // Unlike the game's destroyBlock, playerWillDestroy, the block's destroy and the
            // tool's mineBlock are not called here, and playerDestroy gets the held stack itself,
            // not a copy, with no correct-tool check.
            state.getBlock().playerDestroy(level, player, pos, state, entity, player.getMainHandItem());
        }
        StringBuilder drops = new StringBuilder();
        for (Entity dropped : level.getAllEntities()) {
            if (dropped instanceof ItemEntity item && !before.contains(dropped)) {
                drops.append(drops.isEmpty() ? "" : ", ").append(item.getItem());
            }
        }
        out.accept("[console] " + player.getScoreboardName() + " broke " + name(state) + " at " + at(pos)
                + "; drops: " + (drops.isEmpty() ? "none" : drops));
    }

    private static void useItem(ServerPlayer player, Consumer<String> out) {
        // The player's client uses the item first (a client-side item such as the handbook acts there).
        Minecraft client = Minecraft.getInstance();
        if (ClientPacketListener.of(player) != null) {
            client.run(() -> client.gameMode.useItem(client.player, InteractionHand.MAIN_HAND));
        }
        ItemStack stack = player.getMainHandItem();
        // Unlike the game's useItem, there is no cooldown check, a creative player's count is not
        // restored, and a stack that the result turns the held item into is not put in the hand.
        InteractionResult result = stack.isEmpty() ? InteractionResult.PASS
                : stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        out.accept("[console] " + player.getScoreboardName() + " used " + stack + ": " + describe(result));
    }

    /** A right-click on another player; the loader's use-entity event comes first. */
    private static void useEntity(Host host, ServerPlayer player, ServerPlayer other, boolean sneak, Consumer<String> out) {
        // The game measures from the eye to the other player's bounding box against the entity
        // interaction range attribute; here it is a fixed 6 blocks between the two positions.
        if (player.level() != other.level() || player.distanceToSqr(other) > ENTITY_REACH * ENTITY_REACH) {
            out.accept("[console] " + player.getScoreboardName() + " cannot reach " + other.getScoreboardName());
            return;
        }
        player.setShiftKeyDown(sneak);
        try {
            host.loader().usingEntity(player, other, InteractionHand.MAIN_HAND);
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private static String describe(InteractionResult result) {
        return result.getClass().getSimpleName().toUpperCase();
    }

    // ----- menus -------------------------------------------------------------

    private static AbstractContainerMenu open(ServerPlayer player, Consumer<String> out) {
        if (player.containerMenu == null) {
            out.accept("[console] " + player.getScoreboardName() + " has no menu open");
        }
        return player.containerMenu;
    }

    /** A slot click as the client sends it (index -999: outside the window). */
    private static void click(ServerPlayer player, int slot, int button, ContainerInput input, Consumer<String> out) {
        AbstractContainerMenu menu = open(player, out);
        if (menu != null) {
            player.handleContainerClick(menu.containerId, slot, button, input);
        }
    }

    private static void menuButton(ServerPlayer player, int id, Consumer<String> out) {
        AbstractContainerMenu menu = open(player, out);
        if (menu != null) {
            player.handleContainerButtonClick(menu.containerId, id);
        }
    }

    /** The player closes the window: the server closes the menu and the client's screen goes. */
    private static void closeMenu(ServerPlayer player, Consumer<String> out) {
        if (open(player, out) != null) {
            player.closeContainer();
        }
    }

    /** The open menu: its type and id, the carried stack, each filled slot and the data values. */
    private static void printMenu(ServerPlayer player, Consumer<String> out) {
        AbstractContainerMenu menu = open(player, out);
        if (menu == null) {
            return;
        }
        StringBuilder text = new StringBuilder(player.getScoreboardName() + "'s menu "
                + BuiltInRegistries.MENU.getKey(menu.getType()) + " #" + menu.containerId);
        if (!menu.getCarried().isEmpty()) {
            text.append(" carrying ").append(menu.getCarried());
        }
        text.append(slots(menu));
        if (!menu.dataSlots.isEmpty()) {
            text.append(" data:");
            menu.dataSlots.forEach(data -> text.append(" ").append(data.get()));
        }
        out.accept("[console] " + text);
    }

    /** Each filled slot of the menu as " [index: stack]". */
    static String slots(AbstractContainerMenu menu) {
        StringBuilder text = new StringBuilder();
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) {
                text.append(" [").append(slot.index).append(": ").append(slot.getItem()).append("]");
            }
        }
        return text.toString();
    }

    // ----- hoppers -----------------------------------------------------------

    /**
     * A hopper above the block pushes into its top face; one below pulls from its bottom face. Both go
     * through the block's item storage, which the loader's item API finds.
     */
    private static void hopper(Host host, String mode, BlockPos pos, String itemId, int count, Consumer<String> out) {
        boolean insert = mode.equals("insert");
        Item item = ItemLines.item(itemId);
        long moved = host.loader().hopper(host.server.overworld(), pos, insert ? Direction.UP : Direction.DOWN,
                new ItemStack(item, count), insert);
        if (moved < 0) {
            out.accept("[console] The block at " + at(pos) + " has no item storage");
            return;
        }
        out.accept("[console] A hopper " + (insert ? "inserted " : "extracted ") + moved + " " + item
                + (insert ? " into " : " from ") + at(pos));
    }

    @Override
    public String help() {
        return """
                place <name> <x> <y> <z>    a player places the held block there (or on top of what is there)
                use <name> <x> <y> <z> [sneak]  a player right-clicks the block (sneaking if asked)
                break <name> <x> <y> <z>    a player breaks the block
                useitem <name>              a player right-clicks the held item in the air
                useentity <name> <other> [sneak]  a player right-clicks another player
                tp <name> <x> <y> <z>       a player moves
                slot <name> <index> [button]  a player clicks a slot of the open menu (button 0 left, 1 right; -999 outside)
                quickmove <name> <index>    a player shift-clicks a slot of the open menu
                menubutton <name> <id>      a player presses a button of the open menu
                closemenu <name>            a player closes the open menu
                menu <name>                 prints the open menu's slots and data
                hopper insert|extract <x> <y> <z> <item> [count]  a hopper moves items into or out of the block""";
    }
}
