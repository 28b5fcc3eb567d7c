/*
 * Property delegates that read a launch value by key, for use with `by` in activities and
 * fragments. Activity variants read the Intent extras, and fragment variants read arguments. The
 * read happens on first access, not at declaration, so the property must not be read before the
 * intent or arguments are set. The value is then cached even if they change later.
 */
package com.fennoza.app.base.ext

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Intent 扩展函数
 *
 */

fun FragmentActivity.byLongExtra(
    key: String,
    defaultValue: Long = -1L
): Lazy<Long> =
    lazy {
        intent.getLongExtra(key, defaultValue)
    }

fun FragmentActivity.byIntExtra(
    key: String,
    defaultValue: Int = -1
): Lazy<Int> =
    lazy {
        intent.getIntExtra(key, defaultValue)
    }

fun FragmentActivity.byBooleanExtra(
    key: String,
    defaultValue: Boolean = false
): Lazy<Boolean> =
    lazy {
        intent.getBooleanExtra(key, defaultValue)
    }

fun FragmentActivity.byStringExtra(
    key: String
): Lazy<String?> =
    lazy {
        intent.getStringExtra(key)
    }

fun <T : Parcelable> FragmentActivity.byParcelableExtra(
    key: String
): Lazy<T?> =
    lazy {
        intent.getParcelableExtra<T>(key)
    }


fun Fragment.byLongExtra(
    key: String,
    defaultValue: Long = -1L
): Lazy<Long> =
    lazy {
        // If the fragment has no arguments Bundle, the default is returned, so byLongExtra("id")
        // gives -1L.
        arguments?.getLong(key,defaultValue) ?: defaultValue
    }

fun Fragment.byIntExtra(
    key: String,
    defaultValue: Int = -1
): Lazy<Int> =
    lazy {
        arguments?.getInt(key,defaultValue) ?: defaultValue
    }

fun Fragment.byBooleanExtra(
    key: String,
    defaultValue: Boolean = false
): Lazy<Boolean> =
    lazy {
        arguments?.getBoolean(key,defaultValue) ?: defaultValue
    }

fun Fragment.byStringExtra(
    key: String
): Lazy<String?> =
    lazy {
        // The String and Parcelable variants have no default and yield null for a missing key or
        // missing arguments.
        arguments?.getString(key)
    }

fun <T : Parcelable> Fragment.byParcelableExtra(
    key: String
): Lazy<T?> =
    lazy {
        arguments?.getParcelable<T>(key)
    }
