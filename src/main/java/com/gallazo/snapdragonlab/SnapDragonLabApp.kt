package com.gallazo.snapdragonlab

import android.app.Application
import com.gallazo.snapdragonlab.core.notifications.LocalNotificationManager
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider

/**
 * Sets up the backend client's settings, the notification channel and the session at process start.
 */
class SnapDragonLabApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SupabaseClientProvider.init(this)
        LocalNotificationManager.init(this)
        SessionRepository.init(this)
    }
}
