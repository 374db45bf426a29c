/*
 * Feeds a PtyReader the GPIO states and EPCs from the gpio and epcs properties, then through
 * SendCommandUtils prints the GPIO states, starts reading, prints each new EPC and calls
 * onDestroy.
 */
import device.PtyReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tools.SendCommandUtils;

/** An app's part, against the reader stand-in: see README. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // gpio needs two comma-separated integers, e.g. -Dgpio=1,0; an unset property fails at
        // split.
        String[] epcs = System.getProperty("epcs").split(","), gpio = System.getProperty("gpio").split(",");
        SendCommandUtils utils = new SendCommandUtils(new PtyReader(Integer.parseInt(gpio[0]), Integer.parseInt(gpio[1]), epcs).port);
        Thread.sleep(500);
        System.out.println("GPIO " + Arrays.toString(utils.getIOStatus()));
        utils.sendCommand();
        Set<String> seen = new HashSet<>();
        // Polls without pause; repeated EPCs in the property keep seen below epcs.length, so only
        // the 5000 ms limit ends the loop.
        for (long end = System.currentTimeMillis() + 5000; seen.size() < epcs.length && System.currentTimeMillis() < end; ) {
            for (String epc : utils.getReaderDatas()) {
                if (seen.add(epc)) {
                    System.out.println("EPC " + epc);
                }
            }
        }
        utils.onDestroy();
    }
}
