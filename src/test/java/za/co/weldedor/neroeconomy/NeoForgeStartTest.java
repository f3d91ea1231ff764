package za.co.weldedor.neroeconomy;

/** The same jobs with the mod started as NeoForge starts it. */
class NeoForgeStartTest extends ForgeStartTest {
    @Override
    String loader() {
        return "neoforge";
    }
}
