package app.tracking

import android.app.Application
import com.talvetra.mdp.netlib.http.HttpConfig

/**
 * Starts each part of the SDK that nothing else starts. GameSdkBridge.initSDK calls init once the HTTP
 * stack is built, and start once the listener and push are set up.
 */
object SdkInitializer {

    fun init(application: Application, httpConfig: HttpConfig?) {
    }

    fun start(application: Application) {
    }
}
