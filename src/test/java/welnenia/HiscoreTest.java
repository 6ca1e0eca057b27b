package welnenia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class HiscoreTest {
    @Test
    public void tableShowsSixDefaultEntriesAndRanksScores() throws Exception {
        Harness.start(128, 128);
        Harness.mainMenu();
        Harness.choose(2);
        Harness.reach(8);
        byte[] text = (byte[]) Harness.get("glyphCache");
        String[] names = {"WEL", "NEN", "IAS", "GHO", "STB", "LAD"};
        for (int i = 0; i < 6; i++) {
            int row = 24 + 12 * i;
            for (int j = 0; j < 3; j++) {
                assertEquals(GameEngine.glyphCode(names[i].charAt(j)), text[row + j]);
            }
            String score = String.valueOf(100000000 + 10000 - 1000 * i).substring(1);
            for (int j = 0; j < 8; j++) {
                assertEquals(GameEngine.glyphCode(score.charAt(j)), text[row + 4 + j]);
            }
        }
        Method rank = GameEngine.class.getDeclaredMethod("scoreRank", int.class);
        rank.setAccessible(true);
        assertEquals("a tie ranks above", 1, rank.invoke(null, 10000));
        assertEquals(2, rank.invoke(null, 9999));
        assertEquals(6, rank.invoke(null, 5000));
        assertEquals("below the table", 7, rank.invoke(null, 4999));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.reach(0);
    }
}
