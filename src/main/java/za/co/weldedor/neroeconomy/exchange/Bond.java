/*
 * Holds one bond position and converts it to and from a flat saved row through a serialization
 * codec. Saving writes the id as a string and the term by its key. Loading parses them back and
 * yields an empty Optional instead of failing when the term is unknown, the id is not a UUID or
 * the amounts break the constructor's rules, so one bad entry is dropped rather than ending the
 * load.
 */
package za.co.weldedor.neroeconomy.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

/** One owned bond: deposited principal, its interest, and a fixed maturity instant. */
public record Bond(UUID id, BondTerm term, long principal, long interest, long boughtAt, long maturesAt) {

  private record Row(String id, String term, long principal, long interest, long boughtAt, long maturesAt) {}

  /**
   * Missing interest and bought fields decode as 0.
   */
  private static final Codec<Row> ROW = RecordCodecBuilder.create(inst -> inst.group(
      Codec.STRING.fieldOf("id").forGetter(Row::id),
      Codec.STRING.fieldOf("term").forGetter(Row::term),
      Codec.LONG.fieldOf("principal").forGetter(Row::principal),
      Codec.LONG.optionalFieldOf("interest", 0L).forGetter(Row::interest),
      Codec.LONG.optionalFieldOf("bought", 0L).forGetter(Row::boughtAt),
      Codec.LONG.fieldOf("matures").forGetter(Row::maturesAt)
  ).apply(inst, Row::new));
  static final Codec<Optional<Bond>> CODEC = ROW.xmap(Bond::fromRow,
      opt -> opt.map(Bond::toRow).orElseGet(() -> new Row("", "", 0L, 0L, 0L, 0L)));

  public Bond {
    if (id == null || term == null || principal < 1 || interest < 0) {
      throw new IllegalArgumentException("bond");
    }
  }

  public boolean matured(long time) {
    // Maturity is inclusive: a time equal to maturesAt counts as matured.
    return time >= maturesAt;
  }

  /** Principal plus interest. */
  public long held() {
    return ExchangeMath.add(principal, interest);
  }

  private Row toRow() {
    return new Row(id.toString(), term.key(), principal, interest, boughtAt, maturesAt);
  }

  private static Optional<Bond> fromRow(Row row) {
    try {
      BondTerm term = BondTerm.parse(row.term());
      if (term == null || row.principal() < 1 || row.interest() < 0) {
        return Optional.empty();
      }
      return Optional.of(new Bond(UUID.fromString(row.id()), term, row.principal(),
          row.interest(), row.boughtAt(), row.maturesAt()));
    } catch (IllegalArgumentException malformed) {
      return Optional.empty();
    }
  }

}
