package com.belvarel.markettrends;

/**
 * Advertisement availability.
 */
enum AdAvailability { UNITIALIZED, AVAILABLE, DONT_SHOW }
