package com.norronia.stk;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HmlDkmMainActivityTest extends AppTestBase {
    @Test
    public void startInitsTheSdkAndTellsTheGame() throws Exception {
        Robolectric.buildActivity(HmlDkmMainActivity.class).setup();
        awaitOutput("UnitySendMessage(STKGameObject, RecInitMsg, game_id=0&partner_id=0)");
    }
}
