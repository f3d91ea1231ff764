// Stand-in for net.minecraft.world.entity.player.Player: a player with an inventory and an open menu.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public AbstractContainerMenu containerMenu;
    protected final String name;
    protected Inventory inventory;
    private boolean creative;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    public String getScoreboardName() { return name; }

    @Override
    public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    /**
     * This sets null without calling removed, while the game returns to the inventory menu.
     */
    public void closeContainer() { containerMenu = null; }
    public boolean isCreative() { return creative; }
    public void setCreative(boolean creative) { this.creative = creative; }
    public boolean hasInfiniteMaterials() { return creative; }
    /**
     * This is always true here, while the game's adventure mode denies it.
     */
    public boolean mayBuild() { return !isSpectator(); }
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return true; }
}
