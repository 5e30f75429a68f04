// Stand-in for Acp (com.mylhyl.acp): runtime permission requests. Permissions already granted call
// onGranted at once; missing ones are asked for through AcpActivity and reported to onGranted or
// onDenied (with the denied ones). The rationale and denied messages are shown as toasts.
package com.mylhyl.acp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Acp {

    private static Acp instance;

    private final Context context;
    private AcpOptions options;
    private AcpListener listener;
    private String[] missing;

    private Acp(Context context) {
        this.context = context;
    }

    public static synchronized Acp getInstance(Context context) {
        if (instance == null) {
            instance = new Acp(context.getApplicationContext());
        }
        return instance;
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : options.permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        this.options = options;
        this.listener = listener;
        this.missing = missing.toArray(new String[0]);
        context.startActivity(new Intent(context, AcpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Called by AcpActivity once it is up: asks for the missing permissions. */
    void ask(Activity activity) {
        if (missing == null) {
            activity.finish();
            return;
        }
        for (String permission : missing) {
            if (options.rationalMessage != null && activity.shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(context, options.rationalMessage, Toast.LENGTH_LONG).show();
                break;
            }
        }
        activity.requestPermissions(missing, 1);
    }

    /** Called by AcpActivity with the system's answer; a requested permission missing from it counts as denied. */
    void onResult(String[] permissions, int[] grantResults) {
        AcpListener listener = this.listener;
        String deniedMessage = options.deniedMessage;
        List<String> denied = new ArrayList<>(Arrays.asList(missing));
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                denied.remove(permissions[i]);
            }
        }
        this.options = null;
        this.listener = null;
        this.missing = null;
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            if (deniedMessage != null) {
                Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
            }
            listener.onDenied(denied);
        }
    }
}
