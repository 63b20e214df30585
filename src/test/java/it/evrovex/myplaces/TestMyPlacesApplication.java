package it.evrovex.myplaces;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import server.DorvaTecServer;

/**
 * The manifest's MyPlacesApplication, pointed at the DorvaTec server stand-in on 127.0.0.1
 * through the library's own setting ABTServerUrl before DorvaTec.init runs.
 */
public class TestMyPlacesApplication extends MyPlacesApplication {

    public static DorvaTecServer server;
    public static File serverData;

    @Override
    public void onCreate() {
        try {
            synchronized (TestMyPlacesApplication.class) {
                if (server == null) {
                    serverData = Files.createTempDirectory("dorvatec-server").toFile();
                    server = new DorvaTecServer(new File("stubs/server/apps.properties"), serverData);
                    server.start(0);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        getSharedPreferences("dorvaTec", Context.MODE_PRIVATE).edit().putString("ABTServerUrl", server.getUrl()).commit();
        // else the handler that the previous test installed becomes DorvaTec's previous handler
        Thread.setDefaultUncaughtExceptionHandler(null);
        super.onCreate();
        // let init's exchange with the server end here, so that none outlives this test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DorvaTec-retrieveAppInfo")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
