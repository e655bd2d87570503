/*
 * Installs a privacy-safe default uncaught-exception handler at app startup and passes the
 * previous handler to it as the delegate.
 */
package app.superchat

import android.app.Application

class SuperchatApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Wraps only when the current handler isn't already this type, so it never wraps itself.
        if (previousHandler !is PrivacySafeUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(
                PrivacySafeUncaughtExceptionHandler(delegate = previousHandler),
            )
        }
    }
}
