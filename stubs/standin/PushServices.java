package standin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.Serializable;
import java.util.UUID;

/**
 * Shared by the push stand-ins (the push client and the phone makers' push services): the
 * registration id each service gives this install, and the way a service hands its answers to the
 * receiver or service that the app's manifest declares for the service's action.
 */
public class PushServices {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("standin.push", Context.MODE_PRIVATE);
    }

    /** This install's registration id with the service: made once, then kept. */
    public static String register(Context context, String service) {
        String id = registered(context, service);
        if (id == null) {
            id = service + "-" + UUID.randomUUID().toString().replace("-", "");
            store(context).edit().putString(service, id).apply();
        }
        return id;
    }

    /** The kept registration id, or null before the install registered. */
    public static String registered(Context context, String service) {
        return store(context).getString(service, null);
    }

    public static void unregister(Context context, String service) {
        store(context).edit().remove(service).apply();
    }

    /** Hands a message to the app's receivers of the action. */
    public static void broadcast(Context context, String action, String key, Serializable value) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra(key, value));
    }

    /** Hands a value to the app's service for the action. */
    public static void startService(Context context, String action, String key, String value) {
        context.startService(new Intent(action).setPackage(context.getPackageName()).putExtra(key, value));
    }

    /** Whether the phone's brand or maker is one of these. */
    public static boolean madeBy(String... makers) {
        for (String maker : makers) {
            if (maker.equalsIgnoreCase(Build.BRAND) || maker.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }
}
