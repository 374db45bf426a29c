/*
 * Stand-in for the UHF RFID reader module: it answers on the master side of a pseudo-terminal
 * (JNA); port is the slave side, the serial port. C88C..82 streams tag frames of the EPCs given until
 * C88C..8C; A55A..A10Cnn, nn not 00, streams reports of the GPIO states given. Ends when port closes.
 */
package device;

import com.rscja.utility.StringUtility;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PtyReader extends Thread {
    interface C extends Library {
        C LIBC = Native.load("c", C.class);
        int posix_openpt(int flags);
        int grantpt(int fd);
        int unlockpt(int fd);
        String ptsname(int fd);
        int tcgetattr(int fd, byte[] termios);
        void cfmakeraw(byte[] termios);
        int tcsetattr(int fd, int when, byte[] termios);
        long read(int fd, byte[] buf, long count);
        long write(int fd, byte[] buf, long count);
        int close(int fd);
    }

    /** valid frames received, in hex */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean tags, gpio;
    private final int master = C.LIBC.posix_openpt(2 | 0400); // O_RDWR | O_NOCTTY
    public final FileDescriptor port;
    private final String report;
    private final String[] tagFrames;

    public PtyReader(int gpio1, int gpio2, String... epcs) throws IOException {
        byte[] termios = new byte[64];
        C.LIBC.grantpt(master);
        C.LIBC.unlockpt(master);
        C.LIBC.tcgetattr(master, termios);
        C.LIBC.cfmakeraw(termios);
        C.LIBC.tcsetattr(master, 0, termios);
        port = new RandomAccessFile(C.LIBC.ptsname(master), "rw").getFD();
        report = frame("A55A", String.format("A10C%02X%02X", gpio1, gpio2));
        // 83, PC (the EPC's length in words), EPC, RSSI, antenna
        tagFrames = Arrays.stream(epcs).map(e -> frame("C88C", String.format("83%04X%sFFB501", e.length() / 4 << 11, e)))
                .toArray(String[]::new);
        setDaemon(true);
        start();
        new Thread(this::stream).start();
    }

    // head, length of the whole frame, body, XOR from the length on, 0D0A
    private static String frame(String head, String body) {
        String data = String.format("%04X", body.length() / 2 + 7) + body;
        int xor = 0;
        for (byte b : StringUtility.hexString2Bytes(data)) {
            xor ^= b;
        }
        return String.format("%s%s%02X0D0A", head, data, xor & 0xFF);
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        String in = "";
        for (long n; (n = C.LIBC.read(master, buf, buf.length)) > 0; ) {
            in += StringUtility.bytes2HexString(Arrays.copyOf(buf, (int) n));
            for (int end; in.length() >= 16 && in.length() >= (end = 2 * Integer.parseInt(in.substring(4, 8), 16)); ) {
                String f = in.substring(0, end), command = f.substring(0, 4) + f.substring(8, 10);
                in = in.substring(end);
                if (f.equals(frame(f.substring(0, 4), f.substring(8, end - 6)))) {
                    received.add(f);
                    if (command.matches("C88C(82|8C)")) {
                        tags = command.endsWith("82");
                    } else if (command.equals("A55AA1") && f.startsWith("0C", 10)) {
                        gpio = !f.startsWith("00", 12);
                    }
                }
            }
        }
    }

    private void stream() {
        for (int i = 0; isAlive(); i++) {
            byte[] out = StringUtility.hexString2Bytes((gpio ? report : "") + (tags ? tagFrames[i % tagFrames.length] : ""));
            C.LIBC.write(master, out, out.length);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
        C.LIBC.close(master);
    }
}
