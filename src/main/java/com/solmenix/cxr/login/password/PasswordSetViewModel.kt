/*
 * Holds the credentials for the automatic login and runs it through UserRepository. It exposes the
 * outcome as loginSuccess and the in-flight state as isLoading.
 */
package com.solmenix.cxr.login.password

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.user.UserRepository

class PasswordSetViewModel(
    private val userRepository: UserRepository
) : ViewModel() {

    var email: String = ""
    var password: String = ""

    var loginSuccess = MutableLiveData<Boolean>()
    var isLoading = MutableLiveData(false)

    fun login() {
        // postValue lets the repository callbacks run on any thread. Each callback posts the
        // result before it clears loading.
        isLoading.postValue(true)
        userRepository.login(email, password, {
            loginSuccess.postValue(true)
            isLoading.postValue(false)
        }, {
            loginSuccess.postValue(false)
            isLoading.postValue(false)
        })
    }
}
