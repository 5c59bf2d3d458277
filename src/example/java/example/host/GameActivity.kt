package example.host

import android.app.Activity
import android.os.Bundle
import com.xd.intl.common.XDCommonCore
import com.xd.intl.payment.XDGPayment

/**
 * The game's side of the start: init the SDK with its XDConfig.json asset (URLs at the backend
 * stand-in), then the payment module, printing what the SDK calls back.
 */
class GameActivity : Activity() {

    /** The SDK's init result, null until it calls back. */
    @Volatile
    var initResult: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XDCommonCore.instance.init(this) { success, message ->
            println("[game] init callback: success=$success message=\"$message\"")
            if (success) {
                XDGPayment.init(this)
                println("[game] XDGPayment.init called")
            }
            initResult = success
        }
    }
}
