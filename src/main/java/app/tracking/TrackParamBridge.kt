package app.tracking

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.game.sdk.biz.bean.UserDataHelper
import com.game.sdk.network.utils.DeviceInfoUtil
import com.talvetra.autotracker.android.sdk.bridge.MATParamBridger

/**
 * The user and device fields of every tracker event, from the SDK's own values. Where the SDK holds
 * no value (IP, location, guest, A/B test, OAID) the answer is "", as MATParamHelper expects.
 */
class TrackParamBridge(private val context: Context) : MATParamBridger {

    override fun getUserId(): String = UserDataHelper.userId

    override fun getAppVersion(): String = packageInfo?.versionName.orEmpty()

    override fun getIp(): String = ""

    override fun getAppBuildVersion(): String = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toString() }.orEmpty()

    override fun getPlatformVersion(): String = Build.VERSION.RELEASE

    override fun getDeviceBrand(): String = Build.BRAND

    override fun getLng(): String = ""

    override fun getLat(): String = ""

    override fun getGuestId(): String = ""

    override fun getAbTestId(): String = ""

    override fun getDeviceModel(): String = Build.MODEL

    override fun getOAID(): String = ""

    override fun getDeviceId(): String = DeviceInfoUtil.getDeviceId()

    /** Read once: every event asks for the versions, and they do not change while the process runs. */
    private val packageInfo by lazy { runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull() }
}
