// Stand-in for the device-identifier library's callback (see DeviceID).
package com.github.gzuliyujiang.oaid

interface IGetter {
    fun onOAIDGetComplete(oaid: String?)
    fun onOAIDGetError(error: Exception?)
}
