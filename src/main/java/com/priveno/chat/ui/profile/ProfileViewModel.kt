/*
 * Backs a profile screen by keeping every field and flag in one immutable state that is replaced
 * through copy on each change. On creation it reads the signed-in user's email and loads that
 * user's profile from the server. The server path is keyed by a short hash of that email. Edits
 * change the state locally until save sends all fields back in one setAllVariables command. Avatar
 * uploads go through the avatar repository, and a counter in the state tells observers to reload
 * the image.
 */
package com.priveno.chat.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.AvatarRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * isLoading starts true, so the screen shows loading until init either finds no user or finishes
 * loadProfile.
 */
data class ProfileUiState(
    val email: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = "",
    val country: String = "",
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val avatarRefreshKey: Int = 0,   // incremented after each avatar upload
    val saved: Boolean = false
)

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val client: ReForceClient,
    val avatarRepository: AvatarRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // first() reads only the current value of the user-id flow, so a later sign-in does
            // not reload the profile; that value is also the email.
            val email = authRepository.getCurrentUserId().first()
            if (email == null) {
                _uiState.update { it.copy(isLoading = false) }
                return@launch
            }
            _uiState.update { it.copy(email = email) }
            loadProfile(email)
        }
    }

    private suspend fun loadProfile(email: String) {
        val hash = emailHash(email)
        try {
            val cmd = JSONObject().apply {
                put(".command", "getAllVariables")
                put("path", "users/$hash")
            }
            val resp = client.sendAuthenticated(cmd)
            if (resp.optString(".status") == "ok") {
                // A missing .value leaves value null and every field set to "". A present object
                // with absent keys also gives "", because optString returns an empty string for a
                // missing key.
                val value = resp.optJSONObject(".value")
                _uiState.update {
                    it.copy(
                        firstName = value?.optString("firstName") ?: "",
                        lastName  = value?.optString("lastName")  ?: "",
                        phone     = value?.optString("phone")     ?: "",
                        country   = value?.optString("country")   ?: "",
                        isLoading = false
                    )
                }
            } else {
                _uiState.update { it.copy(isLoading = false) }
            }
        } catch (_: Throwable) {
            // Any failure only ends loading and
            // leaves the fields empty.
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    fun onFirstNameChange(v: String) = _uiState.update { it.copy(firstName = v) }
    fun onLastNameChange(v: String)  = _uiState.update { it.copy(lastName = v) }
    fun onPhoneChange(v: String)     = _uiState.update { it.copy(phone = v) }
    fun onCountryChange(v: String)   = _uiState.update { it.copy(country = v) }

    fun save(onDone: () -> Unit) {
        // The state is copied before the coroutine starts, so edits made while the request is in
        // flight are not sent.
        val state = _uiState.value
        val hash = emailHash(state.email)
        // isSaving is set synchronously, so the UI can react before the network call begins.
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            val ok = try {
                val cmd = JSONObject().apply {
                    put(".command", "setAllVariables")
                    put("path", "users/$hash")
                    put("value", JSONObject().apply {
                        put("email",     state.email)
                        put("firstName", state.firstName)
                        put("lastName",  state.lastName)
                        put("phone",     state.phone)
                        put("country",   state.country)
                    })
                }
                client.sendAuthenticated(cmd).optString(".status") == "ok"
            } catch (_: Throwable) { false }
            // saved becomes true and onDone runs only when the server stored the values.
            _uiState.update { it.copy(isSaving = false, saved = ok) }
            if (ok) onDone()
        }
    }

    fun uploadAvatar(uri: Uri) {
        val email = _uiState.value.email
        // Skips the upload when no email is known, for example before init has loaded it or when
        // no user is signed in.
        if (email.isBlank()) return
        _uiState.update { it.copy(isUploadingAvatar = true) }
        viewModelScope.launch {
            // The avatar cache for this email is cleared both before and after the upload.
            avatarRepository.invalidate(email)
            avatarRepository.uploadAvatar(email, uri)
            avatarRepository.invalidate(email)
            // Bump refreshKey so observers reload the avatar image
            _uiState.update {
                // The key is bumped on every upload run, even if uploadAvatar reported no success.
                it.copy(isUploadingAvatar = false, avatarRefreshKey = it.avatarRefreshKey + 1)
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        // onDone runs only after logout returns, inside viewModelScope.
        viewModelScope.launch { authRepository.logout(); onDone() }
    }

    // First 12 hex chars of the SHA-256 of the email, used as the profile key
    private fun emailHash(email: String): String {
        // Each of the 32 digest bytes becomes two lowercase hex digits, so a byte of -1 prints as
        // "ff". take(12) keeps the first 6 bytes, giving the same key for the same email on every
        // call.
        val bytes = MessageDigest.getInstance("SHA-256").digest(email.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }.take(12)
    }
}
