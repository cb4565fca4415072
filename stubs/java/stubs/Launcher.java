// The start command's launcher: does the host's part only. It starts the stand-ins, points MainActivity at the
// server through its server_url setting, launches it under Robolectric and writes a PNG of each screen it shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.seltezo.orderprinter.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Path screens = Files.createDirectories(Path.of("target", "screens"));
        PrinterStandIn printer = PrinterStandIn.start(0, screens.resolve("printed"));
        EasyOrdersServer server = EasyOrdersServer.start(0);
        server.setPrinterAddress(1, "127.0.0.1", printer.port());
        server.setPrinterAddress(2, "127.0.0.1", printer.port());
        System.out.println("EasyOrders server stand-in: " + server.baseUrl());
        System.out.println("Printer stand-in: 127.0.0.1:" + printer.port());
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit()
                .putString("server_url", server.baseUrl()).putString("standby_url", "").commit();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            snapshot(activity, screens.resolve("1-start.png"));
            String user = System.getProperty("launcher.user");
            if (user != null) {
                List<View> fields = new ArrayList<>();
                collect(activity.getWindow().getDecorView(), fields);
                ((EditText) fields.get(0)).setText(user);
                ((EditText) fields.get(1)).setText(System.getProperty("launcher.password", ""));
                fields.get(2).performClick();
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                snapshot(activity, screens.resolve("2-signed-in.png"));
            }
        } finally {
            server.stop();
            printer.stop();
        }
    }

    private static void collect(View view, List<View> fields) {
        if (view instanceof EditText || view instanceof Button) fields.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    private static void snapshot(Activity activity, Path file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen: " + file.toAbsolutePath());
    }
}
