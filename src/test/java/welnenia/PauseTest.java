package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseContinuesOpensOptionsAndQuits() throws Exception {
        Harness.start(128, 128);
        Harness.newGame();
        Harness.hold("a coin", () -> GameEngine.coinCount == 1, Harness.KEY_RIGHT);
        Harness.hold("the pause screen", () -> GameEngine.stateId == 4, Harness.SOFT_RIGHT);
        int x = GameEngine.playerPxX;
        Harness.reach(4);
        Harness.choose(1);
        Harness.reach(1);
        Harness.choose(4);
        Harness.reach(4);
        Harness.choose(0);
        Harness.waitFor("play again", () -> GameEngine.stateId == 12);
        assertTrue("play goes on where it paused", Math.abs(GameEngine.playerPxX - x) < 8 << 8);
        assertEquals(1, GameEngine.coinCount);
        Harness.hold("the pause screen", () -> GameEngine.stateId == 4, Harness.SOFT_RIGHT);
        Harness.reach(4);
        Harness.choose(2);
        Harness.reach(0);
    }
}
