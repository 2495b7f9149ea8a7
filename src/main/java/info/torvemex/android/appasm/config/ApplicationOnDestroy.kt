/*
 * Contract for code that reacts to application destruction, given the Application.
 */
package info.torvemex.android.appasm.config

import android.app.Application

interface ApplicationOnDestroy {
    fun onDestroy(application: Application)
}
