package online.galvelor.prototype

/** How one rewarded-ad attempt ended; only EARNED grants the reward. */
enum class AdRewardOutcome { EARNED, DISMISSED, FAILED, TIMEOUT, UNAVAILABLE }
