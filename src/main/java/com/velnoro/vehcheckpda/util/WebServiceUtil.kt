/*
 * Makes one SOAP 1.0 call to the vehicle-check middleware and returns the first property of the
 * response body as a string, which callers such as StartSnapTask parse as JSON. Any exception
 * during the call is caught and replaced with a code -9 MsgData converted to a string.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.entity.MsgData

import java.util.LinkedHashMap

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * WebService工具类
 */
object WebServiceUtil {
    /**
     * This is the HTTP timeout in milliseconds, so 10 seconds.
     */
    private const val timeout = 10000

    /**
     * 连接检测服务中间件
     *
     * @param methodName 方法名
     * @param paramMap 参数列表
     * @param url 中间件路径，默认调用系统路径
     * @return 方法返回的字符串，出错时返回错误信息
     */
    fun getFromVehCheckService(methodName: String, paramMap: Map<String, String?>? = null,
                               url: String = SystemUtil.webServiceUrl): String {
        try {
            val rpc = SoapObject("http://service.vehicle-check.example", methodName)
            // A null map sends the method with no parameters. Keys are added in map order, so a
            // LinkedHashMap keeps the caller's order.
            if (paramMap != null) {
                // 添加参数
                for (s in paramMap.keys) {
                    rpc.addProperty(s, paramMap[s])
                }
            }
            val env = SoapSerializationEnvelope(SoapSerializationEnvelope.VER10)
            env.bodyOut = rpc
            env.dotNet = false
            val ht = HttpTransportSE("$url?wsdl", timeout)
            //调用
            ht.call(null, env)
            // A reply that is not a SoapObject, or that has no property 0, throws and ends in the
            // -9 fallback.
            return (env.bodyIn as SoapObject).getProperty(0).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return MsgData<Any>(-9, "网络不可用,请检查或重试...").toString()
    }
}
