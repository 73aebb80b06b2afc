/*
 * Checks that the activity's lifecycle writes session rows to the action-log database. Launch,
 * pause and resume leave three rows, and the first and third rows have the same type.
 */
package jp.cyriria.sdk.unity.activities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import jp.cyriria.host.AppTestRunner;
import jp.cyriria.sdk.services.actionlog.ActionLogDataBase;
import jp.cyriria.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CustomActivityTest {

    AppHarness app = new AppHarness();

    @org.junit.After
    public void tearDown() {
        app.close();
    }

    @Test
    public void resumeAndPauseWriteActionLogSessions() throws Exception {
        CustomActivity activity = app.launch();
        app.controller.pause();
        app.controller.resume();
        ArrayList<String> types = new ArrayList<String>();
        for (HashMap<String, String> row : ActionLogDataBase.getInstance(activity).getAll()) {
            types.add(row.get("type_name"));
        }
        // There is one row each for launch, pause and resume, so resume writes the same type that
        // launch wrote.
        assertEquals(3, types.size());
        assertEquals(types.get(0), types.get(2));
    }
}
