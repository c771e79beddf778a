package core

import android.app.Application

/**
 * The Application that the app's own Application class extends.
 */
open class BaseApplication : Application()
