/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.zenvirel.nxauctionhouse.auction;

public final class AuctionManager {
}
