/*
 * Shares images to Douyin through plain Android intents, with no SDK and no client key. Single
 * images (type "2") go through FetchFileTask. Multiple images (type "5") go through
 * MultiImagesTask, which maps each ImageEntity to a file URL. Both paths end in shareImages. It
 * builds one ACTION_SEND_MULTIPLE intent and tries the main package first, then the lite package.
 * If neither package can handle the intent, the app is reported as uninstalled.
 */
package com.landaren.sora.share.douyin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.landaren.sora.share.core.FetchFileTask
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.MultiImagesTask
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareData
import com.landaren.sora.share.core.ShareManager

class DouyinIntentPlatform : Platform {
    /**
     * Intentionally empty: intent sharing needs no setup, so share works without init.
     */
    override fun init(context: Context) {
    }

    override fun share(activity: Activity, shareType: String, data: ShareData) {
        when (shareType) {
            "2" -> {
                if (data.img != null) {
                    FetchFileTask(
                        activity,
                        arrayListOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"),
                        0L,
                        false,
                        true
                    ) {
                        if (!it.isNullOrEmpty()) {
                            shareImages(listOf(it), activity)
                        } else {
                            ShareManager.dispatchShareFailure(-2, "get image uri failed")
                        }
                    }.execute(data.img)
                } else {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                }
            }
            "5" -> {
                if (data.images != null) {

                    // The lambda resolves each image with getFileUrl; the callback receives a list
                    // of nullable strings, one per input image.
                    MultiImagesTask(
                        { img: ImageEntity ->
                            return@MultiImagesTask img.getFileUrl(
                                activity, true, arrayListOf(
                                    "com.ss.android.ugc.aweme",
                                    "com.ss.android.ugc.aweme.lite"
                                )
                            )
                        }
                    ) {
                        if (!it.isNullOrEmpty() && it.any { uri -> uri != null }) {
                            // Entries whose file URL couldn't be resolved are dropped, and the
                            // share goes ahead with the rest. A result with none resolved counts
                            // as failure.
                            shareImages(it.filterNotNull(), activity)
                        } else {
                            ShareManager.dispatchShareFailure(-2, "get image uri failed")
                        }
                    }.execute(data.images)

                } else {
                    ShareManager.dispatchShareFailure(-2, "image is null")
                }
            }
            else -> {
                ShareManager.dispatchUnSupport(shareType,"douyinintent don't support this shareType!")
            }
        }
    }

    private fun shareImages(imageUris: List<String>, activity: Activity) {
        // Even a single image is sent as ACTION_SEND_MULTIPLE with a one-element EXTRA_STREAM
        // list, so both share types use one code path.
        val intent = Intent()
        val intentUriList = ArrayList<Uri>()
        imageUris.forEach {
            // Each string is parsed as a Uri without validation, so a malformed entry only fails
            // inside the receiving app.
            intentUriList.add(Uri.parse(it))
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, intentUriList)
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.type = "image/*"
        intent.setPackage("com.ss.android.ugc.aweme")
        // Resolving first avoids ActivityNotFoundException from startActivity when the main
        // package lacks a matching activity.
        val resInfo = activity.packageManager.resolveActivity(intent, 0)
        if (resInfo != null) {
            activity.startActivity(intent)
            ShareManager.dispatchShareStart()
            // Success is dispatched as soon as the activity launches; no result comes back from
            // Douyin, so success here means launched, not posted.
            ShareManager.dispatchShareSuccess()
        } else {
            // Fall back to the lite app when the main app can't handle the intent
            shareWithLite(intent, activity)
        }
    }

    private fun shareWithLite(intent: Intent, activity: Activity) {
        // The same intent is reused, keeping its extras and type; only the target package changes.
        intent.setPackage("com.ss.android.ugc.aweme.lite")
        val resInfo = activity.packageManager.resolveActivity(intent, 0)
        if (resInfo != null) {
            activity.startActivity(intent)
            ShareManager.dispatchShareStart()
            ShareManager.dispatchShareSuccess()
        } else {
            // Reached only when neither package resolves the intent.
            ShareManager.dispatchUninstalled()
        }
    }

    override fun identity() = "22"

}
