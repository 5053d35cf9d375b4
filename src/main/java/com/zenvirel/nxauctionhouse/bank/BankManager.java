/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.zenvirel.nxauctionhouse.bank;

public final class BankManager {}
