/*
 * Turns an ArrivalEstimate into display text: a full sentence that gives the remaining time and
 * the arrival clock, and a shorter clock-only label. Both public functions switch on the status
 * and give every non-READY status its own fixed string resource. For READY they share
 * readyArrivalClock, which formats the arrival time in the device's time format and adds a day
 * count when arrival falls on a later local date than the observation. If any time field that
 * READY needs is missing, the text falls back to a "calculating" string.
 */
package com.galvitra.ui.navigation

import android.content.Context
import android.text.format.DateFormat
import com.galvitra.R
import com.galvitra.navigation.ArrivalEstimate
import com.galvitra.navigation.ArrivalStatus
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

fun arrivalEstimateText(context: Context, estimate: ArrivalEstimate): String =
    when (estimate.status) {
        ArrivalStatus.READY -> {
            // READY needs both the remaining seconds and a formatted arrival clock, and falls back
            // to the calculating text if either is missing.
            val remainingSeconds = estimate.remainingSeconds
                ?: return context.getString(R.string.arrival_calculating)
            val arrivalText = readyArrivalClock(context, estimate)
                ?: return context.getString(R.string.arrival_calculating)
            // Rounds any partial minute up, so 61 s gives 1 + 1 = 2 and 120 s gives exactly 2.
            val remainingMinutes = remainingSeconds / 60 + if (remainingSeconds % 60 > 0) 1 else 0
            val remainingText = when {
                // Anything under 60 s, including zero or a negative value, gets the
                // less-than-a-minute text instead of a rounded "1 min".
                remainingSeconds < 60 -> context.getString(R.string.arrival_less_than_minute)
                // 3725 s rounds up to 63 minutes, which fails this test and falls through to the
                // hours branch as 1 h 3 min.
                remainingMinutes < 60 -> context.getString(R.string.arrival_minutes, remainingMinutes)
                else -> context.getString(
                    R.string.arrival_hours_minutes,
                    remainingMinutes / 60,
                    remainingMinutes % 60,
                )
            }
            context.getString(R.string.arrival_ready, remainingText, arrivalText)
        }
        ArrivalStatus.INACTIVE -> context.getString(R.string.arrival_inactive)
        ArrivalStatus.PAUSED -> context.getString(R.string.arrival_paused)
        ArrivalStatus.WAITING_FOR_GPS -> context.getString(R.string.arrival_waiting_gps)
        ArrivalStatus.MATCHING_TRACK -> context.getString(R.string.arrival_matching)
        ArrivalStatus.OFF_TRACK -> context.getString(R.string.arrival_off_track)
        ArrivalStatus.REVERSE_DIRECTION -> context.getString(R.string.arrival_reverse)
        ArrivalStatus.DISCONTINUOUS_TRACK -> context.getString(R.string.arrival_discontinuous)
        ArrivalStatus.SEGMENT_END -> context.getString(R.string.arrival_segment_end)
        // ARRIVED shares the guidance end-of-track string with the clock label.
        ArrivalStatus.ARRIVED -> context.getString(R.string.guidance_track_end)
        else -> context.getString(R.string.arrival_calculating)
    }

/**
 * Clock-only counterpart of arrivalEstimateText, where INACTIVE shows the generic unavailable
 * metric instead of a sentence.
 */
fun arrivalClockText(context: Context, estimate: ArrivalEstimate): String =
    when (estimate.status) {
        ArrivalStatus.READY -> readyArrivalClock(context, estimate)
            ?: context.getString(R.string.arrival_clock_calculating)
        ArrivalStatus.INACTIVE -> context.getString(R.string.metric_unavailable)
        ArrivalStatus.PAUSED -> context.getString(R.string.arrival_clock_paused)
        ArrivalStatus.WAITING_FOR_GPS -> context.getString(R.string.arrival_clock_waiting_gps)
        ArrivalStatus.MATCHING_TRACK -> context.getString(R.string.arrival_clock_matching)
        ArrivalStatus.OFF_TRACK -> context.getString(R.string.arrival_clock_off_track)
        ArrivalStatus.REVERSE_DIRECTION -> context.getString(R.string.arrival_clock_reverse)
        ArrivalStatus.DISCONTINUOUS_TRACK -> context.getString(R.string.arrival_clock_discontinuous)
        ArrivalStatus.SEGMENT_END -> context.getString(R.string.arrival_clock_segment_end)
        ArrivalStatus.ARRIVED -> context.getString(R.string.guidance_track_end)
        else -> context.getString(R.string.arrival_clock_calculating)
    }

/**
 * Returns null unless remaining seconds, arrival time and observation time are all present;
 * remaining seconds is only checked for presence.
 */
private fun readyArrivalClock(context: Context, estimate: ArrivalEstimate): String? {
    estimate.remainingSeconds ?: return null
    val arrivalMillis = estimate.arrivalTimeMillis ?: return null
    val observedMillis = estimate.observedTimeMillis ?: return null
    val arrivalTime = DateFormat.getTimeFormat(context).format(Date(arrivalMillis))
    val zone = ZoneId.systemDefault()
    // Counts calendar-date changes in the system zone rather than 24-hour spans, so an observation
    // at 23:50 and an arrival at 00:10 give an offset of 1.
    val dayOffset = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(observedMillis).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(arrivalMillis).atZone(zone).toLocalDate(),
    )
    // An offset of zero or less shows the bare time.
    return if (dayOffset > 0) {
        context.getString(R.string.arrival_next_day, arrivalTime, dayOffset)
    } else {
        arrivalTime
    }
}
