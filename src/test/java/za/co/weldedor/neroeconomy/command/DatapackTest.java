/*
 * Checks how data files shape the economy. The host starts with the mod's own stock and commodity
 * files, and write adds files to a data pack in the test world's directory, which a reload picks
 * up. The reload-check report counts stocks, houses, commodities and recipes and names each
 * problem, including the price guard's recipes whose output is valued far above their inputs. The
 * admin sim step command runs simulation steps that move stock prices and house capital.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The data files: the mod's stocks and commodities, a world data pack with recipes and guard data, reloads, and the simulation. */
class DatapackTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK);
    }

    private void write(String path, String json) throws Exception {
        // Places the JSON under the pack's data folder, so each path given starts with its
        // namespace, pack in every call here.
        TestServer.writeDatapack(dir, "pack/data/" + path, json);
    }

    @Test
    void theReloadCheckReadsTheWorldsRecipesAndGuardData() throws Exception {
        // Before any pack file is written, only the shipped data counts: two stocks, one house and
        // five commodities, with no recipes for the guard to read.
        server.run("/eco admin reload-check");
        assertEquals("Data check:\nStocks: 2 listed, 0 problems\nHouses: 1 loaded, 0 problems\n"
                + "Commodities: 5 from 1 files (0 gated, 0 absent, 0 disabled)\nCommodity problems: 0\nClashes: 0\n"
                + "Price guard: 0 recipes read, 0 skipped, 0 chains checked, depth 3\nAll checks passed.", server.text("console"));

        // Coal crafts into a diamond, and smelting iron gives gold plus the pack's declared extra output;
        // a conversion without inputs is a guard file problem.
        write("pack/recipe/coal_to_diamond.json", """
                {"type": "minecraft:crafting_shapeless", "ingredients": ["minecraft:coal"], "result": {"id": "minecraft:diamond"}}""");
        write("pack/recipe/gold_from_iron.json", """
                {"type": "minecraft:smelting", "ingredient": "minecraft:iron_ingot", "result": {"id": "minecraft:gold_ingot"}}""");
        write("pack/neroeconomy/guard/bonuses.json", """
                {"output_bonus": [{"recipe_type": "minecraft:smelting", "extra_output": 1}], "conversions": [{"id": "pack:odd"}]}""");
        // The reload picks up both recipes and the guard file, and each recipe becomes one checked
        // chain of a single step.
        server.run("reload", "/eco admin reload-check");
        String check = server.text("console");
        // The conversion declares only an id, so the guard file is reported as bad_conversion
        // under its id pack:bonuses.
        assertTrue(check.contains("\nGuard file problems: 1\n  pack:bonuses: bad_conversion\n"), check);
        assertTrue(check.contains("\nPrice guard: 2 recipes read, 0 skipped, 2 chains checked, depth 3\n"), check);
        // Each recipe is flagged because its inputs are valued far below its output; for example,
        // 9.00 of coal yields 360.00 of diamond.
        assertTrue(check.contains("\n  minecraft:diamond: recipe pack:coal_to_diamond turns 9.00 into 360.00 (1 steps)\n"), check);
        assertTrue(check.contains("\n  minecraft:gold_ingot: recipe pack:gold_from_iron turns 44.00 into 162.00 (1 steps)\n"), check);
        // Both problems fall on the buy side.
        assertTrue(check.endsWith("2 price problems (2 buy, 0 sell)."), check);
    }

    @Test
    void aReloadListsANewStockAndTheSimulationMovesPricesAndHouses() throws Exception {
        // The mill stock is complete, but broken.json has only a name, so it is reported as
        // missing_sector and the index grows from 2 members to 3, not 4.
        write("pack/neroeconomy/stocks/mill.json", """
                {"name": "stock.pack.mill", "sector": "farming", "type": "steady", "start_price": 10,
                 "volatility": 5.0, "drift": 0.0, "linked": []}""");
        write("pack/neroeconomy/stocks/broken.json", "{\"name\": \"x\"}");
        // Stocks and houses are read before the reload, and stocks and the check after it, so
        // before holds both states.
        server.run("/eco admin stocks", "/eco admin houses", "reload", "/eco admin stocks", "/eco admin reload-check");
        String before = server.text("console");
        assertTrue(before.contains("Harvest Co. (Farming, Risky): 40.00 0.00%\nIronworks (Mining, Steady): 100.00 0.00%\n"
                + "Market Index: 100.00 (0.00% today, 2 members)"), before);
        assertTrue(before.contains("General Trading House: capital 0 of 5000,"), before);
        assertTrue(before.contains("\nstock.pack.mill (Farming, Steady): 10.00 0.00%\n"), before);
        assertTrue(before.contains("\nMarket Index: 100.00 (0.00% today, 3 members)"), before);
        assertTrue(before.contains("Stocks: 3 listed, 1 problems\n  pack:broken: missing_sector\n"), before);

        // Twenty steps fill the trading house's capital from 0 to its cap of 5000 and move the
        // shipped stocks off their start prices.
        server.run("/eco admin sim step 20", "/eco admin stocks", "/eco admin houses");
        String after = server.text("console");
        assertTrue(after.startsWith("Ran 20 simulation steps.\nStocks:\n"), after);
        assertTrue(after.contains("General Trading House: capital 5000 of 5000,"), after);
        assertFalse(after.contains("Harvest Co. (Farming, Risky): 40.00 0.00%\nIronworks (Mining, Steady): 100.00 0.00%"), after);
    }
}
