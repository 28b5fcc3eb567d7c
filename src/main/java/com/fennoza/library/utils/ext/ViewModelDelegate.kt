/*
 * Supplies lazy ViewModel delegates for activities, fragments and view groups, plus eager
 * getViewModel lookups, all keyed by the ViewModel class in the owner's store. A ViewGroup's
 * delegate uses its host activity's store and default factory, so it returns the same instance
 * that activity gets for that class.
 */
package com.fennoza.library.utils.ext

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.fennoza.library.utils.ContextUtils

/**
 * The store is read only when the value is first used, so this delegate can be declared as a
 * property before the activity is created. With no factory given, the activity's default factory
 * is used.
 */
inline fun <reified VM : ViewModel> FragmentActivity.viewModel(
    noinline providerFactory: (() -> ViewModelProvider.Factory)? = null,
): ViewModelLazy<VM> =
    ViewModelLazy(VM::class, { viewModelStore }, providerFactory ?: { defaultViewModelProviderFactory })

/**
 * Scoped to the fragment's own store, so the instance is not shared with the host activity or
 * other fragments.
 */
inline fun <reified VM : ViewModel> Fragment.viewModel(
    noinline providerFactory: (() -> ViewModelProvider.Factory)? = null,
): ViewModelLazy<VM> =
    ViewModelLazy(VM::class, { viewModelStore }, providerFactory ?: { defaultViewModelProviderFactory })

/**
 * Returns null when the view's context does not resolve to a FragmentActivity. Otherwise the
 * ViewModel is scoped to that activity and shared with it.
 */
inline fun <reified VM : ViewModel> ViewGroup.viewModel(): ViewModelLazy<VM>? {
    val activity = ContextUtils.getActivity(context)
    return if (activity is FragmentActivity) {
        ViewModelLazy(VM::class,
            { activity.viewModelStore },
            { activity.defaultViewModelProviderFactory })
    } else {
        null
    }
}

/**
 * Resolves at once rather than lazily, so the viewModelStore must already be available when this
 * is called.
 */
inline fun <reified T : ViewModel> FragmentActivity.getViewModel(): T {
    return ViewModelProvider(this)[T::class.java]
}

/**
 * The fragment is the owner, so this reads the fragment's store at once, like the activity
 * version.
 */
inline fun <reified T : ViewModel> Fragment.getViewModel(): T {
    return ViewModelProvider(this)[T::class.java]
}
