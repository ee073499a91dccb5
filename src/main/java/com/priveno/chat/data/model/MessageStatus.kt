/*
 * Three states a message moves between: pending, sent or failed.
 */
package com.priveno.chat.data.model

enum class MessageStatus { PENDING, SENT, FAILED }
