/*
 * Groups nine text values into one mutable record.
 */
package com.draritra.toolboxchile.objects

/**
 * Equality, hashing and copy() use all nine fields.
 */
data class Details(
    var bit_rate: String,
    var bit_rate_total: String,
    var num_fix_by_ret_bursts: String,
    var num_fix_by_ret_pkts: String,
    var num_loss_bursts: String,
    var num_pkt_lost: String,
    var size_downloaded: String,
    var size_total: String,
    var rssi: String
)
