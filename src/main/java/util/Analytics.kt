package util

import android.util.Log

/** No analytics service is available: every event goes to the Android log under the tag "Analytics". */
object Analytics {
    fun logEvent(name: String) = logEvent(name, emptyMap())

    fun logEvent(name: String, params: Map<String, Any?>) {
        Log.i("Analytics", "$name $params")
    }
}
