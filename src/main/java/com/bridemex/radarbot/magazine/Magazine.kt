package com.bridemex.radarbot.magazine

import java.util.Date

/**
 * An Edition of Magazine
 */
data class Magazine (
    val number: Int,
    val date: Date,
    val magazineId: String,
    val title: String,
    val summary: String,
    val imageUrl: String
)
