/*
 * Stores the device-trigger campaigns and their timing settings. Timing values (last sync, last
 * show, global delay and the DND window) are kept in the DataAccessor preference store, and
 * campaigns are kept as rows of the DEVICE_TRIGGERS table through dbAdapter. MarshallingHelper
 * turns a campaign into ContentValues for writes and rebuilds campaigns from cursors for reads.
 * Every method that reads a cursor closes it in a finally block, and on an exception it logs the
 * error and returns an empty result or null. addOrUpdateCampaigns reads the stored rows first, so
 * an incoming campaign reuses the row id and display state already saved for the same campaign id.
 */
package com.moengage.rtt.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.storage.database.contract.PROJECTION_DEVICE_TRIGGERS
import com.moengage.core.internal.utils.getBaseRequest
import com.moengage.rtt.internal.CAMPAIGN_STATUS_ACTIVE
import com.moengage.rtt.internal.CAMPAIGN_STATUS_EXPIRED
import com.moengage.rtt.internal.DEFAULT_DND_END_TIME
import com.moengage.rtt.internal.DEFAULT_DND_START_TIME
import com.moengage.rtt.internal.DEFAULT_GLOBAL_DELAY
import com.moengage.rtt.internal.DEFAULT_LAST_SHOW_TIME
import com.moengage.rtt.internal.DEFAULT_LAST_SYNC_TIME
import com.moengage.rtt.internal.MODULE_TAG
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign

/**
 * Puts the highest priority first and breaks ties by the most recently updated row.
 * getCampaignsForEvent and getCampaignById use it, so the first row returned is the preferred
 * campaign.
 */
private const val DEFAULT_SORT_ORDER = "priority DESC, last_updated_time DESC"

/**
 * Preference keys for the timing values. Each getter falls back to its matching DEFAULT_ constant
 * when its key is absent.
 */
private const val KEY_LAST_SYNC_TIME = "dt_last_sync_time"

private const val KEY_LAST_SHOW_TIME = "dt_last_show_time"

/**
 * clearData does not remove this key, so the stored global delay survives a data clear.
 */
private const val KEY_GLOBAL_MINIMUM_DELAY = "dt_minimum_delay"

private const val KEY_DND_END_TIME = "dt_dnd_end"

private const val KEY_DND_START_TIME = "dt_dnd_start"

/**
 * Handles all the LocalIO done by the SDK. Reads and write data to the database and the shared
 * preferences.
 *
 * @see LocalRepository for the list of methods.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance,
) : LocalRepository {

    /**
     * Prefix on every log message from this class, so its entries can be told apart from other
     * modules.
     */
    private val tag = "${MODULE_TAG}LocalRepositoryImpl"

    /**
     * Converts a TriggerCampaign into DEVICE_TRIGGERS column values and back from cursor rows.
     */
    private val marshallingHelper: MarshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Overwrites the previous value. getLastSyncTime returns DEFAULT_LAST_SYNC_TIME until this is
     * called, and again after clearData.
     */
    override fun storeLastSyncTime(time: Long) {
        val preference = dataAccessor.preference
        preference.putLong(KEY_LAST_SYNC_TIME, time)
    }

    override fun getLastSyncTime(): Long {
        val preference = dataAccessor.preference
        return preference.getLong(KEY_LAST_SYNC_TIME, DEFAULT_LAST_SYNC_TIME)
    }

    /**
     * Counterpart of getLastShowTime. clearData resets it to DEFAULT_LAST_SHOW_TIME.
     */
    override fun storeLastShowTime(time: Long) {
        val preference = dataAccessor.preference
        preference.putLong(KEY_LAST_SHOW_TIME, time)
    }

    override fun getLastShowTime(): Long {
        val preference = dataAccessor.preference
        return preference.getLong(KEY_LAST_SHOW_TIME, DEFAULT_LAST_SHOW_TIME)
    }

    override fun storeGlobalDelay(time: Long) {
        val preference = dataAccessor.preference
        preference.putLong(KEY_GLOBAL_MINIMUM_DELAY, time)
    }

    override fun getGlobalDelay(): Long {
        val preference = dataAccessor.preference
        return preference.getLong(KEY_GLOBAL_MINIMUM_DELAY, DEFAULT_GLOBAL_DELAY)
    }

    /**
     * The start and end are saved under separate keys, so getDndTime applies each default on its
     * own if only one key is missing.
     */
    override fun storeDndTime(dndTime: DndTime) {
        val preference = dataAccessor.preference
        preference.apply {
            putLong(KEY_DND_START_TIME, dndTime.startTime)
            putLong(KEY_DND_END_TIME, dndTime.endTime)
        }
    }

    override fun getDndTime(): DndTime {
        return DndTime(
            startTime = dataAccessor.preference.getLong(KEY_DND_START_TIME, DEFAULT_DND_START_TIME),
            endTime = dataAccessor.preference.getLong(KEY_DND_END_TIME, DEFAULT_DND_END_TIME),
        )
    }

    /**
     * Writes only last_show_time and show_count to the row whose _id equals campaign.id and leaves
     * every other column unchanged. It returns the number of rows updated, which is 0 when no row
     * has that id.
     */
    @WorkerThread
    override fun updateCampaignState(campaign: TriggerCampaign): Int {
        return dataAccessor.dbAdapter.update(
            table = "DEVICE_TRIGGERS",
            contentValues = ContentValues().apply {
                put("last_show_time", campaign.state.lastShowTime)
                put("show_count", campaign.state.showCount)
            },
            whereClause = WhereClause(
                "_id = ? ",
                whereArgs = arrayOf(campaign.id.toString()),
            ),
        )
    }

    /**
     * Removes the sync, show and DND keys, then deletes every campaign row, because a null where
     * clause matches all rows.
     */
    override fun clearData() {
        dataAccessor.preference.apply {
            removeKey(KEY_LAST_SYNC_TIME)
            removeKey(KEY_LAST_SHOW_TIME)
            removeKey(KEY_DND_END_TIME)
            removeKey(KEY_DND_START_TIME)
        }
        dataAccessor.dbAdapter.delete("DEVICE_TRIGGERS", null)
    }

    /**
     * Collects campaign ids from active rows only. Null or blank ids are skipped, and the set
     * merges repeated ids.
     */
    override fun getActiveCampaignIds(): Set<String> {
        var cursor: Cursor? = null
        val campaignIds = mutableSetOf<String>()
        try {
            cursor = dataAccessor.dbAdapter.query(
                table = "DEVICE_TRIGGERS",
                queryParams = QueryParams(
                    columns = arrayOf("campaign_id"),
                    whereClause = WhereClause(
                        columnQuery = "status = ?",
                        whereArgs = arrayOf(CAMPAIGN_STATUS_ACTIVE),
                    ),
                ),
            )

            // A missing or empty cursor returns the empty set without looping. The finally block
            // still runs.
            if (cursor == null || cursor.count == 0) {
                return campaignIds
            }

            while (cursor.moveToNext()) {
                val campaignId = cursor.getString(0)
                if (!campaignId.isNullOrBlank()) {
                    campaignIds.add(campaignId)
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getActiveCampaignIds() : " }
        } finally {
            cursor?.close()
        }

        return campaignIds
    }

    /**
     * Deletes campaigns whose expiry time is before [expiryTime] or whose status is 'expired'
     *
     * @param expiryTime Timestamp to compare the campaign expiry time against
     * @return Number of rows deleted
     */
    override fun deleteExpiredCampaigns(expiryTime: Long): Int {
        // Stays 0 if delete throws, so callers get 0 both for "nothing expired" and for a failure.
        // The comparison is a strict less-than, so a row whose expiry_time equals expiryTime is
        // kept unless its status is expired.
        var deletedRows = 0
        try {
            deletedRows = dataAccessor.dbAdapter.delete(
                table = "DEVICE_TRIGGERS",
                whereClause = WhereClause(
                    columnQuery = "expiry_time < ? OR status = ?",
                    whereArgs = arrayOf(expiryTime.toString(), CAMPAIGN_STATUS_EXPIRED),
                ),
            )
            sdkInstance.logger.log(
                message = { "$tag deleteExpiredCampaigns() : Deleted $deletedRows campaigns" }
            )
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deleteExpiredCampaigns() : " }
        }
        return deletedRows
    }

    /**
     * Get all unique trigger events from the active campaigns
     *
     * @return Set of event names
     */
    override fun getTriggerEvents(): Set<String> {
        var cursor: Cursor? = null
        val triggerEvents = HashSet<String>()
        try {
            cursor = dataAccessor.dbAdapter.query(
                table = "DEVICE_TRIGGERS",
                queryParams = QueryParams(
                    columns = arrayOf("event_name"),
                    whereClause = WhereClause(
                        "status = ?",
                        whereArgs = arrayOf(CAMPAIGN_STATUS_ACTIVE),
                    ),
                ),
            )

            // moveToFirst followed by do-while reads every row from the first one. The HashSet
            // keeps an event name once even when several active campaigns share it.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    triggerEvents.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getTriggerEvents() : " }
        } finally {
            cursor?.close()
        }
        return triggerEvents
    }

    /**
     * On an empty table, all campaigns are marshalled and written in one bulkInsert. Otherwise
     * each campaign is matched against the stored rows by campaignId and either updated in place
     * or inserted. An exception is logged and stops any remaining campaigns from being processed.
     */
    override fun addOrUpdateCampaigns(campaigns: List<TriggerCampaign>) {
        try {
            val storedCampaigns = getStoredCampaigns()
            if (storedCampaigns.isEmpty()) {
                val entries = ArrayList<ContentValues>(campaigns.size)
                campaigns.forEach {
                    entries.add(marshallingHelper.getContentValues(it))
                }
                dataAccessor.dbAdapter.bulkInsert("DEVICE_TRIGGERS", entries)
                return
            }

            campaigns.forEach eachCampaignBlock@{
                // singleOrNull returns null when no stored campaign matches and also when more
                // than one does. In both cases the campaign is inserted as a new row.
                val storedCampaignMeta = storedCampaigns.singleOrNull { storedCampaign ->
                    storedCampaign.campaignId == it.campaignId
                }
                if (storedCampaignMeta != null) {
                    // The stored id and state must be copied first, because updateCampaign(it)
                    // selects the row by campaign.id and would otherwise overwrite the saved show
                    // count and last show time.
                    updateCampaign(it, storedCampaignMeta)
                    updateCampaign(it)
                    return@eachCampaignBlock
                }
                addCampaign(it)
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag addOrUpdateCampaigns() : " }
        }
    }

    /**
     * Carries over the row id and display state from the stored copy. An incoming expiry of -1
     * keeps the stored expiry: for example, an incoming -1 with a stored 5000 leaves 5000, while
     * an incoming 7000 replaces it.
     */
    private fun updateCampaign(campaign: TriggerCampaign, storedCampaign: TriggerCampaign) {
        campaign.id = storedCampaign.id
        campaign.state = storedCampaign.state
        if (campaign.expiry == -1L) {
            campaign.expiry = storedCampaign.expiry
        }
    }

    @VisibleForTesting
    fun addCampaign(triggerCampaign: TriggerCampaign): Long {
        return dataAccessor.dbAdapter.insert(
            tableName = "DEVICE_TRIGGERS",
            contentValues = marshallingHelper.getContentValues(triggerCampaign),
        )
    }

    @VisibleForTesting
    fun updateCampaign(triggerCampaign: TriggerCampaign): Int {
        return dataAccessor.dbAdapter.update(
            "DEVICE_TRIGGERS",
            marshallingHelper.getContentValues(triggerCampaign),
            whereClause = WhereClause(
                "_id = ? ",
                whereArgs = arrayOf(triggerCampaign.id.toString()),
            ),
        )
    }

    /**
     * Delegates to the core helper to build the base request from this context and instance.
     */
    override fun getBaseRequest(): BaseRequest {
        return getBaseRequest(context, sdkInstance)
    }

    @VisibleForTesting
    fun getStoredCampaigns(): List<TriggerCampaign> {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter.query(
                table = "DEVICE_TRIGGERS",
                queryParams = QueryParams(
                    columns = PROJECTION_DEVICE_TRIGGERS,
                    whereClause = null,
                ),
            )
            // An empty table or a missing cursor gives an empty list instead of reaching the
            // marshalling helper.
            if (cursor == null || !cursor.moveToFirst()) {
                return emptyList()
            }
            return marshallingHelper.campaignsFromCursor(cursor)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getStoredCampaigns() : " }
        } finally {
            cursor?.close()
        }
        return emptyList()
    }

    /**
     * Returns active campaigns for one event name in DEFAULT_SORT_ORDER. A missing cursor or an
     * exception gives an empty list.
     */
    override fun getCampaignsForEvent(eventName: String): List<TriggerCampaign> {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter.query(
                table = "DEVICE_TRIGGERS",
                queryParams = QueryParams(
                    columns = PROJECTION_DEVICE_TRIGGERS,
                    whereClause = WhereClause(
                        columnQuery = "event_name = ? AND status = ?",
                        whereArgs = arrayOf(eventName, CAMPAIGN_STATUS_ACTIVE),
                    ),
                    sortOrder = DEFAULT_SORT_ORDER,
                ),
            )

            if (cursor == null) {
                return emptyList()
            }
            return marshallingHelper.campaignsFromCursor(cursor)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCampaignsForEvent() : " }
        } finally {
            cursor?.close()
        }
        return emptyList()
    }

    /**
     * Only active rows are matched, so a stored campaign with another status gives null. If
     * several rows match, only the first one after sorting is marshalled.
     */
    override fun getCampaignById(campaignId: String): TriggerCampaign? {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter.query(
                table = "DEVICE_TRIGGERS",
                queryParams = QueryParams(
                    columns = PROJECTION_DEVICE_TRIGGERS,
                    whereClause = WhereClause(
                        columnQuery = "campaign_id = ? AND status = ?",
                        whereArgs = arrayOf(campaignId, CAMPAIGN_STATUS_ACTIVE),
                    ),
                    sortOrder = DEFAULT_SORT_ORDER,
                ),
            )

            if (cursor == null || !cursor.moveToFirst()) {
                return null
            }
            // The cursor is already on its first row because of moveToFirst, and
            // campaignFromCursor builds the campaign from it.
            return marshallingHelper.campaignFromCursor(cursor)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCampaignById() : " }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * The SDK status comes from the core module on each call and is not cached here.
     */
    override fun isSdkEnabled(): Boolean {
        return CoreInternalHelper.getSdkStatus(context, sdkInstance).isEnabled
    }

    /**
     * Asks the core module on each call whether storage and API calls are enabled for this
     * instance.
     */
    override fun isStorageAndAPICallEnabled(): Boolean {
        return CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)
    }
}
