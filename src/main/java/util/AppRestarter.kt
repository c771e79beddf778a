package util

import android.content.Context
import android.content.Intent
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService

/**
 * Restarts the tunnel service and hands it a request code; 6 asks it to measure the delay through
 * the tunnel, answered by the key-61 broadcast that ConnectingActivity reads.
 */
object AppRestarter {
    fun restart(context: Context, code: Int) {
        val intent = Intent(context, V2RayVpnService::class.java)
        context.stopService(intent)
        context.startService(intent.putExtra("code", code))
    }
}
