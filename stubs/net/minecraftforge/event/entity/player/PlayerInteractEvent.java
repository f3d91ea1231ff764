// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent: a player uses a hand on something.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() { return hand; }

    /** A right-click on an entity, fired first. */
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        /**
         * Plain bus: listeners cannot cancel the interaction here, as Forge's event allows.
         */
        public static final EventBus<PlayerInteractEvent.EntityInteractSpecific> BUS = EventBus.create(PlayerInteractEvent.EntityInteractSpecific.class);
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}
