package com.draritra.toolboxchile.ui.correccion_y_certificacion;

import android.os.Handler;
import android.os.Looper;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the home router's access page (te_acceso_router.html at the LocalDeviceAddress, once
 * logged in) and looks for one of the compatible equipment entries "model&brand" in it. Reports
 * "1" when the model and brand of an entry both appear, "2" with notCompatibleMsg when none does,
 * and "-1" with the failure text when the page cannot be read. The listener runs on the main
 * thread.
 */
public class CheckIPTVCompatibilityTask {

    private final OnTaskFinishedListener listener;
    private final String notCompatibleMsg;
    private final ArrayList<String> models;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CheckIPTVCompatibilityTask(OnTaskFinishedListener listener, String notCompatibleMsg, ArrayList<String> models) {
        this.listener = listener;
        this.notCompatibleMsg = notCompatibleMsg;
        this.models = models;
    }

    public void execute() {
        String url = String.format(Locale.getDefault(), "%s/te_acceso_router.html", (String) Hawk.get("LocalDeviceAddress"));
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                finish("-1", e instanceof ConnectException ? "Error de conexion con el servidor. Intente nuevamente" : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String page = response.body() != null ? response.body().string().toLowerCase(Locale.ROOT) : "";
                if (!response.isSuccessful()) {
                    finish("-1", response.code() + " " + response.message());
                    return;
                }
                for (String entry : models) {
                    String[] modelBrand = entry.toLowerCase(Locale.ROOT).split("&");
                    boolean found = !modelBrand[0].trim().isEmpty();
                    for (String part : modelBrand) {
                        found &= page.contains(part.trim());
                    }
                    if (found) {
                        finish("1", null);
                        return;
                    }
                }
                finish("2", notCompatibleMsg);
            }
        });
    }

    private void finish(String code, String message) {
        handler.post(() -> listener.onFinish(code, null, message));
    }
}
