/*
 * Contract for code that reacts to application creation, given the Application.
 */
package info.torvemex.android.appasm.config

import android.app.Application

interface ApplicationOnCreate {
    fun onCreate(application: Application)
}
