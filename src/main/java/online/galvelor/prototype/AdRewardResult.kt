package online.galvelor.prototype

/** The outcome of a rewarded-ad attempt and whether the ad content was displayed. */
data class AdRewardResult(val outcome: AdRewardOutcome, val shown: Boolean)
