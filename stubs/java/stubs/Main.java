// Starts the EasyOrders server stand-in and the printer stand-in on this machine's loopback and keeps them running.
package stubs;

import java.nio.file.Path;

public final class Main {
  public static void main(String[] args) throws Exception {
    int serverPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.serverPort", "0"));
    int printerPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stubs.printerPort", "0"));
    Path out = Path.of(args.length > 2 ? args[2] : System.getProperty("stubs.printDir",
        System.getProperty("java.io.tmpdir") + "/easyorders-prints"));
    PrinterStandIn printer = PrinterStandIn.start(printerPort, out);
    EasyOrdersServer server = EasyOrdersServer.start(serverPort);
    server.setPrinterAddress(1, "127.0.0.1", printer.port());
    server.setPrinterAddress(2, "127.0.0.1", printer.port());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.stop();
      printer.stop();
    }));
    System.out.println("EasyOrders server stand-in: " + server.baseUrl());
    System.out.println("Printer stand-in: 127.0.0.1:" + printer.port());
    System.out.println("Printed tickets (PNG): " + out.toAbsolutePath());
    Thread.currentThread().join();
  }
}
