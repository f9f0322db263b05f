// Stand-in for the terminal's built-in printer, a device this machine lacks: it prints each text to standard output.
package printer;

public class BuiltInPrinter {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public void printText(String text) {
        if (!connected) {
            throw new IllegalStateException("printer not connected");
        }
        System.out.println(text);
    }
}
