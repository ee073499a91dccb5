/*
 * Names four attachment kinds: images, video, audio and other files.
 */
package com.priveno.chat.data.model

enum class AttachmentType { IMAGE, VIDEO, AUDIO, FILE }
