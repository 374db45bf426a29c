/*
 * Drives a tag reader over one file descriptor, writing hex command strings as bytes and parsing
 * hex replies. The constructor opens both streams and sends startReaderIoData first. sendCommand
 * starts continuous reading, getReaderDatas polls for tag frames, closeComand stops and drains,
 * and onDestroy also closes the streams. getIOStatus parses a separate 44-byte reply into two GPIO
 * values.
 */
package tools;

import android.util.Log;

import com.rscja.utility.StringUtility;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SendCommandUtils {
    final String foreahRead = "C88C000A822710BF0D0A";
    final String stopforeah = "C88C00088C840D0A";
    final String startReaderIoData = "A55A000AA10C0AAD0D0A";
    private OutputStream os;
    private InputStream is;

    /**
     * IOException is only printed, so the object is built even when the start command was not
     * written.
     */
    public SendCommandUtils(FileDescriptor fp) {
        try {
            os = new FileOutputStream(fp);
            is = new FileInputStream(fp);
            //通过这个命令设置固件读取GPIO
            os.write(StringUtility.hexString2Bytes(startReaderIoData));
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送指令，手持开始循环读取标签信息
     */
    public synchronized void sendCommand() {
        try {
            os.write(StringUtility.hexString2Bytes(foreahRead));
            os.flush();
            Log.d("READLOG", "sendCommand: "+foreahRead);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送指令，关闭循环读取
     */
    public synchronized void closeComand() {
        try {
            os.write(StringUtility.hexString2Bytes(stopforeah));
            os.flush();
            // Loops until available reports zero, so leftover reply bytes are not parsed by a
            // later getReaderDatas or getIOStatus call.
            while (is.available() > 0) {
                //读出并丢弃剩余数据
                int leng = is.available();
                byte[] data = new byte[leng];
                is.read(data, 0, data.length);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the payload of each valid frame in order; the list is empty when nothing is buffered
     * or an IOException occurs.
     */
    public synchronized List<String> getReaderDatas() {
        List<String> listStrs = new ArrayList<>();
        try {
            byte[] bytes = new byte[200];
            int leng = is.available();
            // Parses what is buffered, at most 200 bytes, and leaves the rest for a later call.
            if (leng > 0) {
                bytes = new byte[Math.min(leng, bytes.length)];
                is.read(bytes, 0, bytes.length);
                String str1 = StringUtility.bytes2HexString(bytes);
                Log.d("READLOG", "getReaderDatas: "+str1);
                // Splitting on the marker drops it, so each piece gets it back below; a leading
                // empty piece becomes just C88C and fails the checks.
                String[] strs = str1.split("C88C");

                Log.d("READLOG", "getReaderDatasLenght:          "+strs.length);

                for (int i = 0; i < strs.length; i++) {
                    String forStr = "C88C" + strs[i];
                    Log.d("READLOG", "readIndex" + forStr);
                    // A frame needs the C88C00 prefix, a 0D0A terminator and 83 at hex characters
                    // 8 and 9, which is its fifth byte.
                    if (forStr.indexOf("C88C00") > -1
                            && forStr.indexOf("0D0A") > -1
                            && forStr.substring(8, 10).equals("83")) {
                        //截取符合要求的字符串
                        String successTotal = forStr.substring(forStr.indexOf("C88C"));
                        //截取符合要求的字符串
                        String successData = successTotal.substring(0, successTotal.indexOf("0D0A") + 4);
                        Log.d("READLOG", "Data " + successData);
                        // getEpcInfos keeps characters 14 to length minus 12, so a 30-character
                        // frame yields a 4-character payload, while 26 characters would leave
                        // nothing.
                        if (successData.length() > 26) {
                            String[] strs1 = getEpcInfos(successData);
                            String tempAddData = strs1[1];
                            listStrs.add(tempAddData);
                            Log.d("READLOG", "successData " + tempAddData);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listStrs;
    }


    public void onDestroy() {
        try {
            closeComand();
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only strs[1] is used by getReaderDatas; strs[2] and strs[3] stay null, and input too short
     * for the cuts yields two empty strings.
     */
    private String[] getEpcInfos(String data) {
        String[] strs = new String[4];
        try {
            strs[0] = data.substring(11, 15);
            strs[1] = data.substring(14, data.length() - 12);
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            strs[0] = "";
            strs[1] = "";
        }
        return strs;
    }

    /**
     * 解析GPIO 代码
     *
     * @return 两个GPIO的状态，解析失败时为0
     */
    private int[] getGPIOData(String data) {
        int[] ints = new int[2];
        try {
            // Each two-character pair is parsed as decimal, so 0C0100 gives 1 and 0, while a pair
            // with a hex letter such as 0A gives 0 and 0.
            ints[0] = Integer.parseInt(data.substring(2, 4));
            ints[1] = Integer.parseInt(data.substring(4, 6));
            Log.d("READLOG", "gpio1 " + ints[0] + "   gpio2" + ints[1]);
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            ints[0] = 0;
            ints[1] = 0;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            ints[0] = 0;
            ints[1] = 0;
        }
        return ints;
    }

    /**
     * Returns zeros without reading when fewer than 44 bytes are buffered, so the input is
     * consumed only when 44 bytes are available.
     */
    public int[] getIOStatus() {
        int[] io = new int[2];
        try {
            byte[] bytes = new byte[44];
            int leng = is.available();
            if (leng >= bytes.length) {
                is.read(bytes, 0, bytes.length);
                String str1 = StringUtility.bytes2HexString(bytes);
                Log.d("READLOG", "getIOStatus: "+str1);
                if (str1.indexOf("0C") != -1) {
                    String successTotal = str1.substring(str1.indexOf("0C"));
                    // Without 0D0A this keeps only 3 chars, so getGPIOData fails and returns 0, 0.
                    String successData = successTotal.substring(0, successTotal.indexOf("0D0A") + 4);
                    io = getGPIOData(successData);
                } else {
                    // No 0C in the 44 bytes: reading is stopped and the input drained, and the
                    // zeros set at the start are returned.
                    closeComand();
                }
            } else {
                io = new int[]{0, 0};
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            io = new int[]{0, 0};
        }
        return io;
    }
}
