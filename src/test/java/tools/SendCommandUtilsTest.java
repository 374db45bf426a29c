/*
 * Checks SendCommandUtils against a PtyReader set to GPIO states 1,0 and two EPCs, made fresh
 * before each test. Most tests act, then use await until the reader's received frames or the
 * returned values match. The onFile tests give SendCommandUtils a temp file of fixed reply bytes
 * instead, so parsing runs on exact input and written frames can be read back.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rscja.utility.StringUtility;
import device.PtyReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendCommandUtilsTest {
    static final String EPC1 = "E20034120000000000001234", EPC2 = "300833B2DDD9014000000000";
    /**
     * Each frame is head, length, command, body, XOR, 0D0A: OPEN is A55A, length 000A (10 bytes),
     * command A1, body 0C0A, XOR AD; the nonzero 0A after 0C turns the reader's GPIO reports on.
     */
    static final String OPEN = "A55A000AA10C0AAD0D0A", START = "C88C000A822710BF0D0A", STOP = "C88C00088C840D0A";
    PtyReader reader;
    SendCommandUtils utils;
    File file;

    @Before
    public void open() throws Exception {
        reader = new PtyReader(1, 0, EPC1, EPC2);
        utils = new SendCommandUtils(reader.port);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition every millisecond and fails the test once 10 s pass without it
        // holding.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(1)) {
            assertTrue("timed out", System.nanoTime() < end);
        }
    }

    @Test
    public void openTurnsGpioReadingOn() throws Exception {
        await(() -> reader.received.equals(List.of(OPEN)));
    }

    @Test
    public void sendCommandStartsReading() throws Exception {
        utils.sendCommand();
        await(() -> reader.received.equals(List.of(OPEN, START)));
    }

    @Test
    public void readsTheEpcOfEachTag() throws Exception {
        utils.sendCommand();
        Set<String> seen = new HashSet<>();
        // addAll is false when nothing new arrived, which skips the size check; done once both
        // EPCs are in seen.
        await(() -> seen.addAll(utils.getReaderDatas()) && seen.size() >= 2);
        assertEquals(Set.of(EPC1, EPC2), seen);
    }

    @Test
    public void closeComandStopsReading() throws Exception {
        utils.sendCommand();
        utils.closeComand();
        await(() -> reader.received.equals(List.of(OPEN, START, STOP)));
    }

    @Test
    public void readsTheGpioStates() throws Exception {
        await(() -> Arrays.equals(utils.getIOStatus(), new int[] {1, 0}));
    }

    @Test
    public void onDestroyStopsAndClosesThePort() throws Exception {
        utils.onDestroy();
        await(() -> !reader.isAlive());
        // Expects STOP straight after OPEN with no START, and the port closed, which ends the
        // reader's read loop.
        assertEquals(List.of(OPEN, STOP), reader.received);
    }

    @Test
    public void commandUtilsFramesDriveTheReader() throws Exception {
        FileOutputStream port = new FileOutputStream(reader.port);
        // Two frames in one write; the reader splits them by their length fields, so received
        // grows from OPEN alone to 3.
        port.write(StringUtility.hexString2Bytes(CommandUtils.stopReaderIoData + CommandUtils.foreahRead));
        await(() -> reader.received.size() == 3);
        assertTrue(reader.tags && !reader.gpio);
        port.write(StringUtility.hexString2Bytes(CommandUtils.startReaderIoData + CommandUtils.stopforeah));
        await(() -> reader.received.size() == 5);
        assertTrue(!reader.tags && reader.gpio);
    }

    // the library checks neither the length nor the XOR
    static String tag(String command, String epc) {
        // Length 0019 (25 bytes) holds only for a 24-digit EPC; with an empty EPC the frame is 12
        // bytes shorter than it claims.
        return "C88C0019" + command + "3000" + epc + "FFB501110D0A";
    }

    // the constructor writes its 10 bytes, then the library reads on from there
    SendCommandUtils onFile(String hex) throws Exception {
        file = File.createTempFile("reader", "");
        Files.write(file.toPath(), StringUtility.hexString2Bytes("00".repeat(10) + hex));
        return new SendCommandUtils(new RandomAccessFile(file, "rw").getFD());
    }

    @Test
    public void readsTheFewTagFramesThatAreBuffered() throws Exception {
        // Only the command-83 frame with a nonempty EPC is expected to yield an EPC.
        utils = onFile(tag("84", EPC2) + tag("83", "") + tag("83", EPC1));
        assertEquals(List.of(EPC1), utils.getReaderDatas());
    }

    @Test
    public void gpioReplyWithout0CStopsReadingAndDrains() throws Exception {
        utils = onFile("00".repeat(52) + tag("83", EPC1) + "00".repeat(200));
        assertArrayEquals(new int[] {0, 0}, utils.getIOStatus());
        assertEquals(List.of(), utils.getReaderDatas());
        // STOP is expected at bytes 54 to 61, hex 108 to 124: 44 bytes past the 10 the constructor
        // wrote.
        assertEquals(STOP, StringUtility.bytes2HexString(Files.readAllBytes(file.toPath())).substring(108, 124));
    }

    @Test
    public void gpioStateThatIsNotDecimalGivesZeros() throws Exception {
        // Length 000B with states 0A and 01; this 11-byte frame plus 33 zero bytes makes 44 bytes.
        utils = onFile("A55A000BA10C0A01AC0D0A" + "00".repeat(33));
        assertArrayEquals(new int[] {0, 0}, utils.getIOStatus());
    }
}
