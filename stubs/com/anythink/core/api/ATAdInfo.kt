// Stand-in for the ad SDK's ad info (com.anythink), which is not served here: the fields the app reads.
package com.anythink.core.api

class ATAdInfo(
    val networkName: String?,
    val networkPlacementId: String?,
    val ecpm: Double,
    val currency: String?,
    val scenarioId: String?,
)
