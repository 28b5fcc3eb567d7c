/*
 * Called like a function through operator invoke, mapping an app id to an Intent.
 */
package com.fennoza.library.mp.callback

import android.content.Intent

interface IMPCapsuleMenuButtonClickCallback {
    operator fun invoke(appId: String): Intent
}
