/*
 * Receives broadcast intents carrying a JSON string under the "response" extra, parses it into a
 * HadaCertResponse and publishes it on hadaLiveData. Separately, setInputCertData starts a
 * CertifyIPTVTask and posts its result code and message as a pair on resCertify. Both LiveData
 * holders are returned by the CertifyService getters, so observers attach to the same instances
 * this receiver writes to. A parsing failure is caught in onReceive and only printed, so observers
 * keep the previous value.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener
import com.draritra.toolboxchile.objects.CyC.Signal
import com.draritra.toolboxchile.tasks.CertifyIPTVTask
import org.json.JSONArray
import org.json.JSONObject

class BroadCastCertification : BroadcastReceiver(), CertifyService {

    var hadaLiveData = MutableLiveData<HadaCertResponse>()
    var resCertify = MutableLiveData<Pair<String, String>>()
    var contReciver = 0

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // A null intent throws at the !! and is swallowed by the catch below, like any parse
            // error.
            val responseJson = intent!!.getStringExtra("response")
            responseJson?.let {
                hadaLiveData.value = getHadaResponseData(it)
            }
            // Counts broadcasts that got past parsing, including those with no "response" extra.
            // An exception skips the increment.
            contReciver++
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getHadaResponse(): MutableLiveData<HadaCertResponse> = hadaLiveData

    override fun getCerfityResponse(): MutableLiveData<Pair<String, String>> = resCertify

    /**
     * Every key is required. A missing "Return" or "Data" object or any missing string throws
     * JSONException, which onReceive catches. Note that statusCert is read from Data, not from
     * Return.
     */
    fun getHadaResponseData(json: String): HadaCertResponse {
        val jsonObj = JSONObject(json)

        val retObj = jsonObj.getJSONObject("Return")

        val data = jsonObj.getJSONObject("Data")
        val hadaId = data.getString("hadaId")
        val hadaDisplayName = data.getString("hadaDisplayName")
        val signals = data.getJSONArray("Signals")
        val signalList = getSignalList(signals)

        val msgExt = data.getString("MsgExt")
        val diag = data.getString("Diagnostics")
        val resultResponse = data.getString("result")

        val hadaData = HadaData(
            hadaId,
            hadaDisplayName,
            signalList,
            msgExt,
            diag,
            resultResponse
        )

        val code = retObj.getString("Code")
        val description = retObj.getString("Description")
        val statusCert = data.getString("statusCert")

        return HadaCertResponse(code, description, statusCert, hadaData)
    }

    fun getSignalList(objs: JSONArray): List<Signal> {
        val signalsList = mutableListOf<Signal>()
        val gson = Gson()
        for (i in 0 until objs.length()) {
            // getString turns each element into text, so an object element yields its JSON form,
            // which Gson maps onto Signal by field name.
            val objSig = gson.fromJson(objs.getString(i), Signal::class.java)
            signalsList.add(objSig)
        }
        return signalsList
    }

    override fun setInputCertData(inputCertifyData: InputCertifyData) {
        certificar(inputCertifyData)
    }

    fun certificar(inputCertifyData: InputCertifyData) {
        // Each call starts a new task, but all tasks post to the same resCertify, so later
        // finishes overwrite earlier results.
        val certifier = CertifyIPTVTask(inputCertifyData.certifyData)
        certifier.execute(object : OnTaskFinishedListener {
            override fun onFinish(resultCode: String?, data: Any?, message: String?) {
                // Posts only when both resultCode and message are non-null. data is ignored, and the pair
                // keeps resultCode first.
                if (resultCode != null && message != null) {
                    resCertify.value = Pair(resultCode, message)
                }
            }
        })
    }
}
