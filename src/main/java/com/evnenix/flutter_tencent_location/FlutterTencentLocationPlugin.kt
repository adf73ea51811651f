/*
 * Bridges the Flutter method channel "flutter_tencent_location" to the Tencent location SDK. Dart
 * calls arrive in onMethodCall. "flutter_tenc_map_init" must come first: it creates the manager,
 * and without it getLocation gets a null code and replies "error". getLocation queues Flutter
 * replies in resultList. onLocationChanged drains that queue with one result map and also pushes
 * the map to Dart as "flutter_tenc_map_backLocation". The two stop calls only empty the queue, so
 * a later fix reaches no waiting caller.
 */
package com.evnenix.flutter_tencent_location

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.NonNull

import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.HashMap

/** FlutterTencentLocationPlugin */
class FlutterTencentLocationPlugin: FlutterPlugin, MethodCallHandler,TencentLocationListener {
  private lateinit var channel: MethodChannel
  private var mContext: Context? = null

  private lateinit var tencentLocationRequest: TencentLocationRequest
  private var manager: TencentLocationManager? = null

  /**
   * Replies waiting for the next fix; several build up when getLocation is called again before the
   * SDK answers, and all of them get the same map.
   */
  private  val resultList:MutableList<Result> = mutableListOf()

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_tencent_location")
    channel.setMethodCallHandler(this)
    mContext = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    println("Tencent:onMethodCall:"+call.method)
    when(call.method){
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "flutter_tenc_map_getLocation" -> getLocation(call,result)
      "flutter_tenc_map_init" -> initMap(result)
      "stopLocation" -> stopLocation(result)
      "stopBackLocation" -> stopBackLocation(result)
      "setUserAgreePrivacy"->   {
        // Always records agreement as true; the call's arguments are not read.
        TencentLocationManager.setUserAgreePrivacy(true)
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  private fun getLocation(call: MethodCall, result: Result){

    tencentLocationRequest = TencentLocationRequest.create()
    tencentLocationRequest.setAllowGPS(true)
    tencentLocationRequest.setIndoorLocationMode(true)
    tencentLocationRequest.setLocMode(10)
    // A request is already pending; the new result just waits for it
    if(resultList.size>0){

    }else{
      val code = manager?.requestSingleFreshLocation(tencentLocationRequest,this, Looper.getMainLooper())

      println("TencentMap:code:"+code)
      // A null code means initMap has not run yet, so the manager is still null.
      if (code == null || code != 0) {
        resultList.clear()
        result.success("error")
        return
      }
    }
    resultList.add(result)
  }

  private fun stopLocation(result: Result){
    resultList.clear()
    result.success(true)
  }

  private fun stopBackLocation(result: Result){
    resultList.clear()

    // The Handler is bound to the calling thread's looper, so removeUpdates runs there about 100
    // ms later.
    Handler().postDelayed({
      manager?.removeUpdates(null)
    }, 100)


    result.success(true)
  }

  private fun initMap(result: Result) {

    manager = TencentLocationManager.getInstance(mContext)

    result.success("Tencent Map初始化成功")

  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
    if (error == 0) {

      // 定位成功

      val locationMap = HashMap<String, Any?>()
      locationMap["name"] = location?.name
      locationMap["latitude"] = location?.latitude
      locationMap["longitude"] = location?.longitude
      locationMap["address"] = location?.address
      locationMap["city"] = location?.city
      locationMap["province"] = location?.province
      locationMap["area"] = location?.district
      locationMap["cityCode"] = location?.cityCode
      locationMap["code"] = 200
      // Each queued reply is answered once and the queue is then cleared, so no Result is
      // completed twice.
      resultList.forEach {
        it.success(locationMap)
      }
      resultList.clear()

      // Sent even when no reply was queued, so Dart still hears about every fix.
      channel.invokeMethod("flutter_tenc_map_backLocation", locationMap)

    } else {

      // 定位失败

      val locationMap = HashMap<String, Any?>()
      var errorCode = 0

      // Maps the SDK error to the plugin's code: 1 gives 2, 2 gives 1, 4 gives 0, and any other
      // value such as 3 gives 4. The map then carries only "code".
      when(error){
        1 -> errorCode = 2
        2 -> errorCode = 1
        4 -> errorCode = 0
        else -> {
          errorCode = 4
          // 其它错误
        }
      }
      locationMap["code"] = errorCode
      resultList.forEach {
        it.success(locationMap)
      }
      resultList.clear()
      channel.invokeMethod("flutter_tenc_map_backLocation", locationMap)
    }
  }

  /**
   * Status changes are ignored.
   */
  override fun onStatusUpdate(name: String?, status: Int, desc: String?) {

  }
}
