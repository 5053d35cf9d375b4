/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.zenvirel.nxauctionhouse.blackmarket;

public final class BlackMarketManager {}
