package com.priveno.chat.ui.attachment

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.priveno.chat.ui.chat.AttachType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** The attachment named by the nav args "url" and "type" of Screen.AttachmentPreview. */
@HiltViewModel
class AttachmentPreviewViewModel @Inject constructor(savedStateHandle: SavedStateHandle) : ViewModel() {
    val url: String = savedStateHandle.get<String>("url") ?: ""
    val type: AttachType = savedStateHandle.get<String>("type")
        ?.let { t -> AttachType.entries.firstOrNull { it.name.equals(t, ignoreCase = true) } } ?: AttachType.FILE
    val name: String = Uri.parse(url).lastPathSegment ?: url
}
