/*
 * Exposes the common configuration request state as LiveData; getLaunchMPConfig passes
 * liveDataConfig to the repository's getCommonConfig inside launchIO and returns that Job.
 */
package com.brasavio.yim.viewmodel

import androidx.lifecycle.MutableLiveData
import com.fennoza.library.net.RequestState
import com.fennoza.library.net.createStateLiveData
import com.fennoza.merchant.model.constant.CommonConfig
import com.fennoza.merchant.model.net.MainRepository
import kotlinx.coroutines.Job

class MainViewModel : BaseViewModel() {
    companion object {
        const val TAG = "MainViewModel"
    }

    /**
     * Built by reflection through the no-argument constructor on first access, then reused for
     * this view model's lifetime.
     */
    private val repository by lazy {
        MainRepository::class.java.newInstance()
    }

    /**
     * 配置信息
     */
    val liveDataConfig: MutableLiveData<RequestState<CommonConfig?>> by createStateLiveData<CommonConfig?>()

    fun getLaunchMPConfig(): Job = launchIO {
        repository.getCommonConfig(liveDataConfig)
    }

}
