package net.renvinia.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service that does nothing but hand out a binder token to whoever binds it.
 */
public final class GameAnchorService extends Service {
    /**
     * Every bind gets this same Binder instance; it carries no methods of its own.
     */
    private final IBinder token = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return token;
    }
}
