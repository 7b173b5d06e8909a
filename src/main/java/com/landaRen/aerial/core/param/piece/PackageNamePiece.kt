/*
 * Reports the application package name under "pkgname", or null when the context has no
 * application context.
 */
package com.landaren.aerial.core.param.piece

import android.content.Context
import com.landaren.aerial.core.param.CollectPiece

internal class PackageNamePiece : CollectPiece {
    override val name: String
        get() = "pkgname"

    override fun doCollect(context: Context): String? {
        return context.applicationContext?.packageName
    }
}
