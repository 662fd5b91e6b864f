/*
 * Starting the game must initialize the SDK and send RecInitMsg to the game, with game_id and
 * partner_id both 0.
 */
package com.norronia.stk;

import org.junit.Test;

public class HmlDkmMainActivityTest extends AppTestBase {
    @Test
    public void startInitsTheSdkAndTellsTheGame() throws Exception {
        startGame();
        awaitOutput("UnitySendMessage(STKGameObject, RecInitMsg, game_id=0&partner_id=0)");
    }
}
