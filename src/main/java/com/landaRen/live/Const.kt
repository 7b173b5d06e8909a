/*
 * Intent extra keys for the notification's content, title and progress.
 */
package com.landaren.live

const val NOTIFICATION_CONTENT = "notification_content"
const val NOTIFICATION_TITLE = "notification_title"
const val NOTIFICATION_PROGRESS = "notification_progress"
