/*
 * Renders a chat screen's top bar as one row: a back button, a circular avatar, then a column with
 * the name and online status above a row of actions. Everything is read from the passed states
 * during composition, so any change to chatState, groupAvatarState or uiState recomposes the bar.
 * Taps on the avatar, the name, the menu and the settings button all go to
 * viewModel.openMembersSheet. Call taps go to joinCall, endCall or startCallWithPermissions,
 * depending on whether uiState holds an active call. The back and collapse buttons both invoke
 * onBack.
 */
package com.priveno.chat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.ui.chats.AvatarCircle
import com.priveno.chat.ui.chats.AvatarImage

/**
 * Holds no state of its own beyond the remembered click lambdas; the caller owns every state
 * object and the permission launcher, and pendingCallModeState is only forwarded to
 * startCallWithPermissions.
 */
@Composable
internal fun ChatScreenContent(
    onBack: () -> Unit,
    viewModel: ChatViewModel,
    avatarRepo: AvatarRepository,
    chatState: State<ChatEntity?>,
    groupAvatarState: MutableState<Bitmap?>,
    isGroup: Boolean,
    uiState: State<ChatUiState>,
    context: Context,
    callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingCallModeState: MutableState<String>,
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child's minimum intrinsic height,
    // here the right-hand column with its 56dp name row plus the action row; without it the
    // avatar's fillMaxHeight would have no bounded height to fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
        }

        // Avatar rond à la hauteur de la barre ; un clic ouvre la liste des membres
        val currentChat = chatState.value
        // fillMaxHeight then aspectRatio(1f) gives a square whose side is the row height minus the
        // 16dp of vertical padding, and the clip makes it a circle; remember(viewModel) keeps the
        // same click lambda until viewModel changes, and all three avatar branches reuse this
        // modifier so size and tap behaviour match.
        val avatarModifier = Modifier
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .fillMaxHeight()
            .aspectRatio(1f)
            .clip(CircleShape)
            .clickable(onClick = remember(viewModel) { { viewModel.openMembersSheet() } })
        // While chatState is still null, an AvatarCircle with an empty name is drawn so the bar
        // keeps its layout.
        if (currentChat == null) {
            AvatarCircle(name = "", modifier = avatarModifier)
        } else if (currentChat.isGroup) {
            // A group shows the caller-supplied bitmap, cropped to fill the circle, and falls back
            // to a name-based AvatarCircle while that bitmap is null.
            val bmp = groupAvatarState.value
            if (bmp != null) {
                Image(
                    painter = BitmapPainter(bmp.asImageBitmap()),
                    contentDescription = null,
                    modifier = avatarModifier,
                    contentScale = ContentScale.Crop,
                )
            } else {
                AvatarCircle(name = currentChat.displayName, modifier = avatarModifier)
            }
        } else {
            // One-to-one chats delegate to AvatarImage, keyed by peerId and given avatarRepo to
            // load the picture.
            AvatarImage(peerId = currentChat.peerId, name = currentChat.displayName, modifier = avatarModifier, repo = avatarRepo)
        }

        // Colonne : ligne du nom en haut, boutons d'action en dessous
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The fixed 56dp height keeps the name block the same size whether or not the status
            // line is shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all the space left of the menu button; a long name is
                // cut to one line with an ellipsis.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = remember(viewModel) { { viewModel.openMembersSheet() } }),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = chatState.value?.displayName ?: "",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Uses the isGroup parameter rather than the chat entity's flag, so the status
                    // line depends on the caller and not on whether chatState has loaded.
                    if (!isGroup) {
                        Text(
                            text = if (uiState.value.peerIsOnline) "Online" else "Offline",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (uiState.value.peerIsOnline) Color(0xFF4ADE80) else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The overflow menu opens the same members sheet as the avatar and the name.
                IconButton(onClick = remember(viewModel) { { viewModel.openMembersSheet() } }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Menu conversation")
                }
            }

            // Actions are pushed to the end edge; the call buttons change with uiState.activeCall,
            // while settings and collapse are always present.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val activeCall = uiState.value.activeCall
                if (activeCall != null) {
                    IconButton(onClick = remember(viewModel) { { viewModel.joinCall() } }) {
                        Icon(Icons.Default.Call, contentDescription = "Rappel")
                    }
                    // answers is a remember key, so when the call leaves INCOMING the lambda is
                    // rebuilt and the same button switches from joinCall to endCall; with
                    // viewModel as the only key, the first captured value would stay.
                    val answers = activeCall.state == CallRepository.CallState.INCOMING
                    IconButton(onClick = remember(viewModel, answers) { { if (answers) viewModel.joinCall() else viewModel.endCall() } }) {
                        // This is a when expression, so it must be exhaustive: every CallState
                        // needs an icon here. INCOMING maps to the call icon and the other three
                        // states map to the hang-up icon.
                        val callIcon = when (activeCall.state) {
                            CallRepository.CallState.INCOMING -> Icons.Default.Call
                            CallRepository.CallState.OUTGOING_RINGING, CallRepository.CallState.ACCEPTED, CallRepository.CallState.ACTIVE -> Icons.Default.CallEnd
                        }
                        // In the `INCOMING` state this button answers, as its icon and label say.
                        Icon(callIcon, contentDescription = if (activeCall.state == CallRepository.CallState.INCOMING) "Répondre" else "Raccrocher")
                    }
                } else {
                    // With no active call, each button passes its own mode string, "audio" here
                    // and "video" below, to startCallWithPermissions along with the launcher and
                    // pendingCallModeState.
                    IconButton(onClick = remember(context, viewModel, callPermissionLauncher) { { startCallWithPermissions(viewModel, callPermissionLauncher, context, pendingCallModeState, "audio") } }) {
                        Icon(Icons.Default.Call, contentDescription = "Appel audio")
                    }
                    IconButton(onClick = remember(context, viewModel, callPermissionLauncher) { { startCallWithPermissions(viewModel, callPermissionLauncher, context, pendingCallModeState, "video") } }) {
                        Icon(Icons.Default.Videocam, contentDescription = "Appel vidéo")
                    }
                }
                // This button shows a settings icon and opens the members sheet, which holds the chat
                // settings.
                IconButton(onClick = remember(viewModel) { { viewModel.openMembersSheet() } }) {
                    Icon(Icons.Default.Settings, contentDescription = "Paramètres")
                }
                // Collapse invokes the same onBack callback as the arrow at the start of the row.
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Réduire")
                }
            }
        }

    }

}
