/*
 * Exposes LiveData for parsed broadcast replies and for task results, plus an entry that starts
 * certification.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

import androidx.lifecycle.MutableLiveData

interface CertifyService {
    fun getHadaResponse(): MutableLiveData<HadaCertResponse>
    fun getCerfityResponse(): MutableLiveData<Pair<String, String>>
    fun setInputCertData(inputCertifyData: InputCertifyData)
}
