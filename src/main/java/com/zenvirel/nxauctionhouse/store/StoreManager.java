/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.zenvirel.nxauctionhouse.store;

public final class StoreManager {
}
