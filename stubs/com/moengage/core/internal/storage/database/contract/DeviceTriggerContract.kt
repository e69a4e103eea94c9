// Stand-in for the host SDK's contract of the DEVICE_TRIGGERS table.
package com.moengage.core.internal.storage.database.contract

val PROJECTION_DEVICE_TRIGGERS = arrayOf(
    "_id", "campaign_id", "event_name", "campaign_payload", "campaign_type", "condition", "max_count",
    "show_delay", "minimum_delay", "should_show_offline", "max_sync_delay", "priority", "should_ignore_dnd",
    "last_updated_time", "last_show_time", "show_count", "expiry_time", "status", "notification_payload"
)

const val DDL_DEVICE_TRIGGERS = "CREATE TABLE IF NOT EXISTS DEVICE_TRIGGERS (" +
    "_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, event_name TEXT, campaign_payload TEXT, " +
    "campaign_type TEXT, condition TEXT, max_count INTEGER, show_delay INTEGER, minimum_delay INTEGER, " +
    "should_show_offline INTEGER, max_sync_delay INTEGER, priority INTEGER, should_ignore_dnd INTEGER, " +
    "last_updated_time INTEGER, last_show_time INTEGER, show_count INTEGER, expiry_time INTEGER, " +
    "status TEXT, notification_payload TEXT)"
