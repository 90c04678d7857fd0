/*
 * Starts CarStandIn on the local machine and writes its address and ports into the "config_data"
 * preferences. It then registers ConnectService's binder and launches the launcher activity under
 * Robolectric. After a 500 ms pause, it draws the window into a bitmap and saves it as
 * target/start.png. The preferences and the binder must be in place before the activity is built,
 * because it reads both while starting.
 */
package com.lansarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lansarix.activity.ModeListActivity;
import com.lansarix.service.ConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.CarStandIn;

/**
 * The start command (mvn test -Pstart): the car stand-in on 127.0.0.1, the app's saved settings
 * pointed at it, and the launcher activity started as the system would, with ConnectService's own
 * binder registered for bindService. Leaves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStart {
    @Test
    public void start() throws Exception {
        CarStandIn car = new CarStandIn(1);
        car.start();
        Application app = RuntimeEnvironment.getApplication();
        // Writes to the same preferences file that ConfigInfo's comment names. commit() writes
        // synchronously, so the values are stored before the activity is created.
        app.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1")
                .putInt("controlPort", car.controlPort())
                .putInt("videoPort", car.videoPort())
                .commit();
        ConnectService service = Robolectric.setupService(ConnectService.class);
        // Without this mapping, Robolectric gives no binder for ConnectService, so the activity's
        // bindService would not reach the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectService.class), service.onBind(null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume. It uses the package's
        // launch intent, as the system would.
        ModeListActivity activity = Robolectric.buildActivity(ModeListActivity.class, launch).setup().get();
        Waits.pause(500);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's own size, which the class-level qualifier sets to a
        // 640x360 dp landscape screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + launch.getComponent().getClassName() + ", screenshot " + png.getAbsolutePath());
        // Stops the car only after the screenshot has been written.
        car.stop();
    }
}
