/*
 * Holds hex-encoded command frames as string constants; the reading pair starts with C88C, the
 * GPIO pair with A55A.
 */
package tools;

public class CommandUtils {
    //可连续读取标签命令
    public static final String foreahRead = "C88C000A822710BF0D0A";
    //停止读取标签命令
    public static final String stopforeah = "C88C00088C840D0A";

    //关闭GIPIO代码
    public static final String stopReaderIoData = "A55A000AA10C00A70D0A";
    //开启GPIO命令
    public static final String startReaderIoData = "A55A000AA10C01A60D0A";
}
