// Stand-in for za.co.weldedor.nerolandcore.economy.Currency: a currency named by an Identifier (equal by id).
package za.co.weldedor.nerolandcore.economy;

import java.util.Objects;
import net.minecraft.resources.Identifier;

public class Currency {
    private final Identifier id;

    public Currency(Identifier id) {
        this.id = Objects.requireNonNull(id);
    }

    public Identifier id() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Currency currency && id.equals(currency.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
