package com.selretec.suaraburungkicau;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A binding of a screen to AudioCacheService through the screen's ServiceConnection, from bind
 * until unbind.
 */
final class CacheServiceBinding {
    private final Context context;
    private final ServiceConnection connection;

    private CacheServiceBinding(Context context, ServiceConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    /**
     * Starts and binds AudioCacheService, so that it outlives the binding while it downloads. The
     * binding is returned even when bindService fails, since Android wants unbindService called
     * in that case too.
     */
    static CacheServiceBinding bind(Context context, ServiceConnection connection) {
        AudioCacheMap.setContext(context);
        Intent intent = new Intent("com.selretec.suaraburungkicau.AudioCache.action.START", null,
                context, AudioCacheService.class);
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return new CacheServiceBinding(context, connection);
    }

    void unbind() {
        context.unbindService(connection);
    }
}
