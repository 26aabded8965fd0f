package at.evnetix.cameramacro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensClosestFocusingCamera() {
        MainActivity a = Start.launch(true, true).get();
        TextView info = a.findViewById(R.id.info);
        assertTrue(Start.await(() -> CameraStandIn.repeating != null));
        assertTrue(info.getText().toString(), info.getText().toString()
                .startsWith("2/3: ID 0 → phys. 2 · f=2,2 mm · Nahgrenze 5,0 cm"));
        assertEquals("Blitz: Aus", ((TextView) a.findViewById(R.id.flash)).getText().toString());
    }
}
