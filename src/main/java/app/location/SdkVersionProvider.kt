/*
 * The API level of the running device.
 */
package app.location

import android.os.Build

object SdkVersionProvider {
    fun sdkInt(): Int = Build.VERSION.SDK_INT
}
