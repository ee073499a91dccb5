package com.priveno.chat.ui.attachment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.priveno.chat.ui.chat.AttachType
import com.priveno.chat.ui.chat.loadAttachmentBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentPreviewScreen(onBack: () -> Unit, viewModel: AttachmentPreviewViewModel = hiltViewModel()) {
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(viewModel.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { openExternally(context, viewModel.url, viewModel.type) }) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            if (viewModel.type == AttachType.IMAGE) {
                // null while loading, then the bitmap or a failure.
                val image by produceState<Result<Bitmap>?>(null, viewModel.url) {
                    value = withContext(Dispatchers.IO) {
                        loadAttachmentBitmap(context, viewModel.url, 2048)?.let { Result.success(it) }
                            ?: Result.failure(IllegalStateException("Could not load image"))
                    }
                }
                val bitmap = image?.getOrNull()
                when {
                    image == null -> CircularProgressIndicator()
                    bitmap != null -> Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = viewModel.name,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                    )
                    else -> Text("Could not load image", color = MaterialTheme.colorScheme.error)
                }
            } else {
                Card(Modifier.padding(24.dp).fillMaxWidth()) {
                    Column(
                        Modifier
                            .padding(24.dp)
                            .fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        val icon = when (viewModel.type) {
                            AttachType.VIDEO -> Icons.Default.Videocam
                            AttachType.AUDIO -> Icons.Default.Audiotrack
                            else -> Icons.Default.AttachFile
                        }
                        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp))
                        Text(viewModel.name, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                        Text(viewModel.type.name.lowercase(), style = MaterialTheme.typography.labelMedium)
                        Button(onClick = { openExternally(context, viewModel.url, viewModel.type) }) { Text("Open") }
                    }
                }
            }
        }
    }
}

/** Hands the attachment to another app (ACTION_VIEW), typed by its kind when it has one. */
private fun openExternally(context: Context, url: String, type: AttachType) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        if (type == AttachType.FILE) data = uri else setDataAndType(uri, "${type.name.lowercase()}/*")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show()
    }
}
