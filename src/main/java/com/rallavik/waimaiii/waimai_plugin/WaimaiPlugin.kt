/*
 * Connects a Flutter method channel named "waimai_plugin" to Android services. Each incoming call
 * name goes to a handler that reads device identifiers, the emulator check, proxy and Wi-Fi state,
 * app signing digests or a manifest channel value, or that posts or cancels order notifications
 * and sets a launcher badge. Every handler replies through the Result it receives, and most reply
 * null when a lookup throws. The application context is captured on attach and shared by all
 * handlers, while the notification manager is set only by initNotificationChannel, so the
 * notification calls need that call first.
 */
package com.rallavik.waimaiii.waimai_plugin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import badgenumber.BadgeNumberManager

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.security.MessageDigest

import kotlin.random.Random

class WaimaiPlugin : FlutterPlugin, MethodCallHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Null until onAttachedToEngine runs; handlers reach it through safe calls or !!.
     */
    private var mContext: Context? = null
    /**
     * Assigned only in initNotificationChannel; createOrderNotification and cancelNotification
     * read it.
     */
    private lateinit var mNotificationManager: NotificationManager

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "waimai_plugin")
        channel.setMethodCallHandler(this)
        mContext = flutterPluginBinding.applicationContext
    }

    /**
     * "getCAID" always answers null. The setBadgeNumber and cancelNotification branches cast the
     * raw arguments to Int, so the Dart side must send a bare integer rather than a map. Unknown
     * names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isSimulator" -> result.success(CheckSimulator.isSimulator(mContext))
            "getCAID" -> result.success(null)
            "getImei" -> getImei(result)
            "getOAID" -> getOAID(result)
            "getProxySettings" -> getProxySettings(result)
            "createOrderNotification" -> createOrderNotification(call, result)
            "initNotificationChannel" -> initNotificationChannel(result)
            "androidSignature" -> getAndroidSignature(result)
            "setBadgeNumber" -> setBadgeNumber(call.arguments as Int, result)
            "cancelNotification" -> cancelNotification(call.arguments as Int, result)
            "getWifiSSID" -> getWifiSSID(result)
            "getAppChannel" -> getAppChannel(result)
            else -> result.notImplemented()
        }
    }

    /**
     * On API 28 and above the signers come from signingInfo's APK content signers; on older
     * versions they come from the legacy signatures field. Each certificate is SHA-256 hashed and
     * Base64 encoded without line breaks, giving one 44-character string per signer (32 bytes ->
     * 11 groups of 4 characters).
     */
    private fun getAndroidSignature(result: Result) {
        val signs = arrayListOf<String>()
        try {
            val packageInfo: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mContext?.packageManager?.getPackageInfo(mContext?.packageName ?: "", PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                mContext?.packageManager?.getPackageInfo(mContext?.packageName ?: "", PackageManager.GET_SIGNATURES)
            }

            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo?.signingInfo?.getApkContentsSigners()
            } else {
                packageInfo?.signatures
            }
            // When no signatures are found, the reply is an empty list rather than null.
            signatures?.forEach { signature ->
                val cert = signature.toByteArray()
                val digest: ByteArray = MessageDigest.getInstance("SHA256").digest(cert)
                signs.add(Base64.encodeToString(digest, Base64.NO_WRAP))
            }
            result.success(signs)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure is reported as a null success, not as a channel error.
            result.success(null)
        }
    }

    private fun getWifiSSID(result: Result) {
        try {
            val wifiManager = (mContext?.getSystemService(Context.WIFI_SERVICE) as (WifiManager))
            val ssid = wifiManager.getConnectionInfo()?.ssid;
            if (ssid == null) {
                result.success(null)
            } else {
                var wifiSSID = ssid
                // The SSID comes back wrapped in double quotes when it is readable text, so
                // "\"HomeNet\"" becomes "HomeNet". Values without the quote pair are passed
                // through unchanged.
                if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                    wifiSSID = wifiSSID.substring(1, wifiSSID.length - 1)
                }
                result.success(wifiSSID)
            }
        } catch (e: Exception) {
            // This also covers a null context, where the cast to WifiManager throws.
            result.success(null)
        }
    }

    private fun getImei(result: Result) {
        try {
            result.success(DeviceID.getUniqueID(mContext))
        } catch (e: Exception) {
            result.success(null)
        }
    }

    private fun getOAID(result: Result) {
        try {
            // The reply is sent asynchronously from the callback, so the channel call completes
            // only when the library reports a value or an error. An error reports null, as does a
            // synchronous throw caught below.
            DeviceID.getOAID(mContext, object : IGetter {
                override fun onOAIDGetComplete(oaid: String?) {
                    result.success(oaid)
                }

                override fun onOAIDGetError(error: Exception?) {
                    result.success(null)
                }
            })
        } catch (t: Throwable) {
            result.success(null)
            t.printStackTrace()
        }
    }

    /**
     * Relies on mNotificationManager having been set by initNotificationChannel.
     */
    private fun cancelNotification(id: Int, result: Result) {
        mNotificationManager.cancel(id)
        result.success(true)
    }

    private fun createOrderNotification(call: MethodCall, result: Result) {
        try {
            // Fills the custom layout with the shop name and time taken from the argument map. The
            // same RemoteViews serves the collapsed, heads-up and expanded views.
            val mRemoteViews = RemoteViews(mContext!!.packageName, R.layout.remote_view);
            mRemoteViews.setTextViewText(R.id.tvShopName, call.argument<CharSequence>("shopName"))
            mRemoteViews.setTextViewText(R.id.tvTime, call.argument<CharSequence>("timeStr"))
            call.argument<String>("icon")?.let {
                // The "icon" argument is Base64 image data. If BitmapFactory cannot decode it and
                // returns null, the image view is left unset.
                BitmapFactory.decodeByteArray(Base64.decode(it, Base64.DEFAULT), 0, Base64.decode(it, Base64.DEFAULT).size)?.let { icon ->
                    mRemoteViews.setImageViewBitmap(R.id.ivShopLog, icon)
                }
            }
            val intent = mContext?.packageManager?.getLaunchIntentForPackage(mContext!!.packageName)
            // Request code 0 is shared by every order notification, so they all open the same
            // launch PendingIntent. Immutable is used on API 31 and above, and update-current
            // below that.
            val resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
            // The random id in [0, Int.MAX_VALUE) is returned to Dart so that it can later be
            // passed to cancelNotification.
            var id = Random.nextInt(Int.MAX_VALUE)
            // The channel id must match the one registered in initNotificationChannel for the
            // notification to show on API 26 and above.
            val mNotificationBuilder = NotificationCompat.Builder(mContext!!, "order_submit_hint")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext!!.resources, R.drawable.ic_launcher))
                    .setCustomContentView(mRemoteViews)
                    .setCustomHeadsUpContentView(mRemoteViews)
                    .setCustomBigContentView(mRemoteViews)
                    .setContent(mRemoteViews)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(resultPendingIntent);
            mNotificationManager.notify(id, mNotificationBuilder.build());
            result.success(id);
        } catch (t: Throwable) {
            // Catching Throwable turns any failure here into a null id, including use of the
            // manager before initNotificationChannel.
            result.success(null)
        }
    }

    private fun initNotificationChannel(result: Result) {
        // Must run before the notification calls. The channel is registered only on API 26 and
        // above, because earlier versions have no notification channels.
        mNotificationManager = mContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("order_submit_hint", "订单提交提醒", NotificationManager.IMPORTANCE_DEFAULT)
            channel.setShowBadge(true)
            mNotificationManager.createNotificationChannel(channel)
        }
        result.success(true)
    }

    private fun setBadgeNumber(number: Int, result: Result) {
        BadgeNumberManager.getInstance().setBadgeNumber(mContext, number)
        result.success(true)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; mContext keeps the application context.
        channel.setMethodCallHandler(null)
    }

    private fun getAppChannel(result: Result) {
        try {
            val applicationInfo = mContext?.packageManager?.getApplicationInfo(mContext?.packageName
                    ?: "", PackageManager.GET_META_DATA)
            // Reads the "UMENG_CHANNEL" string from application meta-data; it is null when the key
            // or the meta-data bundle is absent.
            val msg = applicationInfo?.metaData?.getString("UMENG_CHANNEL")
            result.success(msg)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    private fun getProxySettings(result: Result) {
        val connectivityManager = mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 对于 Android 6.0 以上的设备
            val activeNetwork = connectivityManager.activeNetwork
            val linkProperties = activeNetwork?.let { connectivityManager.getLinkProperties(it) }
            result.success(linkProperties?.httpProxy?.let { proxyInfo ->
                proxyInfo.host?.isNotEmpty() == true && proxyInfo.port > 0
            } ?: false)
        } else {
            // 对于 Android 5.1 及以下的设备
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            // Here both properties only need to be non-empty; the port is not parsed.
            result.success(proxyHost?.isNotEmpty() == true && proxyPort?.isNotEmpty() == true)
        }
    }
}
